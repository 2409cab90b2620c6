/*
 * Credential of provider 11 whose token is built from an encrypted token and its key. Both
 * fillRequest overloads write the same three values, provider, token and extra data, into a
 * sign-in or link request.
 */
package com.huawei.agconnect.auth.internal.credential;

import android.util.Log;

import com.huawei.agconnect.auth.internal.server.request.LinkRequest;
import com.huawei.agconnect.auth.internal.server.request.SignInRequest;
import com.huawei.agconnect.auth.internal.util.TokenUtil;

import org.json.JSONException;
import org.json.JSONObject;

public class AccountCredential extends AbstractAuthCredential {
    private static final String TAG = AccountCredential.class.getSimpleName();
    private String encryptedToken;
    private String tokenKey;

    public AccountCredential(String encryptedToken, String tokenKey, String password, String verifyCode) {
        this.encryptedToken = encryptedToken;
        this.tokenKey = tokenKey;
        this.password = password;
        this.verifyCode = verifyCode;
    }

    /**
     * Builds JSON with "password" and "verifyCode" keys, and a null value leaves its key out, so
     * password "p" with no code gives {"password":"p"}. A JSONException is logged, and whatever
     * was put before it is returned.
     */
    private String generateExtraData() {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("password", this.password);
            jsonObject.put("verifyCode", this.verifyCode);
        } catch (JSONException e) {
            Log.e(TAG, "JSONException when generateExtraData.");
        }
        return jsonObject.toString();
    }

    public String getToken() {
        // Rebuilt through TokenUtil.buildToken on every call rather than stored.
        return TokenUtil.buildToken(this.encryptedToken, this.tokenKey);
    }

    @Override // com.huawei.agconnect.auth.AGConnectAuthCredential, com.huawei.agconnect.auth.internal.credential.AbstractAuthCredential
    public int getProvider() {
        // The same 11 is written into requests by both fillRequest overloads.
        return 11;
    }

    @Override // com.huawei.agconnect.auth.internal.credential.AbstractAuthCredential
    public void fillRequest(SignInRequest request) {
        request.setProvider(11);
        request.setToken(getToken());
        request.setExtraData(generateExtraData());
    }

    @Override // com.huawei.agconnect.auth.internal.credential.AbstractAuthCredential
    public void fillRequest(LinkRequest request) {
        request.setProvider(11);
        request.setToken(getToken());
        request.setExtraData(generateExtraData());
    }
}
