/*
 * Wraps a native Cloud DB engine loaded over JNI, keeping one object per route policy. The static
 * block loads the native libraries, `initialize` records the app's database directory, and
 * `getInstance` sets up the native side once per policy and caches the result. `createObjectType`
 * must succeed on an instance before any zone can be opened. Zone files live under the database
 * directory, in a lowercase region subfolder, named after the zone. Most calls check their input
 * and hand off to a native method, and the Task-returning calls do that work through
 * `Tasks.callInBackground`.
 */
package com.huawei.agconnect.cloud.database;

import android.content.Context;
import android.os.Build;
import android.util.Log;

import com.huawei.agconnect.AGCRoutePolicy;
import com.huawei.agconnect.AGConnectInstance;
import com.huawei.agconnect.auth.AGConnectAuth;
import com.huawei.agconnect.cloud.database.exceptions.AGConnectCloudDBException;
import com.huawei.hmf.tasks.Task;
import com.huawei.hmf.tasks.Tasks;

import java.io.File;
import java.io.IOException;
import java.text.Normalizer;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;

public class AGConnectCloudDB {
    /**
     * The only format version `createObjectType` accepts from an `ObjectTypeInfo`; any other value
     * is rejected.
     */
    private static final int CURRENT_FORMAT_VERSION = 2;

    private static final String LIBRARY_NATURALBASE_CLOUD = "naturalbase_cloud_jni";
    private static final String TAG = "AGConnectCloudDB";
    private static final Object LOCK = new Object();
    /**
     * One cached instance per route policy; entries are added only inside the `LOCK` block in
     * `getInstance`.
     */
    private static final Map<AGCRoutePolicy, AGConnectCloudDB> CLOUDDB_MAP = new ConcurrentHashMap<>();
    /**
     * Becomes true only after `nativeCreateObjectType` returns without throwing. It is volatile
     * because `openCloudDBZone2` reads it on a background thread.
     */
    private volatile boolean isCreateObjectTypeSuccess = false;
    private volatile String mRegionName = "UNKNOWN";
    /**
     * Parent directory of the app's databases, set by `initialize`; `getInstance` throws while it
     * is null or empty.
     */
    private static String sDatabasePath;
    private final AGCRoutePolicy routePolicy;

    static {
        // A load failure is only logged, so class initialisation still completes.
        try {
            // On API level 17 or lower, five supporting libraries are loaded explicitly before the
            // main one.
            if (Build.VERSION.SDK_INT <= 17) {
                System.loadLibrary("c_secshared");
                System.loadLibrary("protobuf");
                System.loadLibrary("cryptonb");
                System.loadLibrary("sslnb");
                System.loadLibrary("sqlcipher");
            }
            System.loadLibrary(LIBRARY_NATURALBASE_CLOUD);
        } catch (Throwable e) {
            Log.e(TAG, "Load jni library failed for: " + e.getMessage());
        }
    }

    private AGConnectCloudDB(AGCRoutePolicy mRoutePolicy, String mRegionName) {
        this.routePolicy = mRoutePolicy;
        this.mRegionName = mRegionName;
    }

    /**
     * Only the directory part of this canonical path is used, by `initialize`. An IOException is
     * turned into an IllegalStateException.
     */
    private static String getDatabasePath(Context context) {
        try {
            return context.getDatabasePath("privatedefault").getCanonicalPath();
        } catch (IOException e) {
            Log.e(TAG, "getDatabasePath: get database canonical path failed.");
            throw new IllegalStateException("Failed to get database path.");
        }
    }

    @Deprecated
    public static AGConnectCloudDB getInstance() {
        // Uses the default AGConnect instance and auth, so `initialize` must already have run.
        return getInstance(AGConnectInstance.getInstance(), AGConnectAuth.getInstance());
    }

    /**
     * `UNKNOWN` gives an empty string, which puts zones directly in the database directory. Any
     * other policy gives a lowercase subfolder, e.g. route name "Ab" gives separator + "ab".
     */
    private static String getRegionPath(AGCRoutePolicy policy) {
        if (AGCRoutePolicy.UNKNOWN.equals(policy)) {
            return "";
        }
        return File.separator + policy.getRouteName().toLowerCase(Locale.ENGLISH);
    }

    public static void initialize(Context context) {
        Checks.checkNotNull(context, "Context must not be null.");
        String databasePath = getDatabasePath(context);
        // Cuts at the last separator, so ".../databases/privatedefault" becomes ".../databases".
        sDatabasePath = databasePath.substring(0, databasePath.lastIndexOf(File.separator));
    }

    /**
     * Shared by the synchronous and background open calls; only `async` differs between them.
     */
    private CloudDBZone innerOpenCloudDBZone(CloudDBZoneConfig config, boolean allowCreate, boolean async) throws AGConnectCloudDBException {
        Checks.checkNotNull(config, "Config must not be null.");
        // A local-only zone must have persistence enabled, otherwise the open is rejected before
        // any native work.
        if (!config.getPersistenceEnabled()
                && config.getSyncProperty() == CloudDBZoneConfig.CloudDBZoneSyncProperty.CLOUDDBZONE_LOCAL_ONLY) {
            throw new IllegalArgumentException("Local only mode must be with persistence enabled.");
        }
        if (!isCreateObjectTypeSuccess) {
            throw new IllegalStateException("Failed to open the CloudDBZone because the object type has not been created.");
        }
        // The zone object is handed to the native open and returned to the caller after the open
        // call completes.
        CloudDBZone cloudDBZone = new CloudDBZone(mRegionName, config);
        Log.d(TAG, "innerOpenCloudDBZone: start open the CloudDBZone.");
        // Built the same way as in `deleteCloudDBZone`, so both must change together. NFKC
        // normalisation maps equivalent Unicode spellings of a zone name to one path.
        String path = Normalizer.normalize(sDatabasePath + getRegionPath(routePolicy) + File.separator + config.getCloudDBZoneName(), Normalizer.Form.NFKC);
        try {
            nativeOpenNaturalStore(allowCreate, config.generateCloudDBZoneConfig(), cloudDBZone, path, async);
        } finally {
            // Runs whether or not the native open throws.
            config.destroy();
        }
        return cloudDBZone;
    }

    public void addDataEncryptionKeyListener(OnDataEncryptionKeyChangeListener listener) {
        Checks.checkNotNull(listener, "DataEncryptionKeyListener must not be null.");
        nativeAddDataEncryptionKeyListener(listener);
    }

    public void addEventListener(EventListener listener) {
        Checks.checkNotNull(listener, "EventListener must not be null.");
        nativeAddEventListener(listener);
    }

    /**
     * A null zone, or one whose ID is already empty, returns quietly. A zone with registered
     * snapshot listeners throws before any native call. The native close comes before
     * `releaseNSResources`.
     */
    public void closeCloudDBZone(CloudDBZone cloudDBZone) throws AGConnectCloudDBException {
        if (cloudDBZone == null) {
            Log.w(TAG, "closeCloudDBZone: the zone to be closed is null.");
            return;
        }
        String naturalStoreName = cloudDBZone.getID();
        if (Checks.isEmpty(naturalStoreName)) {
            Log.w(TAG, "closeCloudDBZone: zone may have been closed.");
            return;
        }
        if (cloudDBZone.hasSnapshot()) {
            throw new IllegalStateException("There is registered subscriber, please remove it first.");
        }
        nativeCloseNaturalStore(naturalStoreName);
        cloudDBZone.releaseNSResources();
    }

    /**
     * Checks the list, the object-type version (must be above 0) and the format version before
     * building any schema. A null class throws part-way through the loop, and the flag stays
     * unset. An empty list passes an empty array to native and still sets the flag.
     */
    public void createObjectType(ObjectTypeInfo info) throws AGConnectCloudDBException {
        Checks.checkNotNull(info, "The object type info must not be null.");
        List<Class<?>> list = info.getObjectTypes();
        if (list == null) {
            throw new IllegalArgumentException("The object type list must not be null.");
        }
        long objectTypeVersion = info.getObjectTypeVersion();
        if (objectTypeVersion <= 0) {
            throw new IllegalArgumentException("The version of object type should be greater than 0.");
        }
        int version = info.getFormatVersion();
        if (version != CURRENT_FORMAT_VERSION) {
            throw new IllegalArgumentException(String.format(Locale.ENGLISH, "The format version of input object types is %d, but current supported version is %d.", version, CURRENT_FORMAT_VERSION));
        } else {
            int ListSize = list.size();
            // Schema pointers keep the same index order as the classes in the list.
            long[] arr = new long[ListSize];
            for (int index = 0;index < ListSize;index++) {
                Class<?> clazz = list.get(index);
                if (clazz == null) {
                    throw new IllegalArgumentException("The class of table to be created is null.");
                }
                CloudDBZoneObjectSchema schema = CloudDBZoneObjectSchema.build(clazz);
                arr[index] = schema.getSchemaPtr();
            }
            nativeCreateObjectType(arr, objectTypeVersion);
            isCreateObjectTypeSuccess = true;
        }
    }

    /**
     * An empty or null name is only logged here, whereas enable/disable network throw.
     */
    public void deleteCloudDBZone(String zoneName) throws AGConnectCloudDBException {
        if (Checks.isEmpty(zoneName)) {
            Log.w(TAG, "deleteCloudDBZone: invalid zone name.");
            return;
        }
        // Same path rule as `innerOpenCloudDBZone`.
        nativeDeleteNaturalStore(zoneName, Normalizer.normalize(sDatabasePath + getRegionPath(routePolicy) + File.separator + zoneName, Normalizer.Form.NFKC));
    }

    public void disableNetwork(String zoneName) {
        if (Checks.isEmpty(zoneName)) {
            Log.e(TAG, "disableNetwork: the CloudDBZone name is null or empty!");
            throw new IllegalArgumentException("Input CloudDBZone name is invalid.");
        }
        nativeDisableNetwork(zoneName);
        Log.i(TAG, "disableNetwork: disable network success!");
    }

    public void enableNetwork(String zoneName) {
        if (Checks.isEmpty(zoneName)) {
            Log.e(TAG, "enableNetwork: the CloudDBZone name is null or empty.");
            throw new IllegalArgumentException("Input CloudDBZone name is invalid.");
        }
        nativeEnableNetwork(zoneName);
        Log.i(TAG, "enableNetwork: enable network success!");
    }

    /**
     * The native call fills the list passed in; the list is returned empty if nothing is added.
     */
    public List<CloudDBZoneConfig> getCloudDBZoneConfigs() throws AGConnectCloudDBException {
        List<CloudDBZoneConfig> configs = new ArrayList<>();
        nativeGetNaturalStoreConfigs(configs);
        return configs;
    }

    /**
     * this api is deprecated, please use API openCloudDBZone2
     */
    @Deprecated
    public CloudDBZone openCloudDBZone(CloudDBZoneConfig config, boolean allowCreate) throws AGConnectCloudDBException {
        return innerOpenCloudDBZone(config, allowCreate, false);
    }

    /**
     * Same checks and open as `openCloudDBZone`, but on a background thread with `async` set to
     * true. Exceptions fail the returned Task instead of being thrown to the caller.
     */
    public Task<CloudDBZone> openCloudDBZone2(final CloudDBZoneConfig config, final boolean allowCreate) {
        return Tasks.callInBackground(new Callable<CloudDBZone>() {
            @Override
            public CloudDBZone call() throws Exception {
                return innerOpenCloudDBZone(config, allowCreate, true);
            }
        });
    }

    /**
     * this api is deprecated, please use API setUserKey(userKey, userReKey, false)
     */
    @Deprecated
    public Task<Boolean> setUserKey(final String userKey, String userReKey) {
        return this.setUserKey(userKey, userReKey, false);
    }

    /**
     * The Task yields TRUE once the native update returns; a native exception fails the Task.
     */
    public Task<Boolean> updateDataEncryptionKey() {
        return Tasks.callInBackground(new Callable<Boolean>() {
            @Override
            public Boolean call() throws Exception {
                nativeUpdateDataEncryptionKey();
                return Boolean.TRUE;
            }
        });
    }

    /**
     * Returns the cached instance for the route policy of the given AGConnectInstance, creating it on first use.
     */
    public static AGConnectCloudDB getInstance(AGConnectInstance agcInstance, AGConnectAuth auth) {
        // Checks run in this order: `initialize` first, then the argument, then the default
        // instance, which must have a known route policy even when another policy is requested.
        if (sDatabasePath == null || sDatabasePath.isEmpty()) {
            throw new IllegalStateException("Should call initialize first.");
        }
        if (agcInstance == null) {
            throw new IllegalArgumentException("AGConnectInstance should not be null.");
        }
        AGConnectInstance defaultInstance = AGConnectInstance.getInstance();
        String defaultRouteName;
        if (defaultInstance != null && defaultInstance.getOptions() != null
                && defaultInstance.getOptions().getRoutePolicy() != AGCRoutePolicy.UNKNOWN) {
            defaultRouteName = defaultInstance.getOptions().getRoutePolicy().getRouteName();
        } else {
            throw new IllegalStateException("Failed to get default region info.");
        }
        // Doing the lookup and the insert under the lock means `nativeGetInstance` runs at most
        // once per policy, even with concurrent callers.
        synchronized (LOCK) {
            AGCRoutePolicy policy = agcInstance.getOptions().getRoutePolicy();
            AGConnectCloudDB cachedDB = CLOUDDB_MAP.get(policy);
            if (null != cachedDB) {
                return cachedDB;
            }
            // Sets up the native side with the certificate service, a version string, the database
            // directory with a trailing separator, and the requested and default route names.
            AGConnectCloudDB.nativeGetInstance(new CertificateService(agcInstance, auth),
                    "1.5.2.300", Normalizer.normalize(sDatabasePath + File.separator, Normalizer.Form.NFKC),
                    policy.getRouteName(), defaultRouteName);
            // The region name passed to opened zones is the policy's route name.
            AGConnectCloudDB instance = new AGConnectCloudDB(policy, policy.getRouteName());
            CLOUDDB_MAP.put(policy, instance);
            return instance;
        }
    }

    /**
     * A null user key is rejected at once, on the calling thread. A null re-key becomes an empty
     * string before the background task starts.
     */
    public Task<Boolean> setUserKey(final String userKey, String userReKey, final boolean needStrongCheck) {
        Checks.checkNotNull(userKey, "User key must not be null.");
        final String reKey;
        if (userReKey == null) {
            reKey = "";
        } else {
            reKey = userReKey;
        }
        return Tasks.callInBackground(new Callable<Boolean>() {
            @Override
            public Boolean call() throws Exception {
                nativeSetUserKey(userKey, reKey, needStrongCheck);
                return Boolean.TRUE;
            }
        });
    }

    private native void nativeAddDataEncryptionKeyListener(OnDataEncryptionKeyChangeListener listener);

    private native void nativeAddEventListener(AGConnectCloudDB.EventListener listener);

    private native void nativeCloseNaturalStore(String zoneName) throws AGConnectCloudDBException;

    private native void nativeCreateObjectType(long[] schemas, long version) throws AGConnectCloudDBException;

    private native void nativeDeleteNaturalStore(String zoneName, String path) throws AGConnectCloudDBException;

    private native void nativeDisableNetwork(String naturalStoreName);

    private native void nativeEnableNetwork(String naturalStoreName);

    private static native void nativeGetInstance(CertificateService certificateService,
            String version, String databasePath, String routeName, String defaultRegion);

    private native void nativeGetNaturalStoreConfigs(List<CloudDBZoneConfig> configs) throws AGConnectCloudDBException;

    private native void nativeOpenNaturalStore(boolean allowCreate, long port, CloudDBZone cloudDBZone, String path, boolean async) throws AGConnectCloudDBException;

    private native void nativeSetUserKey(String userKey, String userRekey, boolean needStrongCheck) throws AGConnectCloudDBException;

    private native void nativeUpdateDataEncryptionKey() throws AGConnectCloudDBException;

    /**
     * Listener handed straight to the native layer when registered.
     */
    public interface OnDataEncryptionKeyChangeListener {
        boolean needFetchDataEncryptionKey();
    }

    public interface EventListener {
        void onEvent(AGConnectCloudDB.EventType eventType);
    }

    /**
     * Event types delivered to `EventListener`; only a user-key change is defined.
     */
    public enum EventType {
        USER_KEY_CHANGED
    }
}
