/*
 * Base for sign-in credentials carrying a password and verify code, which subclasses set and copy
 * into sign-in and link requests; provider -1 is the default until a subclass overrides it.
 */
package com.huawei.agconnect.auth.internal.credential;

import com.huawei.agconnect.auth.AGConnectAuthCredential;
import com.huawei.agconnect.auth.internal.server.request.LinkRequest;
import com.huawei.agconnect.auth.internal.server.request.SignInRequest;

public abstract class AbstractAuthCredential implements AGConnectAuthCredential {
    String password;
    String verifyCode;

    @Override // com.huawei.agconnect.auth.AGConnectAuthCredential
    public int getProvider() {
        return -1;
    }

    public abstract void fillRequest(SignInRequest request);

    public abstract void fillRequest(LinkRequest request);

    public String getPassword() {
        return this.password;
    }
}
