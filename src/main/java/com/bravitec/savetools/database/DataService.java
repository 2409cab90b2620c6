/*
 * Process-wide holder of the signed-in user's cached UserInfo. requestUserInfo fills the cache
 * from the server, persists it through SPTools and broadcasts a refresh. The count and VIP methods
 * change the cached copy and send an update request with no listener, so server failures go
 * unreported. serviceEnable and isVipValid answer from the cache alone, so they return false until
 * a fetch has succeeded or setUserInfo was called.
 */
package com.bravitec.savetools.database;

import android.content.Context;
import android.util.Log;

import com.bravitec.savetools.Login.LoginManager;
import com.bravitec.savetools.bean.HttpResponse;
import com.bravitec.savetools.bean.userInfo.UpdateMemberReqBody;
import com.bravitec.savetools.bean.userInfo.UserInfo;
import com.bravitec.savetools.http.HttpListener;
import com.bravitec.savetools.http.HttpManager;
import com.bravitec.savetools.utils.BroadcastUtil;
import com.bravitec.savetools.utils.JsonUtil;
import com.bravitec.savetools.utils.SPTools;

import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.util.Date;

public class DataService {
    private static volatile DataService manager;
    private UserInfo userInfo;
    private static final String TAG = "MyTag";

    private DataService(){ }


    public static synchronized DataService getInstance(){
        if(manager==null){
            manager = new DataService();
        }
        return manager;
    }

    public void requestUserInfo(Context context){
        SPTools.getLoginMethod(context);
        String loginAccount = SPTools.getLoginAccount(context);
        if(loginAccount==null) {
            Log.d(TAG, "没有登录，无法查询用户信息");
            return;
        }
        String phone=null;
        String hwAccount=null;
        // An account of exactly 11 characters is sent as a phone number and anything else in the
        // other account field; the unused one stays null.
        if(loginAccount.length()==11)
            phone=loginAccount;
        else hwAccount = loginAccount;
        HttpManager.getInstance().getUserInfo(phone, hwAccount, new HttpListener() {

            @Override
            public void onSuccess(Object object) {
                Log.d(TAG, "成功返回：" + object);
                UserInfo userInfo = JsonUtil.objectToJson(object, UserInfo.class);
                DataService.this.userInfo = userInfo;
                Log.d(TAG, "userInfo 成功返回："+userInfo);
                // The field is set before saving and broadcasting, so a receiver that reads
                // getUserInfo sees the new data.
                SPTools.saveHaveUseFree(context, true);
                SPTools.saveUserInfo(context, DataService.this.userInfo);
                BroadcastUtil.sendBroadCast(context, "com.bravitec.savetools.updateUserServiceBroadcast");

            }

            @Override
            public void onFail(HttpResponse httpResponse) {
                Log.d(TAG, "失败返回：" + httpResponse);
            }
        });
    }

    public void consumeOneCount(Context context){
        // VIP members are not charged. Otherwise the count drops by one with no lower bound, e.g.
        // 0 becomes -1, and userInfo must already be loaded.
        if(isVipValid()) return;
        int newCount = userInfo.getCount()-1;
        userInfo.setCount(newCount);
        // Saved locally first, so the decrement is kept even if the server update below fails.
        SPTools.saveUserInfo(context, userInfo);
        UpdateMemberReqBody reqBody = new UpdateMemberReqBody();
        reqBody.setUserId(getUserId());
        reqBody.setCount(newCount);
        HttpManager.getInstance().updateMemberInfo(reqBody, null);
    }

    public UserInfo addCount(int count){
        if(userInfo==null) {
            Log.d(TAG, "addCount:增加次数失败！");
            return null;
        }
        // Unlike consumeOneCount, this does not save to SPTools; only the cache and the server
        // request change, and the updated object is returned.
        int newCount = userInfo.getCount() + count;
        userInfo.setCount(newCount);
        UpdateMemberReqBody reqBody = new UpdateMemberReqBody();
        reqBody.setUserId(getUserId());
        reqBody.setCount(newCount);
        HttpManager.getInstance().updateMemberInfo(reqBody, null);
        return userInfo;
    }

    public UserInfo addVipMonth(int month){
        java.util.Date now = new java.util.Date();
        java.util.Date startDate = userInfo.getEndTime();
        // Extension starts from the later of now and the current end time, so an expired or
        // missing membership restarts from now while an active one is lengthened.
        if(startDate==null || startDate.before(now)){
            startDate = now;
        }
        Instant instant = startDate.toInstant();
        ZoneId zoneId = ZoneId.systemDefault();
        LocalDateTime localDateTime = instant.atZone(zoneId).toLocalDateTime();
        // Months are added on the local calendar, keeping the day of month where possible and
        // clamping it otherwise, e.g. an end on the 31st plus 1 month lands on the 30th of a
        // 30-day month.
        ZonedDateTime of = localDateTime.plusMonths(month).atZone(ZoneId.systemDefault());
        Instant instant1 = of.toInstant();
        java.util.Date date = java.util.Date.from(instant1);
        userInfo.setEndTime(date);
        userInfo.setIsVip(1);
        UpdateMemberReqBody reqBody = new UpdateMemberReqBody();
        reqBody.setUserId(getUserId());
        reqBody.setEndTime(date);
        reqBody.setIsVip(1);
        HttpManager.getInstance().updateMemberInfo(reqBody, null);
        return userInfo;
    }

    public Boolean serviceEnable(){
        if(!LoginManager.isLogin()){
            return false;
        }
        if(isVipValid()) return true;
        // Logged-out users never get service; a valid VIP always does; anyone else needs at least
        // one remaining count.
        return userInfo!= null && userInfo.getCount() > 0;
    }

    public Boolean isVipValid(){
        if(userInfo==null) return false;
        if(userInfo.getIsVip()==1) {
            Date endTime = userInfo.getEndTime();
            if(endTime==null) return false;
            Date today = new Date();
            // Valid only when the flag is 1 and the end time is strictly later than now; a null
            // end time counts as not VIP.
            if (endTime.after(today)) {
                return true;
            }
        }
        return false;
    }

    public UserInfo getUserInfo() {
        return userInfo;
    }

    public void setUserInfo(UserInfo userInfo) {
        this.userInfo = userInfo;
    }

    public Integer getUserId(){
        if(userInfo==null) return null;
        return userInfo.getUserId();
    }
}
