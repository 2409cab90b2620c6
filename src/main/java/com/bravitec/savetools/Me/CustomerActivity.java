/*
 * Shows the customer-service text on the InfoActivity page and offers a static helper that opens
 * it.
 */
package com.bravitec.savetools.Me;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

/**
 * 联系客服
 */
public class CustomerActivity extends InfoActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        showInfo("联系客服", "使用中遇到问题，或者购买后次数、会员没有到账，请通过应用商店的反馈联系我们，并附上您的登录账号。");
    }

    /**
     * The intent has no new-task flag, so the context should be an Activity.
     */
    public static void starCustomerActivity(Context context) {
        context.startActivity(new Intent(context, CustomerActivity.class));
    }
}
