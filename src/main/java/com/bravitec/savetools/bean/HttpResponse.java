/*
 * Holds one server result as a code string, its description and an untyped data payload, with a
 * toString that prints all three for logging.
 */
package com.bravitec.savetools.bean;

/**
 * Result of one request to the app's server, as HttpManager hands it to its listeners.
 */
public class HttpResponse {
    private String resultCode;
    private String resultDesc;
    /**
     * Typed as Object, so a reader must convert it to the bean it expects.
     */
    private Object data;

    public String getResultCode() {
        return resultCode;
    }

    public void setResultCode(String resultCode) {
        this.resultCode = resultCode;
    }

    public String getResultDesc() {
        return resultDesc;
    }

    public void setResultDesc(String resultDesc) {
        this.resultDesc = resultDesc;
    }

    public Object getData() {
        return data;
    }

    public void setData(Object data) {
        this.data = data;
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "{resultCode=" + resultCode + ", resultDesc=" + resultDesc + ", data=" + data + "}";
    }
}
