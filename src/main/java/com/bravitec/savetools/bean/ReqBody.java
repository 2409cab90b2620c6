package com.bravitec.savetools.bean;

/**
 * JSON envelope of every request to the app's server: the request itself under data.
 */
public class ReqBody {
    /**
     * Filled by AppUtils.transRequestJsonToReqBody with the request as a JSON object.
     */
    private Object data;

    public Object getData() {
        return data;
    }

    public void setData(Object data) {
        this.data = data;
    }
}
