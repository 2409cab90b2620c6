package com.huawei.agconnect.auth;

/** Stand-in for the vendor's sign-in error (a sign-in service, not served here). */
public class AGCAuthException extends Exception {
    private final String errMsg;

    public AGCAuthException(String errMsg) {
        super(errMsg);
        this.errMsg = errMsg;
    }

    public String getErrMsg() {
        return errMsg;
    }
}
