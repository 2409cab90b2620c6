package com.huawei.hms.support.hwid.request;

/** Stand-in for the vendor's Account Kit params builder (a sign-in service, not served here). */
public class HuaweiIdAuthParamsHelper {
    private boolean accessToken;

    public HuaweiIdAuthParamsHelper(HuaweiIdAuthParams params) {
        accessToken = params.asksForAccessToken();
    }

    public HuaweiIdAuthParamsHelper setAccessToken() {
        accessToken = true;
        return this;
    }

    public HuaweiIdAuthParams createParams() {
        return new HuaweiIdAuthParams(accessToken);
    }
}
