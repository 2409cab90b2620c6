package com.huawei.hms.support.hwid.service;

import android.content.Intent;

/** Stand-in for the vendor's Account Kit service (a sign-in service, not served here). */
public interface HuaweiIdAuthService {
    Intent getSignInIntent();
}
