/*
 * Retrofit endpoint declarations used by HttpManager: every POST takes the wrapped ReqBody and
 * returns the RespBody envelope that enqueueCall unpacks.
 */
package com.bravitec.savetools.http;

import com.bravitec.savetools.bean.ReqBody;
import com.bravitec.savetools.bean.RespBody;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.Streaming;
import retrofit2.http.Url;

public interface HttpService {

    @POST("saveTools/internal/api/getUserInfo")
    Call<RespBody> getUserInfo(@Body ReqBody body);

    @POST("saveTools/internal/api/updateMemberInfo")
    Call<RespBody> updateMember(@Body ReqBody body);

    @POST("saveTools/internal/api/getProducts")
    Call<RespBody> getAllProducts(@Body ReqBody body);

    @POST("saveTools/internal/api/createOrder")
    Call<RespBody> createOrder(@Body ReqBody body);

    @POST("saveTools/internal/api/updateOrder")
    Call<RespBody> updateOrder(@Body ReqBody body);

    /**
     * A leading slash resolves from the host root and drops any path in the base URL, while the
     * paths above resolve relative to it; both give the same result while the base URL has no
     * path.
     */
    @POST("/saveTools/internal/api/prepay")
    Call<RespBody> getPrePayInfo(@Body ReqBody body);

    @POST("/saveTools/internal/api/checkOrderByPayNo")
    Call<RespBody> checkOrderByPayNo(@Body ReqBody body);

    @POST("/saveTools/internal/api/visit")
    Call<RespBody> visitWebsite(@Body ReqBody body);


    @Streaming
    @GET
    Call<ResponseBody> downLoadVideo(@Url String url);
}
