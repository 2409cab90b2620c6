package com.huawei.agconnect.auth;

/** Stand-in for the vendor's credential type (a sign-in service, not served here). */
public interface AGConnectAuthCredential {
    int getProvider();
}
