package com.huawei.agconnect.auth.internal.storage;

import android.util.Log;

import com.huawei.agconnect.core.service.auth.TokenSnapshot;

/**
 * Stand-in for the vendor's token notifier (the SDK is not served): no other SDK service listens
 * in this app, so a change is only logged.
 */
public class TokenChangeNotifier {
    private static final TokenChangeNotifier INSTANCE = new TokenChangeNotifier();

    public static TokenChangeNotifier getInstance() {
        return INSTANCE;
    }

    public void notifyTokenChanged(TokenSnapshot.State state, String token) {
        Log.d("TokenChangeNotifier", "token changed: " + state + (token == null ? ", no token" : ""));
    }
}
