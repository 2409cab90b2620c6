package com.huawei.agconnect.auth;

/** Stand-in for the vendor's sign-in result (a sign-in service, not served here). */
public class SignInResult {
    private final AGConnectUser user;

    public SignInResult(AGConnectUser user) {
        this.user = user;
    }

    public AGConnectUser getUser() {
        return user;
    }
}
