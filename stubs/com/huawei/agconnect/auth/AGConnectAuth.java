package com.huawei.agconnect.auth;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.huawei.agconnect.AGConnectInstance;
import com.huawei.agconnect.auth.internal.credential.AbstractAuthCredential;
import com.huawei.agconnect.auth.internal.server.request.SignInRequest;
import com.huawei.agconnect.auth.internal.storage.CurrentUserManager;
import com.huawei.agconnect.auth.internal.user.AGConnectDefaultUser;
import com.huawei.agconnect.core.service.auth.TokenSnapshot;
import com.huawei.hmf.tasks.Task;
import com.huawei.hms.support.hwid.HuaweiIdSignInActivity;

import org.json.JSONException;
import org.json.JSONObject;

import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

/**
 * Stand-in for the vendor's sign-in service, which can't be had here. Phone sign-in works on this
 * device: requestVerifyCode issues a random 6-digit code and writes it to the log in place of an
 * SMS; a sign-in with that code signs the phone's user in, kept by the app's CurrentUserManager.
 * Another code or a phone that asked for none is refused. A Huawei-ID token signs that Huawei ID's
 * user in (a uid, no phone) only when the Account Kit stand-in issued it.
 */
public class AGConnectAuth {
    private static final String TAG = "AGConnectAuth";
    private static final String ACCOUNTS_FILE = "com.huawei.agconnect.auth.accounts";
    private static final int PHONE_PROVIDER = 12;
    private static AGConnectAuth instance;

    private final AGConnectInstance agcInstance;
    private final CurrentUserManager userManager;
    /**
     * Codes live only in this object's memory, so a restart, or a new AGConnectAuth that
     * getInstance makes for a new AGConnectInstance, drops them, where the SDK checks codes on its
     * server.
     */
    private final Map<String, String> verifyCodes = new HashMap<>();
    private final SecureRandom random = new SecureRandom();

    private AGConnectAuth(AGConnectInstance agcInstance) {
        this.agcInstance = agcInstance;
        this.userManager = new CurrentUserManager(agcInstance);
    }

    public static synchronized AGConnectAuth getInstance() {
        AGConnectInstance current = AGConnectInstance.getInstance();
        if (instance == null || instance.agcInstance != current) {
            instance = new AGConnectAuth(current);
        }
        return instance;
    }

    static String phoneKey(String countryCode, String phoneNumber) {
        return countryCode + "-" + phoneNumber;
    }

    public AGConnectUser getCurrentUser() {
        return userManager.getCurrentUser();
    }

    /**
     * Unlike the SDK, nothing goes to a server, and the settings' action and locale never reach
     * this method; only the send interval comes back in the result.
     */
    public Task<VerifyCodeResult> requestVerifyCode(String countryCode, String phoneNumber, VerifyCodeSettings settings) {
        String code = String.format("%06d", random.nextInt(1000000));
        verifyCodes.put(phoneKey(countryCode, phoneNumber), code);
        Log.i(TAG, "SMS to +" + countryCode + " " + phoneNumber + ": verify code " + code);
        return Task.forResult(new VerifyCodeResult(settings.getSendInterval()));
    }

    public Task<SignInResult> createUser(PhoneUser phoneUser) {
        return signInPhone(phoneKey(phoneUser.countryCode, phoneUser.phoneNumber), phoneUser.verifyCode);
    }

    public Task<SignInResult> signIn(AGConnectAuthCredential credential) {
        SignInRequest request = new SignInRequest();
        ((AbstractAuthCredential) credential).fillRequest(request);
        if (request.getProvider() == HwIdAuthProvider.PROVIDER) {
            String huaweiId = HuaweiIdSignInActivity.huaweiIdOf(agcInstance.getContext(), request.getToken());
            if (huaweiId == null) {
                return Task.forException(new AGCAuthException("this Huawei-ID token was not issued on this device"));
            }
            return signedIn(new AGConnectDefaultUser(uid("hwid-" + huaweiId), null, UUID.randomUUID().toString()));
        }
        // Only the phone and Huawei-ID providers sign in here, where the SDK also serves others,
        // such as email.
        if (request.getProvider() != PHONE_PROVIDER) {
            return Task.forException(new AGCAuthException("provider " + request.getProvider() + " can't sign in on this device"));
        }
        try {
            String code = new JSONObject(request.getExtraData()).optString("verifyCode", null);
            return signInPhone(request.getToken(), code);
        } catch (JSONException e) {
            return Task.forException(new AGCAuthException("bad credential: " + e.getMessage()));
        }
    }

    private Task<SignInResult> signInPhone(String phoneKey, String code) {
        String expected = verifyCodes.get(phoneKey);
        if (expected == null) {
            return Task.forException(new AGCAuthException("no verify code was sent to this phone"));
        }
        if (!expected.equals(code)) {
            return Task.forException(new AGCAuthException("verify code is wrong"));
        }
        verifyCodes.remove(phoneKey);
        String phone = phoneKey.substring(phoneKey.indexOf('-') + 1);
        // The access token is a random UUID made on the device, where the SDK gets one from its
        // server.
        return signedIn(new AGConnectDefaultUser(uid(phoneKey), phone, UUID.randomUUID().toString()));
    }

    /** The uid of an account (a phone or a Huawei ID), made on its first sign-in. */
    private String uid(String accountKey) {
        SharedPreferences accounts = accounts();
        String uid = accounts.getString(accountKey, null);
        if (uid == null) {
            uid = UUID.randomUUID().toString();
            accounts.edit().putString(accountKey, uid).commit();
        }
        return uid;
    }

    private Task<SignInResult> signedIn(AGConnectDefaultUser user) {
        userManager.updateUser(user, TokenSnapshot.State.SIGNED_IN);
        return Task.forResult(new SignInResult(user));
    }

    public void signOut() {
        userManager.updateUser(null, TokenSnapshot.State.SIGNED_OUT);
    }

    /** Removes the signed-in user's account, so its next sign-in makes a new one, and signs out. */
    public Task<Void> deleteUser() {
        AGConnectUser user = getCurrentUser();
        if (user == null) {
            return Task.forException(new AGCAuthException("no user is signed in"));
        }
        SharedPreferences accounts = accounts();
        for (Map.Entry<String, ?> account : accounts.getAll().entrySet()) {
            if (user.getUid().equals(account.getValue())) {
                accounts.edit().remove(account.getKey()).commit();
            }
        }
        signOut();
        return Task.forResult(null);
    }

    private SharedPreferences accounts() {
        return agcInstance.getContext().getSharedPreferences(ACCOUNTS_FILE, Context.MODE_PRIVATE);
    }
}
