package com.huawei.agconnect.auth;

import com.huawei.agconnect.auth.internal.credential.AbstractAuthCredential;
import com.huawei.agconnect.auth.internal.server.request.LinkRequest;
import com.huawei.agconnect.auth.internal.server.request.SignInRequest;

/**
 * Stand-in for the vendor's Huawei-ID provider (a sign-in service, not served here). AGConnectAuth
 * accepts a Huawei-ID token only when the Account Kit stand-in issued it.
 */
public class HwIdAuthProvider {
    static final int PROVIDER = 1;

    public static AGConnectAuthCredential credentialWithToken(String token) {
        return new AbstractAuthCredential() {
            @Override
            public int getProvider() {
                return PROVIDER;
            }

            @Override
            public void fillRequest(SignInRequest request) {
                request.setProvider(PROVIDER);
                request.setToken(token);
            }

            @Override
            public void fillRequest(LinkRequest request) {
                request.setProvider(PROVIDER);
                request.setToken(token);
            }
        };
    }
}
