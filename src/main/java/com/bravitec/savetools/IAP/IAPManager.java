/*
 * Runs the purchase flow for subscription and count products as a process-wide singleton.
 * payProduct creates a server order and stores it, then opens the pay screen. From there
 * startWeChatPay or startAliPay fetch prepay data for that stored order, write the returned pay
 * number onto it and hand off to the matching SDK. handlePaySuccess then grants the product's
 * entitlement locally, saves the user info and marks the stored order paid on the server. The
 * stored order links these steps, so each pay call needs an earlier successful order creation.
 */
package com.bravitec.savetools.IAP;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Message;
import android.util.Log;
import android.view.View;

import com.alibaba.fastjson.JSON;
import com.alipay.sdk.app.PayTask;
import com.tencent.mm.opensdk.modelpay.PayReq;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.bravitec.savetools.Listener.CreateOrderListener;
import com.bravitec.savetools.bean.HttpResponse;
import com.bravitec.savetools.bean.order.PrePayReq;
import com.bravitec.savetools.bean.order.STOrder;
import com.bravitec.savetools.bean.order.UpdateOrderReq;
import com.bravitec.savetools.bean.order.WeChatPrePayInfo;
import com.bravitec.savetools.bean.product.STProductBean;
import com.bravitec.savetools.bean.userInfo.UserInfo;
import com.bravitec.savetools.database.DataService;
import com.bravitec.savetools.http.HttpListener;
import com.bravitec.savetools.http.HttpManager;
import com.bravitec.savetools.utils.JsonUtil;
import com.bravitec.savetools.utils.SPTools;
import com.bravitec.savetools.utils.Tools;

import java.util.Map;

/**
 * 支付交易管理
 */
public class IAPManager {

    /**
     * Product ids recognised by handlePaySuccess; any other id grants nothing.
     */
    public static final String  product_1month = "savetools_1month";
    public static final String  product_6month = "savetools_6month";
    public static final String  product_12month = "savetools_12month";
    public static final String  product_10times = "savetools_10times";

    public static final int reqCode = 889;
    private static final String TAG = "MyTag";
    private static final int SDK_PAY_FLAG = 1008;
    /**
     * Created lazily under the class lock in getInstance.
     */
    private static volatile IAPManager manager;
    /**
     * Must be assigned by the caller before sendWeChatPay, which uses it directly.
     */
    public IWXAPI wxApi;
    /**
     * Order from the last successful createOrderRequest; the pay methods read its order number and
     * write its pay number.
     */
    private STOrder order;

    public STOrder getOrder() {
        return order;
    }

    public void setOrder(STOrder order) {
        this.order = order;
    }

    private IAPManager() {
    }

    public static synchronized IAPManager getInstance() {
        if (manager == null) {
            manager = new IAPManager();
        }
        return manager;
    }

    public void startProductActivity(Context context) {
        Intent toProduct = new Intent(context, ProductActivity.class);
        context.startActivity(toProduct);
    }

    public void startPayActivity(Context context) {
        Intent toPay = new Intent(context, PayActivity.class);
        context.startActivity(toPay);
    }

    /**
     * 创建订单
     * @param bean 商品信息
     * @param listener 回调
     */
    private void createOrderRequest(STProductBean bean, CreateOrderListener listener) {
        // On success the parsed order replaces the stored one before the listener runs, so the
        // listener can read it through getOrder; on failure the stored order is left as it was.
        HttpManager.getInstance().createOrder(bean, new HttpListener() {
            @Override
            public void onSuccess(Object data) {
                STOrder order = JsonUtil.objectToJson(data, STOrder.class);
                setOrder(order);
                Log.i(TAG, "创建订单成功 onSuccess: " + JSON.toJSONString(order));
                listener.onSuccess(order);
            }

            @Override
            public void onFail(HttpResponse msgResp) {
                listener.onFail(msgResp);
            }
        });
    }

    /**
     * 更新订单到成功状态
     */
    private void updateOrderToSuccess() {
        // Without a stored order nothing is sent; otherwise the order number is reported with
        // status 1 and a fixed pay-method label, and no listener is passed, so the server's reply
        // is not handled here.
        STOrder order = getOrder();
        if (order == null) {
            Log.i(TAG, "updateOrderToSuccess: 订单为空");
            return;
        }
        UpdateOrderReq req = new UpdateOrderReq();
        req.setOrderNo(order.getOrderNo());
        req.setPayMethod("华为支付");
        req.setStatus(1);
        HttpManager.getInstance().updateOrder(req, null);
    }

    public void payProduct(Context context, View view, STProductBean bean) {
        // The loading indicator is hidden on both outcomes, before the pay screen opens or the
        // failure toast is shown.
        Tools.showLoading("加载中，请稍候", view);
        createOrderRequest(bean, new CreateOrderListener() {
            @Override
            public void onSuccess(STOrder order) {
                Tools.hideLoading(view);
                startPayActivity(context);
            }

            @Override
            public void onFail(HttpResponse msgResp) {
                Tools.hideLoading(view);
                Tools.showToast("创建订单失败，请重试！", context);
            }
        });
    }

    /**
     * 请求微信支付参数
     */
    public void startWeChatPay(Context context, View view) {
        // Reads the stored order without a null check, so an order must have been created first.
        STOrder order = this.order;
        PrePayReq req = new PrePayReq();
        req.setOrderNo(order.getOrderNo());
        req.setPayMethod("微信支付");
        Tools.showLoading("支付中", view);
        HttpManager.getInstance().getPrePayInfo(req, new HttpListener() {
            @Override
            public void onSuccess(Object data) {
                Log.i(TAG, "onSuccess: 支付信息：" + JSON.toJSONString(data));
                Tools.hideLoading(view);
                // The WeChat parameters sit under the wechat key of the response map; their pay
                // number is written onto the stored order before the SDK request is sent.
                WeChatPrePayInfo info = JsonUtil.objectToJson(((Map)data).get("wechat"), WeChatPrePayInfo.class);
                IAPManager.this.order.setPayNo(info.getPayNo());
                sendWeChatPay(info);
            }

            @Override
            public void onFail(HttpResponse msgResp) {
                Tools.hideLoading(view);
                Tools.showToast("获取支付参数失败!", context);
            }
        });
    }

    /**
     * 支付宝支付
     */
    public void startAliPay(Activity context, View view) {
        STOrder order = this.order;
        PrePayReq req = new PrePayReq();
        req.setOrderNo(order.getOrderNo());
        req.setPayMethod("alipay");
        Tools.showLoading("支付中", view);
        HttpManager.getInstance().getPrePayInfo(req, new HttpListener() {
            @Override
            public void onSuccess(Object data) {
                Log.i(TAG, "支付宝参数请求成功 onSuccess: 支付信息：" + JSON.toJSONString(data));
                Tools.hideLoading(view);
                Map map = (Map)data;
                // The Alipay response carries the signed order string under alipay and the pay
                // number under payNo, both at the top level.
                String orderInfo = (String)map.get("alipay");
                String payNo = (String)map.get("payNo");
                IAPManager.this.order.setPayNo(payNo);
                sendAliPay(orderInfo, context);
            }

            @Override
            public void onFail(HttpResponse msgResp) {
                Tools.hideLoading(view);
                Tools.showToast("获取支付参数失败!", context);
            }
        });
    }

    public void sendWeChatPay(WeChatPrePayInfo info) {
        //拉起微信支付
        PayReq request = new PayReq();
        // Each field is copied one-to-one from the server's prepay data into the SDK request.
        request.appId = info.getAppid();
        request.partnerId = info.getPartnerId();
        request.prepayId= info.getPrepayId();
        request.packageValue = info.getPackageVal();
        request.nonceStr= info.getNonceStr();
        request.timeStamp= info.getTimestamp();
        request.sign= info.getSign();
        wxApi.sendReq(request);
    }

    public void sendAliPay(String orderInfo, Activity context) {
        Runnable payRunnable = new Runnable() {
            @Override
            public void run() {
                // payV2 blocks until the payment UI returns, so it runs on a new thread; its
                // result map is logged there.
                PayTask alipay = new PayTask(context);
                Map<String, String> result = alipay.payV2(orderInfo, true);
                Message msg = new Message();
                msg.what = SDK_PAY_FLAG;
                msg.obj = result;
                Log.i(TAG, "run:支付宝支付结果：" + result.toString());
            }
        };
        Thread payThread = new Thread(payRunnable);
        payThread.start();
    }


    /**
     * 支付成功，更新本地本地权益，及付款通知
     */
    public void handlePaySuccess(String productId, Context context) {
        UserInfo userInfo = null;
        // 10times adds ten uses; 1month, 6month and 12month add that many VIP months. productId
        // must be non-null because equals is called on it.
        if (productId.equals(product_10times)) {
            userInfo = DataService.getInstance().addCount(10);
        } else if (productId.equals(product_1month)) {
            userInfo = DataService.getInstance().addVipMonth(1);
        } else if (productId.equals(product_6month)) {
            userInfo = DataService.getInstance().addVipMonth(6);
        } else if (productId.equals(product_12month)) {
            userInfo = DataService.getInstance().addVipMonth(12);
        }
        // Only a recognised id produces user info to save; the order update below runs in every
        // case.
        if (userInfo != null) {
            SPTools.saveUserInfo(context, userInfo);
        }
        //支付成功，更新订单进度
        updateOrderToSuccess();
    }

}
