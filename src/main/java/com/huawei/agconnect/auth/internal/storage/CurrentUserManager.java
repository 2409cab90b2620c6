/*
 * Keeps the signed-in user for one AGConnectInstance, stored per instance under "CurrentUser_"
 * plus the instance's options identifier. Construction loads that entry. For the default instance
 * with nothing stored, it moves an entry under the plain "CurrentUser" key to the suffixed key.
 * setCurrentUser and updateUser keep the field and the stored entry in step, and updateUser also
 * announces the token change.
 */
package com.huawei.agconnect.auth.internal.storage;

import com.huawei.agconnect.AGConnectInstance;
import com.huawei.agconnect.auth.internal.user.AGConnectDefaultUser;
import com.huawei.agconnect.common.api.AgcCrypto;
import com.huawei.agconnect.core.service.auth.TokenSnapshot;
import com.huawei.agconnect.datastore.annotation.SharedPreference;
import com.huawei.agconnect.datastore.core.SharedPrefUtil;

public class CurrentUserManager {
    private final AGConnectInstance instance;
    private final String identifier;
    /**
     * Package-visible because UserStorage.saveUser reads it directly when writing the stored
     * entry.
     */
    @SharedPreference(crypto = AgcCrypto.class, fileName = "com.huawei.agconnect.auth", isDynamic = true, key = "CurrentUser")
    AGConnectDefaultUser currentUser;

    public CurrentUserManager(AGConnectInstance agConnectInstance) {
        this.instance = agConnectInstance;
        this.identifier = agConnectInstance.getOptions().getIdentifier();
        AGConnectDefaultUser user = (AGConnectDefaultUser) SharedPrefUtil.getInstance().get("com.huawei.agconnect.auth", "CurrentUser_" + this.identifier, AGConnectDefaultUser.class, null, AgcCrypto.class);
        this.currentUser = user;
        if (user != null) {
            user.setInstance(this.instance);
        }
        if (agConnectInstance == AGConnectInstance.getInstance("DEFAULT_INSTANCE") && this.currentUser == null) {
            AGConnectDefaultUser legacyUser = (AGConnectDefaultUser) SharedPrefUtil.getInstance().get("com.huawei.agconnect.auth", "CurrentUser", AGConnectDefaultUser.class, null, AgcCrypto.class);
            if (legacyUser != null) {
                setCurrentUser(legacyUser);
                // Removed only after setCurrentUser has stored the user under the suffixed key.
                SharedPrefUtil.getInstance().remove("com.huawei.agconnect.auth", "CurrentUser");
            }
        }
    }

    public AGConnectDefaultUser getCurrentUser() {
        return this.currentUser;
    }

    public void setCurrentUser(AGConnectDefaultUser user) {
        // Assigned before saving because UserStorage.saveUser writes this field, not the argument.
        // A null user deletes the stored entry instead.
        this.currentUser = user;
        if (user == null) {
            UserStorage.getInstance().removeUser(this.identifier);
        } else {
            UserStorage.getInstance().saveUser(this, this.identifier);
            user.setInstance(this.instance);
        }
    }

    public void updateUser(AGConnectDefaultUser user, TokenSnapshot.State state) {
        setCurrentUser(user);
        // A null user is announced with a null token.
        String token = user != null ? user.getAccessToken() : null;
        TokenChangeNotifier.getInstance().notifyTokenChanged(state, token);
    }
}
