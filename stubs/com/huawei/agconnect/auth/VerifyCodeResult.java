package com.huawei.agconnect.auth;

/** Stand-in for the vendor's verify-code answer (a sign-in service, not served here). */
public class VerifyCodeResult {
    private final int shortestInterval;

    public VerifyCodeResult(int shortestInterval) {
        this.shortestInterval = shortestInterval;
    }

    @Override
    public String toString() {
        return "VerifyCodeResult{shortestInterval=" + shortestInterval + "s}";
    }
}
