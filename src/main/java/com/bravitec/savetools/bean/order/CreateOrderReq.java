/*
 * Request bean for creating an order, naming the buyer by account and user id, the sales channel
 * and the product, with plain getters and setters.
 */
package com.bravitec.savetools.bean.order;

/**
 * Creates an order of one product for a user.
 */
public class CreateOrderReq {
    private String account;
    /**
     * Integer rather than int, so an unset id stays null and is left out of the JSON that AppUtils
     * builds.
     */
    private Integer userId;
    private String channel;
    private String productId;

    public String getAccount() {
        return account;
    }

    public void setAccount(String account) {
        this.account = account;
    }

    public Integer getUserId() {
        return userId;
    }

    public void setUserId(Integer userId) {
        this.userId = userId;
    }

    public String getChannel() {
        return channel;
    }

    public void setChannel(String channel) {
        this.channel = channel;
    }

    public String getProductId() {
        return productId;
    }

    public void setProductId(String productId) {
        this.productId = productId;
    }
}
