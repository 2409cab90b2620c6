/*
 * Shows the product held in IAPManager's current order, lets the user pick WeChat Pay or Alipay,
 * hands the payment off to IAPManager, and asks the server for the order status each time the
 * screen comes back to the front. The needCheckOrder flag links these steps. payAction sets it
 * just before a payment starts, and onResume then runs checkOrder through HttpManager. Only a
 * server status of 1 leads to showPaySuccess, which clears the flag and opens PaySuccessActivity.
 */
package com.bravitec.savetools.IAP;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.bravitec.savetools.R;
import com.bravitec.savetools.bean.HttpResponse;
import com.bravitec.savetools.bean.order.STOrder;
import com.bravitec.savetools.bean.order.UpdateOrderReq;
import com.bravitec.savetools.config;
import com.bravitec.savetools.database.DataService;
import com.bravitec.savetools.http.HttpListener;
import com.bravitec.savetools.http.HttpManager;
import com.bravitec.savetools.utils.JsonUtil;
import com.bravitec.savetools.utils.StatusBarUtil;
import com.bravitec.savetools.utils.Tools;

public class PayActivity extends AppCompatActivity implements View.OnClickListener {
    private static final String TAG = "MyTag";

    private View mParent;
    private TextView payDesTV;
    private TextView payPriceTV;
    private View weChatPay;
    private ImageView weChatImg;
    private View aliPay;
    private ImageView aliImg;
    private Button payBtn;

    private Integer payMethod;
    /**
     * Set to true just before a payment app is launched and cleared only by showPaySuccess, so
     * every resume after an unconfirmed payment queries the order again.
     */
    private Boolean needCheckOrder;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        StatusBarUtil.setTranslucentStatusBar(this);

        setContentView(R.layout.activity_pay);

        mParent = findViewById(R.id.activity_pay_view);
        payDesTV = findViewById(R.id.pay_desc);
        payPriceTV = findViewById(R.id.pay_price);
        weChatPay = findViewById(R.id.weChat_pay_btn);
        weChatImg = findViewById(R.id.weChat_pay_img);
        aliPay = findViewById(R.id.ali_pay_btn);
        aliImg = findViewById(R.id.ali_pay_img);
        payBtn = findViewById(R.id.pay_btn);
        needCheckOrder = false;

        weChatPay.setOnClickListener(this);
        aliPay.setOnClickListener(this);
        payBtn.setOnClickListener(this);

        // 0 means WeChat Pay and 1 means Alipay; WeChat is preselected only when config.showWeChat
        // lets its row be shown.
        payMethod = !config.showWeChat? 1 : 0;

        weChatPay.setVisibility(config.showWeChat? View.VISIBLE : View.GONE);
        aliPay.setVisibility(config.showAliPay? View.VISIBLE : View.GONE);

        selectPayMethod(payMethod);
        initData();
    }

    private void initData() {
        STOrder order = IAPManager.getInstance().getOrder();
        payDesTV.setText(order.getProdName() + ":" + order.getProdDesc());

        // The order price is an integer count of hundredths: "1990" becomes 19.9 and shows as
        // ¥19.9, while "100" becomes 1.0 and shows as ¥1.0. A non-integer string makes
        // Integer.valueOf throw NumberFormatException.
        Integer price = Integer.valueOf(order.getPrice());
        double showPrice = price / 100.00;
        payPriceTV.setText("¥" + showPrice);
        payBtn.setText("确认支付 " + "¥" + showPrice);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.weChat_pay_btn:
                selectPayMethod(0);
                break;
            case R.id.ali_pay_btn:
                selectPayMethod(1);
                break;
            case R.id.pay_btn:
                payAction();
                break;
        }
    }

    /**
     * 0 checks the WeChat image, and any other value checks the Alipay image. The method also
     * stores the choice that payAction later reads.
     */
    private void selectPayMethod(Integer method) {
        payMethod = method;
        if (method == 0) {
            weChatImg.setImageResource(R.mipmap.ic_check_yes_1);
            aliImg.setImageResource(R.mipmap.ic_check_no_1);
        } else {
            weChatImg.setImageResource(R.mipmap.ic_check_no_1);
            aliImg.setImageResource(R.mipmap.ic_check_yes_1);
        }
    }

    private void payAction() {
        Log.i(TAG, "payAction: " + payMethod);

        if (payMethod == 0) {
            Log.i(TAG, "微信支付");
            // Returns before needCheckOrder is set, so a missing WeChat app never leads to an
            // order query on the next resume.
            if (!IAPManager.getInstance().wxApi.isWXAppInstalled()) {
                Tools.showToast("未安装微信，请先安装微信", this);
                return;
            }

            // Must be set before the payment starts so that the resume after the payment app
            // closes triggers checkOrder.
            needCheckOrder = true;
            IAPManager.getInstance().startWeChatPay(this, mParent);
        } else {
            Log.i(TAG, "支付宝支付");

            needCheckOrder = true;
            IAPManager.getInstance().startAliPay(this, mParent);
        }

    }

    @Override
    protected void onResume() {
        super.onResume();

        Log.i(TAG, "onResume: 回到支付页面, 是否需要查询订单：" + needCheckOrder);
        // False on the first resume after onCreate, so simply opening the page never queries the
        // server.
        if (needCheckOrder) {
            checkOrder();
        }
    }

    private void checkOrder() {
        // The payNo of IAPManager's current order identifies which payment the server should look
        // up.
        STOrder order = IAPManager.getInstance().getOrder();
        if (order == null) {
            Log.i(TAG, "updateOrderToSuccess: 订单为空");

            return;
        }

        UpdateOrderReq req = new UpdateOrderReq();
        req.setPayNo(order.getPayNo());

        HttpManager.getInstance().checkOrder(req, new HttpListener() {
            @Override
            public void onSuccess(Object data) {
                // The untyped response is converted into an STOrder. Any status other than 1
                // returns silently and leaves needCheckOrder true, so the next resume asks again.
                STOrder order = JsonUtil.objectToJson(data, STOrder.class);
                Log.i(TAG, "查询订单结果：" + order);

                // 支付单状态：1-支付成功
                if (order == null || order.getStatus() != 1) {
                    return;
                }
                Log.i(TAG, "支付成功");

                showPaySuccess();
            }

            @Override
            public void onFail(HttpResponse response) {
                // On failure the flag also stays set, so a later resume retries the query.
                Log.i(TAG, "查询订单失败:" + response);
                Tools.showToast("查询订单失败:" + response, PayActivity.this);
            }
        });
    }

    /**
     * Requests fresh user info, then clears the flag so that returning to this page does not
     * confirm the same order twice.
     */
    private void showPaySuccess() {
        DataService.getInstance().requestUserInfo(this);

        needCheckOrder = false;
        startActivity(new Intent(this, PaySuccessActivity.class));
    }

}
