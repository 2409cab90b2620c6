package com.huawei.agconnect.auth.internal.user;

import com.huawei.agconnect.AGConnectInstance;
import com.huawei.agconnect.auth.AGConnectUser;

/** Stand-in for the vendor's signed-in user (the SDK is not served); stored as JSON by CurrentUserManager. */
public class AGConnectDefaultUser implements AGConnectUser {
    private String uid;
    private String phone;
    /**
     * Nothing sets this, so it stays null even for a Huawei-ID user, whose SDK user carries the
     * account's name.
     */
    private String displayName;
    private String accessToken;
    private transient AGConnectInstance instance;

    public AGConnectDefaultUser(String uid, String phone, String accessToken) {
        this.uid = uid;
        this.phone = phone;
        this.accessToken = accessToken;
    }

    public void setInstance(AGConnectInstance instance) {
        this.instance = instance;
    }

    public String getAccessToken() {
        return accessToken;
    }

    @Override
    public String getUid() {
        return uid;
    }

    @Override
    public String getPhone() {
        return phone;
    }

    @Override
    public String getDisplayName() {
        return displayName;
    }

    @Override
    public String toString() {
        return "AGConnectDefaultUser{uid=" + uid + ", phone=" + phone + "}";
    }
}
