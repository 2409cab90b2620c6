/*
 * Cloud DB error type that carries a numeric code and a message through its parent AGCException.
 * getCode and getErrMsg just delegate to the parent, and getMessage joins the two into one string,
 * which DataBase logs through getErrMsg. The int constants are deprecated code values.
 */
package com.huawei.agconnect.cloud.database.exceptions;

import com.huawei.agconnect.exception.AGCException;

public class AGConnectCloudDBException extends AGCException {
    @Deprecated
    public static final int OK = 0;

    @Deprecated
    public static final int RESOURCE_EXHAUSTED = 1;

    @Deprecated
    public static final int TIMEOUT = 2;

    @Deprecated
    public static final int FAILED_PRECONDITION = 3;

    @Deprecated
    public static final int PERMISSION_DENIED = 4;

    @Deprecated
    public static final int UNKNOWN = 5;

    @Deprecated
    public static final int DATA_SIZE_OVERFLOW = 6;

    @Deprecated
    public static final int USER_KEY_ILLEGALITY = 7;

    @Deprecated
    public static final int DATA_ENCRYPTION_KEY_CHANGED = 8;

    private static final long serialVersionUID = 1L;

    public AGConnectCloudDBException(String errMessage, int errorCode) {
        super(errMessage, errorCode);
    }

    @Override
    public int getCode() {
        return super.getCode();
    }

    @Override
    public String getErrMsg() {
        return super.getErrMsg();
    }

    @Override
    public String getMessage() {
        // For example, code 2 with the message "timeout" gives "code: 2 message: timeout".
        return "code: " + getCode() + " message: " + getErrMsg();
    }
}
