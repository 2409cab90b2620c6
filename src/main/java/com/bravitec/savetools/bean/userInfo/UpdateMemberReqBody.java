/*
 * Request bean that changes a user's remaining uses, VIP flag or membership end time; boxed fields
 * let an update carry only what changes.
 */
package com.bravitec.savetools.bean.userInfo;

import java.util.Date;

/**
 * Sets the given member fields of a user; fields left null stay as they are.
 */
public class UpdateMemberReqBody {
    private Integer userId;
    private Integer count;
    private Integer isVip;
    /**
     * AppUtils sends this as text in the form yyyy-MM-dd HH:mm:ss.
     */
    private Date endTime;

    public Integer getUserId() {
        return userId;
    }

    public void setUserId(Integer userId) {
        this.userId = userId;
    }

    public Integer getCount() {
        return count;
    }

    public void setCount(Integer count) {
        this.count = count;
    }

    public Integer getIsVip() {
        return isVip;
    }

    public void setIsVip(Integer isVip) {
        this.isVip = isVip;
    }

    public Date getEndTime() {
        return endTime;
    }

    public void setEndTime(Date endTime) {
        this.endTime = endTime;
    }
}
