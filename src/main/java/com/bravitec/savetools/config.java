/*
 * Holds a fixed channel label and two flags, the second copying the first.
 */
package com.bravitec.savetools;

public class config {
    public static final String channel = "官网";

    //微信开关、支付宝开关
    public static final Boolean showWeChat = true, showAliPay = showWeChat;
}
