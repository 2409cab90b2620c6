/*
 * Lazily created single instance that writes and removes the current-user entry in the
 * "com.huawei.agconnect.auth" preference file, keyed "CurrentUser_" plus an identifier.
 */
package com.huawei.agconnect.auth.internal.storage;

import com.huawei.agconnect.auth.internal.user.AGConnectDefaultUser;
import com.huawei.agconnect.common.api.AgcCrypto;
import com.huawei.agconnect.datastore.core.SharedPrefUtil;

public class UserStorage {
    private static UserStorage instance;
    private SharedPrefUtil sharedPref = SharedPrefUtil.getInstance();

    private UserStorage() {
    }

    /**
     * Synchronized so concurrent first calls create only one instance.
     */
    public static synchronized UserStorage getInstance() {
        if (instance == null) {
            instance = new UserStorage();
        }
        return instance;
    }

    public void saveUser(CurrentUserManager currentUserManager, String identifier) {
        // A null manager or identifier makes the save a silent no-op.
        if (currentUserManager != null && identifier != null) {
            this.sharedPref.put("com.huawei.agconnect.auth", "CurrentUser_" + identifier, AGConnectDefaultUser.class, currentUserManager.currentUser, AgcCrypto.class);
        }
    }

    public void removeUser(String identifier) {
        this.sharedPref.remove("com.huawei.agconnect.auth", "CurrentUser_" + identifier);
    }
}
