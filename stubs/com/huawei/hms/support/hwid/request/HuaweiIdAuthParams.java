package com.huawei.hms.support.hwid.request;

/** Stand-in for the vendor's Account Kit sign-in params (a sign-in service, not served here). */
public class HuaweiIdAuthParams {
    public static final HuaweiIdAuthParams DEFAULT_AUTH_REQUEST_PARAM = new HuaweiIdAuthParams(false);

    private final boolean accessToken;

    HuaweiIdAuthParams(boolean accessToken) {
        this.accessToken = accessToken;
    }

    public boolean asksForAccessToken() {
        return accessToken;
    }
}
