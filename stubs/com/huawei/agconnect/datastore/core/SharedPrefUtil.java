package com.huawei.agconnect.datastore.core;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.Gson;
import com.huawei.agconnect.AGConnectInstance;
import com.huawei.agconnect.common.api.AgcCrypto;

/**
 * Stand-in for the vendor's preference store (the SDK is not served): values are kept as JSON in
 * the app's SharedPreferences, encrypted when a crypto class is given.
 */
public class SharedPrefUtil {
    private static final SharedPrefUtil INSTANCE = new SharedPrefUtil();
    private final Gson gson = new Gson();

    public static SharedPrefUtil getInstance() {
        return INSTANCE;
    }

    private SharedPreferences prefs(String fileName) {
        return AGConnectInstance.getInstance().getContext().getSharedPreferences(fileName, Context.MODE_PRIVATE);
    }

    public <T> T get(String fileName, String key, Class<T> type, T defValue, Class<? extends AgcCrypto> crypto) {
        String stored = prefs(fileName).getString(key, null);
        if (stored == null) {
            return defValue;
        }
        String json = crypto == null ? stored : AgcCrypto.create(crypto).decrypt(stored);
        return gson.fromJson(json, type);
    }

    public <T> void put(String fileName, String key, Class<T> type, T value, Class<? extends AgcCrypto> crypto) {
        String json = gson.toJson(value, type);
        String stored = crypto == null ? json : AgcCrypto.create(crypto).encrypt(json);
        prefs(fileName).edit().putString(key, stored).commit();
    }

    public void remove(String fileName, String key) {
        prefs(fileName).edit().remove(key).commit();
    }
}
