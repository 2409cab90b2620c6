package com.huawei.agconnect.auth.internal.server.request;

/**
 * Stand-in for the vendor's link request (the SDK is not served). The app links no second account,
 * so nothing sends it; credentials only fill it in.
 */
public class LinkRequest {
    private int provider;
    private String token;
    private String extraData;

    public void setProvider(int provider) {
        this.provider = provider;
    }

    public void setToken(String token) {
        this.token = token;
    }

    public void setExtraData(String extraData) {
        this.extraData = extraData;
    }
}
