/*
 * Keeps one process-wide holder for the logged-in user's service record, stored in an AGConnect
 * Cloud DB zone. initAGConnectCloudDB must run first: it registers the object types and opens the
 * zone asynchronously, and once the zone opens it queries the record by the account's phone. That
 * query either adopts the first match or creates and upserts a new record, then saves it in
 * SPTools and sends a broadcast. The later helpers change the cached service field in place and
 * upsert it, while serviceEnable and isVip read it to decide whether a use is allowed.
 */
package com.bravitec.savetools.database;

import android.content.Context;
import android.util.Log;

import androidx.annotation.NonNull;

import com.huawei.agconnect.AGConnectInstance;
import com.huawei.agconnect.auth.AGConnectAuth;
import com.huawei.agconnect.cloud.database.AGConnectCloudDB;
import com.huawei.agconnect.cloud.database.CloudDBZone;
import com.huawei.agconnect.cloud.database.CloudDBZoneConfig;
import com.huawei.agconnect.cloud.database.CloudDBZoneObjectList;
import com.huawei.agconnect.cloud.database.CloudDBZoneQuery;
import com.huawei.agconnect.cloud.database.CloudDBZoneSnapshot;
import com.huawei.agconnect.cloud.database.exceptions.AGConnectCloudDBException;
import com.huawei.hmf.tasks.OnFailureListener;
import com.huawei.hmf.tasks.OnSuccessListener;
import com.huawei.hmf.tasks.Task;
import com.bravitec.savetools.Login.LoginManager;
import com.bravitec.savetools.model.service;
import com.bravitec.savetools.utils.BroadcastUtil;
import com.bravitec.savetools.utils.SPTools;

import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.Date;

/**
 * 系统服务类
 */
public class DataBase {
    private static final String TAG = "MyTag";
    private AGConnectCloudDB mCloudDB;
    private CloudDBZone mCloudDBZone;
    private CloudDBZoneConfig mConfig;

    /**
     * The singleton is created lazily; getInstance is synchronized, so the null check and the
     * creation happen under one lock.
     */
    private static volatile DataBase manager = null;

    private DataBase() {
    }

    /**
     * Get the instance of this class
     */
    public static synchronized DataBase getInstance() {
        if (manager == null) {
            manager = new DataBase();
        }
        return manager;
    }

    /**
     * updateSuccess runs from the upsert's success listener and updateFail from its failure
     * listener; passing null skips both.
     */
    public interface updateServiceListener {
        void updateSuccess();

        void updateFail();
    }

    /**
     * 初始化云数据库
     */
    public void initAGConnectCloudDB(Context context) {
        // initialize runs before setupDatabase asks for the instance. Setup errors are only
        // logged, so callers get no failure signal and mCloudDBZone stays null.
        AGConnectCloudDB.initialize(context);
        try {
            setupDatabase(context);
        } catch (AGConnectCloudDBException cloudDBException) {
            cloudDBException.printStackTrace();
            Log.d(TAG, "设置数据库错误:" + cloudDBException.getErrMsg());
        } catch (Exception e) {
            Log.d(TAG, "数据库初始化其他错误:" + e.getMessage());
        }
    }

    private void setupDatabase(Context context) throws AGConnectCloudDBException {
        AGConnectInstance instance = AGConnectInstance.getInstance();
        // Obtain AGConnectAuth instance
        AGConnectAuth auth = AGConnectAuth.getInstance(instance);

        // Obtaining an AGConnectCloudDB Instance
        mCloudDB = AGConnectCloudDB.getInstance(instance, auth);

        // Creating an object of the AGConnectCloudDB
        mCloudDB.createObjectType(ObjectTypeInfoHelper.getObjectTypeInfo());

        // Opens a zone named "savetoolsdatabase" with cloud-cache sync and public access, and
        // persistence enabled so a local cache is kept on the device. The true flag passed to
        // openCloudDBZone2 lets the zone be created if it does not exist yet.
        mConfig = new CloudDBZoneConfig("savetoolsdatabase",
                CloudDBZoneConfig.CloudDBZoneSyncProperty.CLOUDDBZONE_CLOUD_CACHE,
                CloudDBZoneConfig.CloudDBZoneAccessProperty.CLOUDDBZONE_PUBLIC);
        mConfig.setPersistenceEnabled(true);
        mCloudDB.openCloudDBZone2(mConfig, true).addOnSuccessListener(new OnSuccessListener<CloudDBZone>() {
            @Override
            public void onSuccess(CloudDBZone cloudDBZone) {
                Log.i(TAG, "open cloudDBZone success");
                // The zone is stored before requestServiceData runs so that its null check passes;
                // updateServiceInfo and queryWithPhone return early until this callback has run.
                mCloudDBZone = cloudDBZone;
                //获取用户是否有服务
                requestServiceData(context);
            }
        }).addOnFailureListener(new OnFailureListener() {
            @Override
            public void onFailure(@NonNull Exception e) {
                Log.w(TAG, "open cloudDBZone failed for " + e.getMessage());
            }
        });
    }

    public void requestServiceData(Context context) {
        // This only logs while the zone is not open, and does nothing when no user is logged in.
        if (mCloudDBZone == null) {
            Log.w(TAG, "CloudDBZone is null, try re-open it");
        } else {
            if (LoginManager.isLogin()) {
                queryWithPhone(LoginManager.getInstance().getAccount(), context);
            }
        }
    }

    /**
     * The current user's record, shared by every method below; it is null until queryWithPhone
     * succeeds or setService is called.
     */
    private service service;

    //将用户服务删除
    public void deleteService(updateServiceListener storedListener) {
        // Resets the record to zero paid uses, a free value of 0, not VIP and no end date, then
        // upserts it; service must already be loaded.
        service.setCount(0L);
        service.setFree(0);
        service.setVip(false);
        service.setEnd(null);
        Log.d(TAG, "deleteService: 删除用户服务:" + service.toString());
        updateServiceInfo(service, storedListener);
    }

    //将用户服务更新
    public void updateServiceInfo(service services, updateServiceListener storedListener) {
        if (mCloudDBZone == null) {
            Log.d(TAG, "CloudDBZone is null, try re-open it");
            return;
        }
        // Stamps the modification time before the upsert, which inserts the record or replaces it
        // by its primary key; the success value is the record count the task reports.
        services.setUpdate(new Date());
        final Task<Integer> upsertTask = mCloudDBZone.executeUpsert(services);
        upsertTask.addOnSuccessListener(new OnSuccessListener<Integer>() {
            @Override
            public void onSuccess(Integer cloudDBZoneResult) {
                Log.d(TAG, "updateTask " + cloudDBZoneResult + " records");
                Log.d(TAG, "更新后的service：" + service);
                if (storedListener != null) {
                    storedListener.updateSuccess();
                }
            }
        }).addOnFailureListener(new OnFailureListener() {
            @Override
            public void onFailure(@NonNull Exception e) {
                Log.d(TAG, "插入数据失败：" + e.getMessage());
                if (storedListener != null) {
                    storedListener.updateFail();
                }
            }
        });
    }

    public void queryWithPhone(String PhoneNumber, Context context) {
        if (mCloudDBZone == null) {
            Log.d(TAG, "CloudDBZone is null, try re-open it");
            return;
        }
        CloudDBZoneQuery query = CloudDBZoneQuery.where(service.class);
        // contains matches the phone field by substring, so several records can match; only the
        // first one is used below.
        query.contains("phone", PhoneNumber);
        // This query reads from the cloud only and skips the local persistent cache.
        final Task<CloudDBZoneSnapshot<service>> queryTask = mCloudDBZone.executeQuery(query, CloudDBZoneQuery.CloudDBZoneQueryPolicy.POLICY_QUERY_FROM_CLOUD_ONLY);
        queryTask.addOnSuccessListener(new OnSuccessListener<CloudDBZoneSnapshot<service>>() {
            @Override
            public void onSuccess(CloudDBZoneSnapshot<service> snapshot) {
                CloudDBZoneObjectList<service> objectTypeInfos = snapshot.getSnapshotObjects();
                Log.d(TAG, "查询的结果大小：" + objectTypeInfos.size());
                try {
                    if (objectTypeInfos.size() > 0) {
                        //直接将第一个服务赋值
                        service = objectTypeInfos.get(0);
                        Log.d(TAG, "查询到的service：" + service);
                    } else {
                        //没有服务，新生成服务
                        service = new service();
                        // A new record gets 3 uses only the first time this device creates one,
                        // because SPTools remembers it. A second new account created on the same
                        // device therefore starts at 0.
                        if (SPTools.haveUsedFreeService(context)) {
                            service.setCount(0L);
                        } else {
                            service.setCount(3L);
                        }
                        service.setPhone(PhoneNumber);
                        // The upsert runs asynchronously with no listener, so the broadcast and
                        // the SPTools save below do not wait for it.
                        updateServiceInfo(service, null);
                        SPTools.saveHaveUseFree(context, true);
                        Log.d(TAG, "新生成service：" + service);
                    }
                    // The broadcast and the SPTools save run for both the found record and the new
                    // one, so broadcast receivers and the stored copy see the same record.
                    BroadcastUtil.sendBroadCast(context, "com.bravitec.savetools.updateUserServiceBroadcast");
                    SPTools.saveService(context, service);
                } catch (AGConnectCloudDBException e) {
                    Log.d(TAG, "查询的结果：" + e);
                }
                Log.d(TAG, "查询电话号码：" + PhoneNumber + "成功：" + snapshot);
            }
        }).addOnFailureListener(new OnFailureListener() {
            @Override
            public void onFailure(@NonNull Exception e) {
                Log.d(TAG, "查询电话失败:" + e.getMessage());
            }
        });
    }


    //使用一次
    public void consumeOneCount(Context context) {
        // Active VIP users consume nothing. Otherwise the count drops by one, for example from 3
        // to 2, and the record is both upserted and copied into SPTools.
        if (isVip()) {
            return;
        }
        Long count = service.getCount() - 1;
        service.setCount(count);
        updateServiceInfo(service, null);
        SPTools.saveService(context, service);
    }

    //增加一定数量次数
    public service addCount(int addCount) {
        // With no record loaded this returns null and changes nothing. Otherwise it adds to the
        // count, for example 2 plus 10 gives 12, and upserts the record, but unlike
        // consumeOneCount it does not update SPTools.
        if (service == null) {
            Log.d(TAG, "addCount:增加次数失败！");
            return null;
        }
        Long count = service.getCount() + addCount;
        service.setCount(count);
        updateServiceInfo(service, null);
        return service;
    }

    //增加指定月数的会员时间
    public service addVipMonth(int addMonthCount) {
        Date now = new Date();
        Date before = service.getEnd();
        // The extension starts from the current end if that is still in the future, otherwise from
        // now, so unused VIP time is kept. An end 10 days ahead plus 1 month gives that end plus 1
        // month, while an expired end gives now plus 1 month.
        if (before == null || before.before(now)) {
            before = now;
        }
        // Months are added on a LocalDateTime in the system zone, so they follow calendar lengths.
        // plusMonths clamps to the last valid day: the 31st plus one month, landing in a 30-day
        // month, becomes the 30th.
        LocalDateTime localDateTime = before.toInstant()
                .atZone(ZoneId.systemDefault())
                .toLocalDateTime()
                .plusMonths(addMonthCount);
        Date after = Date.from(localDateTime.atZone(ZoneId.systemDefault()).toInstant());
        service.setEnd(after);
        service.setVip(true);
        updateServiceInfo(service, null);
        return service;
    }

    //检查用户服务是否能够消费
    public Boolean serviceEnable() {
        // Logged-out users can never consume. An active VIP can consume whatever the count is;
        // anyone else needs a loaded record with a count above zero.
        if (!LoginManager.isLogin()) {
            return false;
        }
        if (isVip()) {
            return true;
        }
        if (service != null) {
            if (service.getCount() > 0) {
                return true;
            }
        }
        return false;
    }


    private Boolean isVip() {
        if (service == null) {
            return false;
        }
        Boolean isVip = service.getVip();
        // getVip is unboxed here, so the record needs a non-null vip flag. VIP status holds only
        // while end is strictly after the current time.
        if (isVip) {
            Date end = service.getEnd();
            if (end == null) {
                return false;
            }
            if (end.after(new Date())) {
                return true;
            } else {
                return false;
            }
        } else {
            return false;
        }

    }

    public com.bravitec.savetools.model.service getService() {
        return service;
    }

    public void setService(com.bravitec.savetools.model.service service) {
        this.service = service;
    }
}
