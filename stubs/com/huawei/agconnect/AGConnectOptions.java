package com.huawei.agconnect;

/** Stand-in for the vendor's instance options (a sign-in service, not served here). */
public class AGConnectOptions {
    private final String identifier;

    AGConnectOptions(String identifier) {
        this.identifier = identifier;
    }

    public String getIdentifier() {
        return identifier;
    }
}
