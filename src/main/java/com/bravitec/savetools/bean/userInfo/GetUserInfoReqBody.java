/*
 * Login lookup request that names the user by phone number or Huawei account, with the sales
 * channel and source tags.
 */
package com.bravitec.savetools.bean.userInfo;

/**
 * Finds the user of a phone or Huawei account, creating it on first login.
 */
public class GetUserInfoReqBody {
    /**
     * Either this or hwAccount identifies the user; the other one may stay null.
     */
    private String phone;
    private String hwAccount;
    private String channel;
    private String source;

    public String getPhone() {
        return phone;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public String getHwAccount() {
        return hwAccount;
    }

    public void setHwAccount(String hwAccount) {
        this.hwAccount = hwAccount;
    }

    public String getChannel() {
        return channel;
    }

    public void setChannel(String channel) {
        this.channel = channel;
    }

    public String getSource() {
        return source;
    }

    public void setSource(String source) {
        this.source = source;
    }
}
