package com.bravitec.savetools.bean;

/**
 * JSON envelope of every answer of the app's server: a result code ("200" is success), its text and the data.
 */
public class RespBody {
    private String resultCode;
    private String resultDesc;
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
        return "RespBody{resultCode=" + resultCode + ", resultDesc=" + resultDesc + ", data=" + data + "}";
    }
}
