/*
 * Holds the settings for one CloudDBZone (name, sync and access property, persistence, local
 * capacity and encryption keys) and checks them in Java before native code reads them. The public
 * constructor validates the name and sets defaults: persistence on, no encryption, empty keys, 100
 * MB capacity. generateCloudDBZoneConfig hands this object to native code and stores the returned
 * handle. destroy releases that handle and resets it to zero, so repeated destroy calls do
 * nothing.
 */
package com.huawei.agconnect.cloud.database;

import android.util.Log;

import java.util.regex.Pattern;

public class CloudDBZoneConfig {
    private static final String EMPTY_STRING = "";

    /**
     * Maximum length, in characters, for both the key and the rekey in setEncryptedKey.
     */
    private static final int KEY_MAX_LENGTH = 128;

    /**
     * Also enforced by NATURAL_STORE_NAME, which allows one letter plus at most 19 more
     * characters.
     */
    private static final int CLOUDDBZONE_NAME_MAX_LENGTH = 20;

    /**
     * Sentinel accepted by setCapacity as "no limit".
     */
    private static final long CLOUDDBZONE_SIZE_UNLIMITED = -1;

    /**
     * 1024 * 1024 = 1,048,576 bytes, the smallest finite capacity setCapacity keeps.
     */
    private static final long CLOUDDBZONE_SIZE_MIN = 1024 * 1024L;

    /**
     * 100 * 1024 * 1024 = 104,857,600 bytes, used at construction and for rejected capacities.
     */
    private static final long CLOUDDBZONE_SIZE_DEFAULT = 100 * 1024 * 1024L;

    /**
     * Handle value meaning no native config currently exists.
     */
    private static final long INVALID_ADDRESS = 0L;

    private static final String TAG = "CloudDBZoneConfig";

    /**
     * A letter followed by up to 19 letters or digits. "Zone1" matches, while "1Zone" and
     * "my_zone" do not.
     */
    private static final Pattern NATURAL_STORE_NAME = Pattern.compile("^[a-zA-Z][a-zA-Z0-9]{0,19}$");

    private String cloudDBZoneName;
    private CloudDBZoneSyncProperty syncProperty;
    private CloudDBZoneAccessProperty accessProperty;

    private boolean isEncrypted;
    private boolean isPersistenceEnabled;
    private String dbEncryptedKey;
    private String dbEncryptedReKey;
    private long nativeHandle = INVALID_ADDRESS;
    private long nsCapacity;

    /**
     * CloudDBZoneConfig constructor.
     *
     * @param zoneName Indicates the name of the CloudDBZone.
     * @param property CloudDBZoneSyncProperty of the CloudDBZone.
     * @param accessProperty Indicates the access property of the CloudDBZone.
     */
    public CloudDBZoneConfig(String zoneName, CloudDBZoneSyncProperty property, CloudDBZoneAccessProperty accessProperty) {
        e.a(zoneName, "The name of CloudDBZone must not be null.");
        e.a(property, "CloudDBZoneSyncProperty must not be null.");
        e.a(accessProperty, "CloudDBZoneAccessProperty must not be null.");
        // Throws IllegalArgumentException before any field is assigned, so an invalid name never
        // yields a partly built config. A 21-character name fails the length check.
        checkInput(zoneName);
        this.cloudDBZoneName = zoneName;
        this.syncProperty = property;
        this.accessProperty = accessProperty;
        this.isPersistenceEnabled = true;
        this.dbEncryptedKey = EMPTY_STRING;
        this.dbEncryptedReKey = EMPTY_STRING;
        this.isEncrypted = false;
        this.nsCapacity = CLOUDDBZONE_SIZE_DEFAULT;
    }

    private void checkInput(String cDBZoneName) {
        if (e.a(cDBZoneName) || cDBZoneName.length() > CLOUDDBZONE_NAME_MAX_LENGTH || !isCloudDBZoneNameValid(cDBZoneName)) {
            throw new IllegalArgumentException("CloudDBZone name is invalid.");
        }
    }

    private boolean isCloudDBZoneNameValid(String cDBZoneName) {
        return NATURAL_STORE_NAME.matcher(cDBZoneName).matches();
    }

    /**
     * Releases the native config handle.
     */
    void destroy() {
        // Calls native code only for a live handle, then always resets the field.
        if (nativeHandle != INVALID_ADDRESS) {
            nativeDestroy(nativeHandle);
        }
        nativeHandle = INVALID_ADDRESS;
    }

    /**
     * Native code receives this object and reads its current settings, so every setter must run
     * before this call.
     */
    long generateCloudDBZoneConfig() {
        nativeHandle = nativeCreateNSConfig(this);
        return nativeHandle;
    }

    public CloudDBZoneAccessProperty getAccessProperty() {
        return this.accessProperty;
    }

    /**
     * Integer code passed to native code, 1 for the only access property.
     */
    int getAccessPropertyValue() {
        return this.accessProperty.getValue();
    }

    public long getCapacity() {
        return nsCapacity;
    }

    public String getCloudDBZoneName() {
        return this.cloudDBZoneName;
    }

    public boolean getPersistenceEnabled() {
        return this.isPersistenceEnabled;
    }

    public CloudDBZoneSyncProperty getSyncProperty() {
        return this.syncProperty;
    }

    int getSyncPropertyValue() {
        return this.syncProperty.getValue();
    }

    public boolean isEncrypted() {
        return this.isEncrypted;
    }

    /**
     * Sets the maximum size of local data stored in a CloudDBZone, in bytes.
     * <p>A value below 1 MB other than -1 (unlimited) is replaced by the default value of 100 MB.</p>
     *
     * @param capacity Maximum capacity.
     * @throws IllegalArgumentException if persistence is disabled.
     */
    public void setCapacity(long capacity) {
        // Persistence must be enabled before this call. Disabling it afterwards does not reset a
        // capacity already set.
        if (!isPersistenceEnabled) {
            throw new IllegalArgumentException("Not support setCapacity with persistence disabled.");
        }
        // Example: 524,288 bytes (512 KB) is below 1,048,576 and not -1, so capacity becomes
        // 104,857,600. -5 also falls back to the default, while -1 is kept.
        if (capacity < CLOUDDBZONE_SIZE_MIN && capacity != CLOUDDBZONE_SIZE_UNLIMITED) {
            Log.w(TAG, "setCapacity: Capacity out of range.");
            this.nsCapacity = CLOUDDBZONE_SIZE_DEFAULT;
        } else {
            this.nsCapacity = capacity;
        }
    }

    /**
     * If e.a(key) holds, a rekey that fails that same test throws; otherwise encryption is turned
     * off and earlier key strings stay stored. With a key present, a null reKey becomes empty, and
     * either string longer than 128 characters (129, for example) throws before any field changes.
     */
    public void setEncryptedKey(String key, String reKey) {
        if (e.a(key)) {
            if (!e.a(reKey)) {
                throw new IllegalArgumentException("Invalid parameters: key is null, but rekey is not null.");
            }
            this.isEncrypted = false;
        } else {
            if (reKey == null) {
                reKey = EMPTY_STRING;
            }
            if (key.length() > KEY_MAX_LENGTH || reKey.length() > KEY_MAX_LENGTH) {
                throw new IllegalArgumentException("Invalid parameters: length of key or rekey exceeds range of 128.");
            }
            this.dbEncryptedKey = key;
            this.dbEncryptedReKey = reKey;
            this.isEncrypted = true;
        }
    }

    /**
     * Does not touch nsCapacity, so any capacity already set survives disabling persistence.
     */
    public void setPersistenceEnabled(boolean isPersistenceEnabled) {
        this.isPersistenceEnabled = isPersistenceEnabled;
    }

    /**
     * CloudDBZoneSyncProperty of the CloudDBZone.
     *
     */
    public enum CloudDBZoneSyncProperty {
        /**
         * Data to be stored is pure local data.
         */
        CLOUDDBZONE_LOCAL_ONLY(1),

        /**
         * Data in a CloudDBZone is associated with cloud data.
         */
        CLOUDDBZONE_CLOUD_CACHE(2);

        private final int value;

        CloudDBZoneSyncProperty(int value) {
            this.value = value;
        }

        int getValue() {
            return this.value;
        }

        /**
         * Maps native integer codes back to constants. An unknown code such as 3 gives null rather
         * than throwing.
         */
        static CloudDBZoneSyncProperty valueOf(int value) {
            switch (value) {
                case 1:
                    return CLOUDDBZONE_LOCAL_ONLY;
                case 2:
                    return CLOUDDBZONE_CLOUD_CACHE;
                default:
                    return null;
            }
        }
    }

    /**
     * CloudDBZoneAccessProperty means access of the CloudDBZone.
     *
     */
    public enum CloudDBZoneAccessProperty {
        /**
         * Data in the CloudDBZone is publicly accessible.
         */
        CLOUDDBZONE_PUBLIC(1);

        private final int value;

        CloudDBZoneAccessProperty(int value) {
            this.value = value;
        }

        int getValue() {
            return this.value;
        }

        /**
         * Only code 1 is known. Every other value returns null.
         */
        static CloudDBZoneAccessProperty valueOf(int value) {
            if (value == 1) {
                return CloudDBZoneAccessProperty.CLOUDDBZONE_PUBLIC;
            }
            return null;
        }

    }

    /**
     * Skips name validation and defaults, so persistence and isEncrypted stay false, the keys stay
     * null and capacity stays 0. The property codes may resolve to null.
     */
    private CloudDBZoneConfig(String zoneName, int property, int accessProperty) {
        this.cloudDBZoneName = zoneName;
        this.syncProperty = CloudDBZoneSyncProperty.valueOf(property);
        this.accessProperty = CloudDBZoneAccessProperty.valueOf(accessProperty);
    }

    /**
     * Returns the native config handle kept in nativeHandle for later destruction.
     */
    private native long nativeCreateNSConfig(CloudDBZoneConfig cloudDBZoneConfig);

    private native void nativeDestroy(long handleRef);
}
