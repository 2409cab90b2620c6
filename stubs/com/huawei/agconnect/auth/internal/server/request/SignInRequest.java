package com.huawei.agconnect.auth.internal.server.request;

/** Stand-in for the vendor's sign-in request (the SDK is not served): what a credential fills in. */
public class SignInRequest {
    private int provider;
    private String token;
    private String extraData;

    public int getProvider() {
        return provider;
    }

    public void setProvider(int provider) {
        this.provider = provider;
    }

    public String getToken() {
        return token;
    }

    public void setToken(String token) {
        this.token = token;
    }

    public String getExtraData() {
        return extraData;
    }

    public void setExtraData(String extraData) {
        this.extraData = extraData;
    }
}
