/*
 * Credential of provider 12 that keeps its token as given and copies provider, token and extra
 * data into sign-in or link requests.
 */
package com.huawei.agconnect.auth.internal.credential;

import android.util.Log;

import com.huawei.agconnect.auth.internal.server.request.LinkRequest;
import com.huawei.agconnect.auth.internal.server.request.SignInRequest;

import org.json.JSONException;
import org.json.JSONObject;

public class VerifyCodeCredential extends AbstractAuthCredential {
    private static final String TAG = VerifyCodeCredential.class.getSimpleName();
    private String token;

    public VerifyCodeCredential(String token, String password, String verifyCode) {
        this.token = token;
        this.password = password;
        this.verifyCode = verifyCode;
    }

    /**
     * Builds JSON with "password" and "verifyCode" keys, and a null value drops its key. On
     * JSONException the error is logged and the partly filled object is returned.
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
        // Returned unchanged, unlike AccountCredential, which builds its token on each call.
        return this.token;
    }

    @Override // com.huawei.agconnect.auth.AGConnectAuthCredential, com.huawei.agconnect.auth.internal.credential.AbstractAuthCredential
    public int getProvider() {
        // The same 12 is written into requests by both fillRequest overloads.
        return 12;
    }

    @Override // com.huawei.agconnect.auth.internal.credential.AbstractAuthCredential
    public void fillRequest(SignInRequest request) {
        request.setProvider(12);
        request.setToken(getToken());
        request.setExtraData(generateExtraData());
    }

    @Override // com.huawei.agconnect.auth.internal.credential.AbstractAuthCredential
    public void fillRequest(LinkRequest request) {
        request.setProvider(12);
        request.setToken(getToken());
        request.setExtraData(generateExtraData());
    }
}
