/*
 * Writes messages under one tag. info splits text longer than 1024 characters into consecutive
 * 1024-character chunks, logs each at error level, and logs the remainder last.
 */
package com.bravitec.savetools.utils;

import android.util.Log;

public class LogTool {

    private static final String TAG = "MyTag";

    public static void info(String logStr) {

        if (logStr.length() <= 1024) {
            Log.i(TAG, logStr);
            return;
        }

        //对过长的日志进行分段打印
        while (logStr.length() > 1024) {
            String logContent = logStr.substring(0, 1024);
            logStr = logStr.substring(1024);
            Log.e(TAG, logContent);
        }
        Log.e(TAG, logStr);
    }

    public static void error(String logStr) {
        Log.e(TAG, logStr);
    }

}
