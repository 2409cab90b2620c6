/*
 * Persists app state in one private SharedPreferences file: the task list and user info as Gson
 * JSON, plus the login account, method and time and several one-time flags. Each setter writes
 * with commit, which blocks until the data is on disk. Each getter returns a fixed default when
 * its key is absent. The free-use flag is written and read only while the stored login method
 * equals "2", so saveLoginMethod must run before it. loginOutOfTime measures the time since the
 * last saveLoginTime.
 */
package com.bravitec.savetools.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.bravitec.savetools.bean.userInfo.UserInfo;
import com.bravitec.savetools.model.TaskModel;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class SPTools {

    private static final String TAG = "MyTag";

    /**
     * Every key lives in this one file; renaming it or any key string leaves previously saved
     * values unread.
     */
    private static String spName = "cacheData";
    private static String keyList = "keyList";
    private static String keyAgree = "keyUserAgree";
    private static String keyAccount = "keyAccount";
    private static String keyLocalUserInfo = "keyLocalUserInfo";
    private static String keyStoragePermissoin = "keyStoragePermissoin13";
    private static String keyLoginTime = "keyLoginTime";
    private static String keyLocalService = "keyLocalService";
    private static String keyHaveUseFree = "keyHaveUseFree";
    private static String keyLoginMethod = "keyLoginMethod";

    //存储任务列表到本地
    public static void saveTaskList(Context context, List<TaskModel> list) {
        SharedPreferences.Editor editor = context.getSharedPreferences(spName, Context.MODE_PRIVATE).edit();
        // 将集合内容转换为json字符串
        String json = new Gson().toJson(list);
        Log.d(TAG, "字符化后的json: " + json);
        editor.putString(keyList, json);
        // commit returns a success flag that is ignored here.
        editor.commit();
    }

    public static List<TaskModel> getTaskList(Context context) {
        SharedPreferences sp = context.getSharedPreferences(spName, Context.MODE_PRIVATE);
        // A null default tells "never saved" apart, and that case returns an empty list rather
        // than null.
        String json = sp.getString(keyList, null);
        if (json != null) {
            //  使用时 反序列化返回集合
            Gson gson = new Gson();
            // The TypeToken subclass keeps the generic List<TaskModel> type that erasure would
            // otherwise lose, so the elements come back as TaskModel.
            List<TaskModel> list = gson.fromJson(json, new TypeToken<List<TaskModel>>() {
            }.getType());
            Log.d(TAG, "反序列化后的list : " + list);
            return list;
        }
        return new ArrayList<TaskModel>();
    }

    public static void saveLoginMethod(Context context, String s) {
        SharedPreferences.Editor editor = context.getSharedPreferences(spName, Context.MODE_PRIVATE).edit();
        editor.putString(keyLoginMethod, s);
        editor.commit();
    }

    // 如果不存在这个记录 说明没有登录
    public static String getLoginMethod(Context context) {
        // Returns "0" when nothing has been saved yet.
        return context.getSharedPreferences(spName, Context.MODE_PRIVATE).getString(keyLoginMethod, "0");
    }

    public static void saveHaveUseFree(Context context, Boolean haveUsed) {
        SharedPreferences sp = context.getSharedPreferences(spName, Context.MODE_PRIVATE);
        // With any other login method this call writes nothing.
        if (sp.getString(keyLoginMethod, "0").equals("2")) {
            SharedPreferences.Editor editor = sp.edit();
            editor.putBoolean(keyHaveUseFree, haveUsed);
            editor.commit();
        }
    }

    public static Boolean haveUsedFreeService(Context context) {
        SharedPreferences sp = context.getSharedPreferences(spName, Context.MODE_PRIVATE);
        // For any other login method the answer is false, whatever flag was stored earlier.
        if (sp.getString(keyLoginMethod, "0").equals("2")) {
            return sp.getBoolean(keyHaveUseFree, false);
        }
        return false;
    }

    public static void saveLoginAccount(Context context, String account) {
        SharedPreferences.Editor editor = context.getSharedPreferences(spName, Context.MODE_PRIVATE).edit();
        // Null removes the key, so getLoginAccount returns null again afterwards.
        if (account == null) {
            editor.remove(keyAccount);
        } else {
            editor.putString(keyAccount, account);
        }
        editor.commit();
    }

    // 如果不存在这个记录 说明没有登录
    public static String getLoginAccount(Context context) {
        return context.getSharedPreferences(spName, Context.MODE_PRIVATE).getString(keyAccount, null);
    }


    public static void saveLoginTime(Context context) {
        Date date = new Date();
        SharedPreferences.Editor editor = context.getSharedPreferences(spName, Context.MODE_PRIVATE).edit();
        // Stored as epoch milliseconds.
        editor.putLong(keyLoginTime, date.getTime());
        editor.commit();
    }

    public static Boolean loginOutOfTime(Context context) {
        Date date = new Date();
        SharedPreferences sharedPreferences = context.getSharedPreferences(spName, Context.MODE_PRIVATE);
        // With no saved time the default is 0, so the elapsed value equals the current epoch
        // milliseconds and the result is true.
        long time = sharedPreferences.getLong(keyLoginTime, 0);
        long lt = date.getTime() - time;
        Log.d(TAG, "登录后经过了多少毫秒 : " + lt);

        // The comparison is strict, so exactly 288000 ms elapsed still returns false.
        if (lt > 288000) {
            return true;
        }
        return false;
    }


    public static void saveUserAgree(Context context) {
        SharedPreferences.Editor editor = context.getSharedPreferences(spName, Context.MODE_PRIVATE).edit();
        editor.putBoolean(keyAgree, true);
        editor.commit();
    }

    // 是否已经弹窗过了
    public static Boolean isUserAgree(Context context) {
        return context.getSharedPreferences(spName, Context.MODE_PRIVATE).getBoolean(keyAgree, false);
    }

    // 设置已经检查过存储权限
    public static void setCheckedStoragePermission(Context context) {
        SharedPreferences.Editor editor = context.getSharedPreferences(spName, Context.MODE_PRIVATE).edit();
        editor.putBoolean(keyStoragePermissoin, true);
        editor.commit();
    }

    // 是否已经检查过存储权限
    public static Boolean isCheckedStoragePermission(Context context) {
        return context.getSharedPreferences(spName, Context.MODE_PRIVATE).getBoolean(keyStoragePermissoin, false);
    }

    public static void saveUserInfo(Context context, UserInfo userInfo) {
        SharedPreferences.Editor editor = context.getSharedPreferences(spName, Context.MODE_PRIVATE).edit();
        // 将用户信息转换为json字符串
        String json = new Gson().toJson(userInfo);
        editor.putString(keyLocalUserInfo, json);
        editor.commit();
    }

    public static UserInfo getLocalUserInfo(Context context) {
        SharedPreferences sp = context.getSharedPreferences(spName, Context.MODE_PRIVATE);
        String json = sp.getString(keyLocalUserInfo, null);
        // Returns null when no user info has been saved.
        if (json == null) {
            return null;
        }
        //  使用时 反序列化返回用户信息
        Gson gson = new Gson();
        UserInfo info = gson.fromJson(json, UserInfo.class);
        return info;
    }
}
