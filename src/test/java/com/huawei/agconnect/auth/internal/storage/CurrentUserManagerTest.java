/*
 * Checks that CurrentUserManager moves a user stored under the bare "CurrentUser" key to a key
 * suffixed with the default instance's identifier, and that setting null deletes the stored entry.
 * The test reads and writes the auth preference file directly through SharedPrefUtil with
 * AgcCrypto, so it checks what the manager stored and not just what it holds in memory.
 */
package com.huawei.agconnect.auth.internal.storage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.bravitec.savetools.AppTestRunner;
import com.huawei.agconnect.AGConnectInstance;
import com.huawei.agconnect.auth.internal.user.AGConnectDefaultUser;
import com.huawei.agconnect.common.api.AgcCrypto;
import com.huawei.agconnect.datastore.core.SharedPrefUtil;

import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith(AppTestRunner.class)
public class CurrentUserManagerTest {
    private static final String FILE = "com.huawei.agconnect.auth";

    private static AGConnectDefaultUser stored(String key) {
        return SharedPrefUtil.getInstance().get(FILE, key, AGConnectDefaultUser.class, null, AgcCrypto.class);
    }

    @Test
    public void aUserUnderTheOldKeyMovesToTheInstanceKeyAndNullDeletesIt() {
        SharedPrefUtil.getInstance().put(FILE, "CurrentUser", AGConnectDefaultUser.class,
                new AGConnectDefaultUser("uid-1", "13800138000", "token"), AgcCrypto.class);
        AGConnectInstance instance = AGConnectInstance.getInstance();
        // With the stub options, the identifier is the instance name, so the key is
        // CurrentUser_DEFAULT_INSTANCE.
        String key = "CurrentUser_" + instance.getOptions().getIdentifier();

        CurrentUserManager manager = new CurrentUserManager(instance);
        assertEquals("uid-1", manager.getCurrentUser().getUid());
        assertNull(stored("CurrentUser"));
        assertEquals("uid-1", stored(key).getUid());

        manager.setCurrentUser(null);
        assertNull(stored(key));
        // A fresh manager also finds no user, so the deletion reached storage.
        assertNull(new CurrentUserManager(instance).getCurrentUser());
    }
}
