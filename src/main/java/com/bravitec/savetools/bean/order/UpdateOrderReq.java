/*
 * Request bean for updating an order, which it finds by order number or payment number, with the
 * pay method and status to record.
 */
package com.bravitec.savetools.bean.order;

/**
 * Names an order by orderNo or payNo, with the status and pay method to record.
 */
public class UpdateOrderReq {
    private String orderNo;
    private String payNo;
    private String payMethod;
    /**
     * Integer so that an unset status stays null and, once AppUtils serializes the request, is not
     * sent at all.
     */
    private Integer status;

    public String getOrderNo() {
        return orderNo;
    }

    public void setOrderNo(String orderNo) {
        this.orderNo = orderNo;
    }

    public String getPayNo() {
        return payNo;
    }

    public void setPayNo(String payNo) {
        this.payNo = payNo;
    }

    public String getPayMethod() {
        return payMethod;
    }

    public void setPayMethod(String payMethod) {
        this.payMethod = payMethod;
    }

    public Integer getStatus() {
        return status;
    }

    public void setStatus(Integer status) {
        this.status = status;
    }
}
