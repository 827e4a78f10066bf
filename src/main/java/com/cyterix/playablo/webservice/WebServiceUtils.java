package com.cyterix.playablo.webservice;

import org.json.JSONObject;

public class WebServiceUtils {
    /** The one setting that points the app at its server: system property playablo.server. */
    public static final String SERVER_URL_PROPERTY = "playablo.server";
    public static final int STATUS_SUCCESS = 200;
    public static final int STATUS_USER_EXISTS = 506;

    private static volatile boolean emailExist;

    public static String getServerUrl() {
        return System.getProperty(SERVER_URL_PROPERTY, "http://localhost:8080");
    }

    /** True when the server answered status_code 200; remembers a 506 ("User already exists") for ifEmailExist(). */
    public static boolean isSuccess(JSONObject json) {
        int code = json.optInt("status_code", json.optInt("StatusCode"));
        emailExist = code == STATUS_USER_EXISTS;
        return code == STATUS_SUCCESS;
    }

    /** Whether the last answer checked with isSuccess said the user already exists. */
    public static boolean ifEmailExist() {
        return emailExist;
    }
}
