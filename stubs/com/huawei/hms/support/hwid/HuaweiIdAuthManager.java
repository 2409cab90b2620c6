package com.huawei.hms.support.hwid;

import android.app.Activity;
import android.content.Intent;

import com.huawei.hmf.tasks.Task;
import com.huawei.hms.support.hwid.request.HuaweiIdAuthParams;
import com.huawei.hms.support.hwid.result.AuthHuaweiId;
import com.huawei.hms.support.hwid.service.HuaweiIdAuthService;

/**
 * Stand-in for the vendor's Account Kit (a sign-in service, not served here): its sign-in Intent
 * opens HuaweiIdSignInActivity, and the result that screen returns is read back here.
 */
public class HuaweiIdAuthManager {
    public static HuaweiIdAuthService getService(Activity activity, HuaweiIdAuthParams params) {
        return () -> new Intent(activity, HuaweiIdSignInActivity.class)
                .putExtra(HuaweiIdSignInActivity.EXTRA_ACCESS_TOKEN, params.asksForAccessToken());
    }

    /** The signed-in Huawei ID of a sign-in screen's result; a cancelled sign-in brings no data. */
    public static Task<AuthHuaweiId> parseAuthResultFromIntent(Intent data) {
        if (data == null) {
            return Task.forException(new IllegalStateException("the Huawei-ID sign-in was cancelled"));
        }
        return Task.forResult(new AuthHuaweiId(data.getStringExtra(HuaweiIdSignInActivity.EXTRA_ACCESS_TOKEN)));
    }
}
