package com.huawei.agconnect;

import android.content.Context;

/**
 * Stand-in for the vendor's SDK instance (a sign-in service, not served here). The app's
 * AGConnectContextProvider hands it the Context when the app starts, as the vendor's initializer
 * does; each start begins with fresh instances, as a new process would.
 */
public class AGConnectInstance {
    private static final String DEFAULT_NAME = "DEFAULT_INSTANCE";
    private static AGConnectInstance defaultInstance;
    private static Context appContext;

    private final AGConnectOptions options;

    private AGConnectInstance(String name) {
        this.options = new AGConnectOptions(name);
    }

    public static synchronized void initialize(Context context) {
        appContext = context.getApplicationContext();
        defaultInstance = new AGConnectInstance(DEFAULT_NAME);
    }

    public static synchronized AGConnectInstance getInstance() {
        return defaultInstance;
    }

    /** Only the default instance is configured in this app. */
    public static synchronized AGConnectInstance getInstance(String name) {
        return DEFAULT_NAME.equals(name) ? defaultInstance : null;
    }

    public AGConnectOptions getOptions() {
        return options;
    }

    public Context getContext() {
        return appContext;
    }
}
