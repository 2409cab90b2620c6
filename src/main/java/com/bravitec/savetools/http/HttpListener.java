/*
 * Result callback for HttpManager requests: success receives the payload, and failure receives the
 * response.
 */
package com.bravitec.savetools.http;

import com.bravitec.savetools.bean.HttpResponse;

public interface HttpListener {
    void onSuccess(Object data);
    void onFail(HttpResponse response);
}
