package com.huawei.agconnect.auth;

import com.huawei.agconnect.auth.internal.credential.VerifyCodeCredential;

/** Stand-in for the vendor's phone provider (a sign-in service, not served here). */
public class PhoneAuthProvider {
    /** The credential's token names the phone that the code was sent to. */
    public static AGConnectAuthCredential credentialWithVerifyCode(String countryCode, String phoneNumber, String password, String verifyCode) {
        return new VerifyCodeCredential(AGConnectAuth.phoneKey(countryCode, phoneNumber), password, verifyCode);
    }
}
