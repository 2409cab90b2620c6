package com.huawei.hmf.tasks;

/** Stand-in for the vendor's success callback (the sign-in SDK is not served). */
public interface OnSuccessListener<T> {
    void onSuccess(T result);
}
