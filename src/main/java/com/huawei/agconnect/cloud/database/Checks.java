/*
 * Argument helpers: `checkNotNull` throws IllegalArgumentException with the message; `isEmpty`
 * treats null and zero length alike.
 */
package com.huawei.agconnect.cloud.database;

final class Checks {
    private Checks() {
    }

    static void checkNotNull(Object value, String message) {
        if (value == null) {
            throw new IllegalArgumentException(message);
        }
    }

    static boolean isEmpty(CharSequence value) {
        return value == null || value.length() == 0;
    }
}
