/*
 * Request bean that records one analysed link as the shared text, the link, the user's account,
 * the channel and the app version; every field is a string, and null ones are left out when
 * AppUtils serializes it.
 */
package com.bravitec.savetools.bean.userInfo;

/**
 * One analysed link, recorded by the server's visit route.
 */
public class WebsiteRecordReq {
    private String content;
    private String url;
    private String account;
    private String channel;
    private String version;

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getAccount() {
        return account;
    }

    public void setAccount(String account) {
        this.account = account;
    }

    public String getChannel() {
        return channel;
    }

    public void setChannel(String channel) {
        this.channel = channel;
    }

    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }
}
