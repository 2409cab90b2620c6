package com.alipay.sdk.app;

import android.app.Activity;
import android.util.Log;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the Alipay SDK (a billing service, not served here). It never takes a payment: every
 * call answers with the result of a payment that was not made, and the order stays unpaid.
 */
public class PayTask {
    private final Activity activity;

    public PayTask(Activity activity) {
        this.activity = activity;
    }

    /**
     * showPayLoading is ignored here; the Alipay SDK uses it to decide whether to show a loading
     * view.
     */
    public Map<String, String> payV2(String orderInfo, boolean showPayLoading) {
        Log.i("PayTask", "Alipay is not available here; order not paid: " + orderInfo);
        Map<String, String> result = new HashMap<>();
        result.put("resultStatus", "6001");
        result.put("result", "");
        result.put("memo", "支付未完成");
        return result;
    }
}
