/*
 * Singleton client for the app's backend. Each public method fills a request bean, wraps it with
 * AppUtils into a ReqBody, builds a fresh Retrofit and HttpService, and hands the call to
 * enqueueCall, which turns the outcome into onSuccess or onFail on the listener. A null listener
 * makes the request fire-and-forget. Account and user ID come from LoginManager and the
 * DataService cache, so requests built before user info loads carry a null user ID.
 */
package com.bravitec.savetools.http;

import android.content.Context;
import android.util.Log;

import com.alibaba.fastjson.JSON;
import com.bravitec.savetools.Login.LoginManager;
import com.bravitec.savetools.bean.HttpResponse;
import com.bravitec.savetools.bean.ReqBody;
import com.bravitec.savetools.bean.RespBody;
import com.bravitec.savetools.bean.order.CreateOrderReq;
import com.bravitec.savetools.bean.order.PrePayReq;
import com.bravitec.savetools.bean.order.UpdateOrderReq;
import com.bravitec.savetools.bean.product.ProductReqBody;
import com.bravitec.savetools.bean.product.STProductBean;
import com.bravitec.savetools.bean.userInfo.GetUserInfoReqBody;
import com.bravitec.savetools.bean.userInfo.UpdateMemberReqBody;
import com.bravitec.savetools.bean.userInfo.WebsiteRecordReq;
import com.bravitec.savetools.config;
import com.bravitec.savetools.database.DataService;
import com.bravitec.savetools.utils.AppUtils;
import com.bravitec.savetools.utils.Tools;

import org.jsoup.helper.StringUtil;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

public class HttpManager {
    private static volatile HttpManager manager;

    private static final String TAG = "MyTag";
    private HttpManager(){
    }

    // 服务器地址，系统属性 savetools.baseUrl 可以改为其他地址
    private static final String baseUrl = "https://www.service.example";

    public static synchronized HttpManager getInstance(){
        if(manager==null){
            manager = new HttpManager();
        }
        return manager;
    }

    /**
     * A new Retrofit is built per request and the savetools.baseUrl system property is read each
     * time, so changing the property affects the next call.
     */
    private Retrofit getRetrofit(){
         return new Retrofit.Builder()
                .baseUrl(System.getProperty("savetools.baseUrl", baseUrl))
                .addConverterFactory(GsonConverterFactory.create())
                .build();
    }

    /**
     * Retrofit runs the call asynchronously and, on Android, delivers these callbacks on the main
     * thread, so listeners may touch views.
     */
    private void enqueueCall(Call<RespBody> call, final HttpListener listener){
        call.enqueue(new Callback<RespBody>() {

            @Override
            public void onResponse(Call<RespBody> call, Response<RespBody> response) {
                Log.d(TAG, "请求成功 response: " + response.toString());
                // A non-200 HTTP status never reaches the body conversion. It is reported with the
                // same 9999 code used for transport errors, so listeners can only tell the two
                // apart by resultDesc.
                if(response.code() != 200){
                    Log.d(TAG, "请求状态错误：" + response.message());
                    HttpResponse httpResponse = new HttpResponse();
                    httpResponse.setResultCode("9999");
                    httpResponse.setResultDesc(response.toString());
                    if(listener!=null) listener.onFail(httpResponse);
                    return;
                }

                Log.d(TAG, "body = " + response.body().toString());
                HttpResponse httpResponse = AppUtils.transRespBodyToHttpResponse(response.body());
                Log.i(TAG, "网络请求返回：httpResponse= " + JSON.toJSONString(httpResponse));

                // The backend's own result code is a string, separate from the HTTP status. Only
                // "200" counts as success, and the listener then receives just the data field, not
                // the envelope.
                if("200".equals(httpResponse.getResultCode())){
                    if(listener!=null){
                        Object data = httpResponse.getData();
                        listener.onSuccess(data);
                    }
                }else {
                    if(listener!=null) listener.onFail(httpResponse);
                }
            }

            @Override
            public void onFailure(Call<RespBody> call, Throwable t) {
                Log.d(TAG, "网络请求错误：" + t.getMessage());
                // Covers connection, timeout and conversion errors; the throwable's message, which
                // may be null, becomes the description.
                HttpResponse response = new HttpResponse();
                response.setResultCode("9999");
                response.setResultDesc(t.getMessage());
                if(listener!=null) listener.onFail(response);
            }
        });
    }

    public void getUserInfo(String phone, String hwAccount, final HttpListener listener){

        Retrofit retrofit = getRetrofit();
        // Normally one of phone and hwAccount is null, as chosen by DataService.requestUserInfo;
        // the channel and a fixed source label are always sent.
        GetUserInfoReqBody requestJson = new GetUserInfoReqBody();
        requestJson.setPhone(phone);
        requestJson.setHwAccount(hwAccount);
        requestJson.setChannel(config.channel);
        requestJson.setSource("一键存图");
        HttpService service = retrofit.create(HttpService.class);
        ReqBody reqBody = AppUtils.transRequestJsonToReqBody(requestJson);
        Log.i(TAG, "getUserInfo req : " + JSON.toJSONString(requestJson));
        Call<RespBody> call = service.getUserInfo(reqBody);
        enqueueCall(call, listener);
    }

    /**
     * DataService calls this with a null listener, so the result goes unobserved there.
     */
    public void updateMemberInfo(UpdateMemberReqBody requestJson, final HttpListener listener){

        Retrofit retrofit = getRetrofit();
        HttpService service = retrofit.create(HttpService.class);
        ReqBody reqBody = AppUtils.transRequestJsonToReqBody(requestJson);
        Log.i(TAG, "updateMemberInfo req : " + JSON.toJSONString(requestJson));
        Call<RespBody> call = service.updateMember(reqBody);

        enqueueCall(call, listener);
    }

    public void getAllProducts(final HttpListener listener){

        ProductReqBody requestJson = new ProductReqBody();
        requestJson.setProject("SaveTools");
        requestJson.setChannel(config.channel);
        Retrofit retrofit = getRetrofit();
        HttpService service = retrofit.create(HttpService.class);
        ReqBody reqBody = AppUtils.transRequestJsonToReqBody(requestJson);
        Call<RespBody> call = service.getAllProducts(reqBody);

        enqueueCall(call, listener);
    }

    public void createOrder(STProductBean product, HttpListener listener){
        CreateOrderReq createOrderReq = new CreateOrderReq();
        // Account comes from the login state, and userId from the DataService cache, which is null
        // until user info has loaded; getProdId must be non-null or toString throws.
        createOrderReq.setAccount(LoginManager.getInstance().getAccount());
        createOrderReq.setUserId(DataService.getInstance().getUserId());
        createOrderReq.setChannel(config.channel);
        createOrderReq.setProductId(product.getProdId().toString());

        Log.i(TAG, "createOrder req: " + JSON.toJSONString(createOrderReq));
        ReqBody reqBody = AppUtils.transRequestJsonToReqBody(createOrderReq);
        Retrofit retrofit = getRetrofit();
        HttpService service = retrofit.create(HttpService.class);
        Call<RespBody> call = service.createOrder(reqBody);
        enqueueCall(call, listener);
    }

    /**
     * Takes the same request type as checkOrder but posts to the updateOrder endpoint.
     */
    public void updateOrder(UpdateOrderReq req, HttpListener listener){
        Log.i(TAG, "updateOrder req: " + JSON.toJSONString(req));
        ReqBody reqBody = AppUtils.transRequestJsonToReqBody(req);
        Retrofit retrofit = getRetrofit();
        HttpService service = retrofit.create(HttpService.class);
        Call<RespBody> call = service.updateOrder(reqBody);
        enqueueCall(call, listener);
    }

    public void getPrePayInfo(PrePayReq req, HttpListener listener){
        Log.i(TAG, "getPayInfo req: " + JSON.toJSONString(req));
        ReqBody reqBody = AppUtils.transRequestJsonToReqBody(req);
        Retrofit retrofit = getRetrofit();
        HttpService service = retrofit.create(HttpService.class);
        Call<RespBody> call = service.getPrePayInfo(reqBody);
        enqueueCall(call, listener);
    }


    /**
     * Takes the same request type as updateOrder but is sent to the checkOrderByPayNo endpoint.
     */
    public void checkOrder(UpdateOrderReq  req, HttpListener listener){
        Log.i(TAG, "checkOrder req: " + JSON.toJSONString(req));
        ReqBody reqBody = AppUtils.transRequestJsonToReqBody(req);
        Retrofit retrofit = getRetrofit();
        HttpService service = retrofit.create(HttpService.class);
        Call<RespBody> call = service.checkOrderByPayNo(reqBody);
        enqueueCall(call, listener);
    }

    public void websiteVisit(Context context, String url, String content){
        // Blank URLs and logged-out users are dropped silently before any request is built.
        if(StringUtil.isBlank(url)) return;
        if(!LoginManager.isLogin()) return;
        WebsiteRecordReq websiteRecordReq = new WebsiteRecordReq();
        websiteRecordReq.setContent(content);
        websiteRecordReq.setUrl(url);
        websiteRecordReq.setAccount(LoginManager.getInstance().getAccount());
        websiteRecordReq.setChannel(config.channel);
        // Joins version name and code, e.g. name 2.1 and code 15 give "v2.1(15)".
        websiteRecordReq.setVersion(String.format("v%s(%d)",
                Tools.getAppVersionName(context),
                Tools.getAppVersionCode(context)));
        // Sent with no listener, so the visit record is fire-and-forget.
        websiteVisit(websiteRecordReq, null);
    }

    public void websiteVisit(WebsiteRecordReq req, HttpListener listener){
        Log.i(TAG, "websiteVisit req: " + JSON.toJSONString(req));
        ReqBody reqBody = AppUtils.transRequestJsonToReqBody(req);
        Retrofit retrofit = getRetrofit();
        HttpService service = retrofit.create(HttpService.class);
        Call<RespBody> call = service.visitWebsite(reqBody);
        enqueueCall(call, listener);
    }

}
