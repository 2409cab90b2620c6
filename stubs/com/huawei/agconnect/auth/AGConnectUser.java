package com.huawei.agconnect.auth;

/** Stand-in for the vendor's user (a sign-in service, not served here). */
public interface AGConnectUser {
    String getDisplayName();

    String getPhone();

    String getUid();
}
