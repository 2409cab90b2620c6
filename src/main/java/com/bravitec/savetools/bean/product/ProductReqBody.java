package com.bravitec.savetools.bean.product;

/**
 * Asks for the products of one project and channel.
 */
public class ProductReqBody {
    /**
     * Both are sent as set; a null field is left out of the request JSON.
     */
    private String project;
    private String channel;

    public String getProject() {
        return project;
    }

    public void setProject(String project) {
        this.project = project;
    }

    public String getChannel() {
        return channel;
    }

    public void setChannel(String channel) {
        this.channel = channel;
    }
}
