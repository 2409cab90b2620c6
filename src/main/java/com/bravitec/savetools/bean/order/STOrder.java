/*
 * Order bean as the server returns it: order and payment numbers, a numeric status, the product's
 * name and description and a price string, with a toString that lists every field.
 */
package com.bravitec.savetools.bean.order;

/**
 * An order; status 1 means paid, price is in fen.
 */
public class STOrder {
    private String orderNo;
    private String payNo;
    /**
     * Primitive int, so a status missing from the data reads as 0, which is not paid.
     */
    private int status;
    private String prodName;
    private String prodDesc;
    /**
     * A string of fen, e.g. "990" for 9.9 yuan; divide by 100 to show yuan.
     */
    private String price;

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

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public String getProdName() {
        return prodName;
    }

    public void setProdName(String prodName) {
        this.prodName = prodName;
    }

    public String getProdDesc() {
        return prodDesc;
    }

    public void setProdDesc(String prodDesc) {
        this.prodDesc = prodDesc;
    }

    public String getPrice() {
        return price;
    }

    public void setPrice(String price) {
        this.price = price;
    }

    @Override
    public String toString() {
        return "STOrder{orderNo=" + orderNo + ", payNo=" + payNo + ", status=" + status + ", prodName=" + prodName + ", prodDesc=" + prodDesc + ", price=" + price + "}";
    }
}
