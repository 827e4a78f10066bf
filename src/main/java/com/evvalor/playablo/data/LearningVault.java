package com.evvalor.playablo.data;

/**
 * One item of a skill's Learning Vault: a video, an audio or a document, as the server lists it
 * (VideoName, VideoUrl, VaultType).
 */
public class LearningVault {
    private String name;
    private String url;
    private String type;

    public LearningVault(String name, String url, String type) {
        this.name = name;
        this.url = url;
        this.type = type;
    }

    public String getName() {
        return name;
    }

    public String getUrl() {
        return url;
    }

    public String getType() {
        return type;
    }
}
