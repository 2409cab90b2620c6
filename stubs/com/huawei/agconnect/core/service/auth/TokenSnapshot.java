package com.huawei.agconnect.core.service.auth;

/** Stand-in for the vendor's token snapshot (the SDK is not served): only its states are used. */
public interface TokenSnapshot {
    enum State {
        SIGNED_IN,
        TOKEN_UPDATED,
        TOKEN_INVALID,
        SIGNED_OUT
    }
}
