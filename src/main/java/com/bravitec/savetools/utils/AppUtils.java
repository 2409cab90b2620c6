/*
 * Wraps outgoing request beans in the server's envelope and copies an incoming envelope into a
 * plain HttpResponse.
 */
package com.bravitec.savetools.utils;

import com.alibaba.fastjson.JSON;
import com.bravitec.savetools.bean.HttpResponse;
import com.bravitec.savetools.bean.ReqBody;
import com.bravitec.savetools.bean.RespBody;

/**
 * 请求和返回的 JSON 包装
 */
public class AppUtils {

    /**
     * 请求放在 data 下；日期按 yyyy-MM-dd HH:mm:ss 发送，空字段不发送
     */
    public static ReqBody transRequestJsonToReqBody(Object request) {
        ReqBody reqBody = new ReqBody();
        // Serializing and then parsing turns the bean into a JSONObject, so dates are already
        // strings and null fields are dropped before ReqBody is sent.
        reqBody.setData(JSON.parseObject(JSON.toJSONStringWithDateFormat(request, "yyyy-MM-dd HH:mm:ss")));
        return reqBody;
    }

    public static HttpResponse transRespBodyToHttpResponse(RespBody respBody) {
        // A new object with the same three values; data is the same reference, not a copy.
        HttpResponse httpResponse = new HttpResponse();
        httpResponse.setResultCode(respBody.getResultCode());
        httpResponse.setResultDesc(respBody.getResultDesc());
        httpResponse.setData(respBody.getData());
        return httpResponse;
    }
}
