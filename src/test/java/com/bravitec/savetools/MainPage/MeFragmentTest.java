/*
 * Checks the Me page's membership display and account deletion for a user signed in through
 * LoginActivityTest.startSignedIn. Tests edit the server's user record directly and then call
 * restart, which starts a new app process so the page reflects the changed record.
 */
package com.bravitec.savetools.MainPage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.bravitec.savetools.AppTestRunner;
import com.bravitec.savetools.Host;
import com.bravitec.savetools.Login.LoginActivityTest;
import com.bravitec.savetools.Login.LoginManager;
import com.bravitec.savetools.server.AppServer;
import com.bravitec.savetools.utils.SPTools;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.concurrent.TimeUnit;

@RunWith(AppTestRunner.class)
public class MeFragmentTest {
    private static final String PHONE = "13900139000";
    private final Context app = RuntimeEnvironment.getApplication();

    /** A new process of the app, which fetches the user's info again at start. */
    private Host restart() {
        AppTestRunner.startProcess();
        Host host = new Host();
        host.launch(MainActivity.class);
        // Waits until the locally stored info carries the server's count, so the page reads the
        // fresh record and not what the previous process saved.
        assertTrue(host.waitFor(() -> SPTools.getLocalUserInfo(app) != null
                && AppTestRunner.server().findUser(PHONE).count == SPTools.getLocalUserInfo(app).getCount(), 10000));
        host.tap("我的");
        return host;
    }

    @Test
    public void showsUsesThenValidVipThenExpiredVip() {
        Host host = LoginActivityTest.startSignedIn(PHONE);
        host.tap("我的");
        assertEquals("剩余次数：3次", host.text("me_vip_count"));
        assertEquals("非会员", host.text("me_vip_title"));
        // A new account's 3 uses are stored locally as well.
        assertEquals(3, SPTools.getLocalUserInfo(app).getCount());

        AppServer.User user = AppTestRunner.server().findUser(PHONE);
        // Making the user a member until 30 days from now shows the end date and unlimited uses.
        user.isVip = 1;
        user.endTime = new Date(System.currentTimeMillis() + TimeUnit.DAYS.toMillis(30));
        host = restart();
        assertEquals("有效期至" + new SimpleDateFormat("yyyy年MM月dd日").format(user.endTime), host.text("me_vip_time"));
        assertEquals("vip会员不限次数", host.text("me_vip_count"));

        // An end 3 days and 1 hour ago, 73 hours, shows 已过期3天 in whole days, and the count of 3 is
        // shown again.
        user.endTime = new Date(System.currentTimeMillis() - TimeUnit.HOURS.toMillis(3 * 24 + 1));
        host = restart();
        assertEquals("已过期3天", host.text("me_vip_time"));
        assertEquals("剩余次数：3次", host.text("me_vip_count"));
    }

    @Test
    public void deleteAccountResetsTheServerRecordAndSignsOut() {
        Host host = LoginActivityTest.startSignedIn(PHONE);
        host.tap("我的");
        AppServer.User user = AppTestRunner.server().findUser(PHONE);

        // Kept so the base URL can be restored after the failure case.
        String serverUrl = System.getProperty("savetools.baseUrl");
        // Pointing requests at port 1 on the loopback makes the deletion request fail, so the user
        // stays signed in and the server count stays 3.
        System.setProperty("savetools.baseUrl", "http://127.0.0.1:1");
        host.tap("注销账号");
        host.tap("确定");
        assertTrue(host.waitFor(() -> "注销失败，请检查网络稍候重试！".equals(ShadowToast.getTextOfLatestToast()), 10000));
        assertTrue(LoginManager.isLogin());
        assertEquals(3, user.count);

        System.setProperty("savetools.baseUrl", serverUrl);
        host.tap("注销账号");
        host.tap("确定");
        // Deletion completes asynchronously, and success signs the user out.
        assertTrue(host.waitFor(() -> !LoginManager.isLogin(), 10000));
        assertEquals("注销账号成功！", ShadowToast.getTextOfLatestToast());
        // The server record held from before is reset: count and isVip become 0 and endTime is
        // set.
        assertEquals(0, user.count);
        assertEquals(0, user.isVip);
        assertNotNull(user.endTime);
        assertEquals(null, SPTools.getLoginAccount(app));
        assertEquals("点击登录", host.text("me_account"));
    }

    @Test
    public void deleteAccountLongAfterLoginOffersLogoutInstead() {
        Host host = LoginActivityTest.startSignedIn(PHONE);
        host.tap("我的");
        // Backdating keyLoginTime in the cacheData preferences by 300000 ms, five minutes, makes
        // deletion ask for a fresh login instead; commit writes it before the tap.
        app.getSharedPreferences("cacheData", Context.MODE_PRIVATE).edit()
                .putLong("keyLoginTime", System.currentTimeMillis() - 300000).commit();
        host.tap("注销账号");
        assertNotNull(host.view("请重新登录后再注销账号"));
        // Taking the offered logout signs out without touching the server count.
        host.tap("退出登录");
        assertFalse(LoginManager.isLogin());
        assertEquals(3, AppTestRunner.server().findUser(PHONE).count);
    }
}
