/*
 * User bean as the server returns it: id, remaining use count, VIP flag and VIP end time, with a
 * toString for logging.
 */
package com.bravitec.savetools.bean.userInfo;

import java.util.Date;

/**
 * The user's uses and VIP membership as the app's server keeps them.
 */
public class UserInfo {
    private Integer userId;
    /**
     * Primitive, so a count missing from the data reads as 0.
     */
    private int count;
    /**
     * An int flag, not a boolean; it reads as 0 when absent.
     */
    private int isVip;
    /**
     * Tools.expiredDays(endTime, now) turns this into whole days past expiry, negative before it.
     */
    private Date endTime;

    public Integer getUserId() {
        return userId;
    }

    public void setUserId(Integer userId) {
        this.userId = userId;
    }

    public int getCount() {
        return count;
    }

    public void setCount(int count) {
        this.count = count;
    }

    public int getIsVip() {
        return isVip;
    }

    public void setIsVip(int isVip) {
        this.isVip = isVip;
    }

    public Date getEndTime() {
        return endTime;
    }

    public void setEndTime(Date endTime) {
        this.endTime = endTime;
    }

    @Override
    public String toString() {
        return "UserInfo{userId=" + userId + ", count=" + count + ", isVip=" + isVip + ", endTime=" + endTime + "}";
    }
}
