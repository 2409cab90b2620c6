package com.huawei.agconnect.auth;

import java.util.Locale;

/** Stand-in for the vendor's verify-code settings (a sign-in service, not served here). */
public class VerifyCodeSettings {
    public static final int ACTION_REGISTER_LOGIN = 1001;

    private final int sendInterval;

    private VerifyCodeSettings(int sendInterval) {
        this.sendInterval = sendInterval;
    }

    int getSendInterval() {
        return sendInterval;
    }

    public static class Builder {
        private int sendInterval = 30;

        /**
         * Action and locale are ignored here, while the SDK applies them to the code it sends.
         */
        public Builder action(int action) {
            return this;
        }

        public Builder sendInterval(int seconds) {
            this.sendInterval = seconds;
            return this;
        }

        public Builder locale(Locale locale) {
            return this;
        }

        public VerifyCodeSettings build() {
            return new VerifyCodeSettings(sendInterval);
        }
    }
}
