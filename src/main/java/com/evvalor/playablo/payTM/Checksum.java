package com.evvalor.playablo.payTM;

import com.google.gson.annotations.SerializedName;

/**
 * Reply of the app server's checksum script: the hash that signs the Paytm order parameters.
 */
public class Checksum {

    @SerializedName("CHECKSUMHASH")
    private String checksumHash;

    public String getChecksumHash() {
        return checksumHash;
    }
}
