package com.huawei.hmf.tasks;

/** Stand-in for the vendor's failure callback (the sign-in SDK is not served). */
public interface OnFailureListener {
    void onFailure(Exception e);
}
