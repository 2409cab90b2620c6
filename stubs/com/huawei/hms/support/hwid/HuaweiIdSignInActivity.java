package com.huawei.hms.support.hwid;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;

import java.util.UUID;

/**
 * Stand-in for the vendor's Huawei-ID sign-in screen (a sign-in service, not served here). It
 * returns at once, signed in with this device's Huawei ID (one per device, kept in preferences),
 * and with a new access token when the params asked for one. AGConnectAuth's stand-in accepts
 * only the last token issued here.
 */
public class HuaweiIdSignInActivity extends Activity {
    static final String EXTRA_ACCESS_TOKEN = "accessToken";
    private static final String PREFS = "com.huawei.hms.support.hwid";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        SharedPreferences prefs = getSharedPreferences(PREFS, MODE_PRIVATE);
        SharedPreferences.Editor edit = prefs.edit().putString("id", prefs.getString("id", UUID.randomUUID().toString()));
        Intent result = new Intent();
        if (getIntent().getBooleanExtra(EXTRA_ACCESS_TOKEN, false)) {
            String token = UUID.randomUUID().toString();
            edit.putString("token", token);
            result.putExtra(EXTRA_ACCESS_TOKEN, token);
        }
        edit.commit();
        setResult(RESULT_OK, result);
        finish();
    }

    /** The Huawei ID that the last sign-in here issued this access token for; null for any other token. */
    public static String huaweiIdOf(Context context, String accessToken) {
        SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        return accessToken != null && accessToken.equals(prefs.getString("token", null)) ? prefs.getString("id", null) : null;
    }
}
