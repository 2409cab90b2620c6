package com.huawei.hms.support.hwid.result;

/** Stand-in for the vendor's signed-in Huawei ID (a sign-in service, not served here). */
public class AuthHuaweiId {
    private final String accessToken;

    public AuthHuaweiId(String accessToken) {
        this.accessToken = accessToken;
    }

    public String getAccessToken() {
        return accessToken;
    }
}
