/*
 * Callback pair for order creation: an STOrder on success, the HttpResponse on failure.
 */
package com.bravitec.savetools.Listener;

import com.bravitec.savetools.bean.HttpResponse;
import com.bravitec.savetools.bean.order.STOrder;

public interface CreateOrderListener {
    void onSuccess(STOrder stOrder);

    void onFail(HttpResponse httpResponse);
}
