/*
 * Request bean with the order number and the chosen pay method, used to ask for that order's
 * payment parameters.
 */
package com.bravitec.savetools.bean.order;

/**
 * Asks for the payment parameters of an order.
 */
public class PrePayReq {
    private String orderNo;
    private String payMethod;

    public String getOrderNo() {
        return orderNo;
    }

    public void setOrderNo(String orderNo) {
        this.orderNo = orderNo;
    }

    public String getPayMethod() {
        return payMethod;
    }

    public void setPayMethod(String payMethod) {
        this.payMethod = payMethod;
    }
}
