/*
 * Drives the login screen through a Host that taps views by text or id and types into fields, then
 * checks toasts, the AGConnectAuth log tag, the stored login fields and the user records from
 * AppTestRunner.server(). The static signIn and startSignedIn helpers are reused by the other test
 * classes to begin from a signed-in home page. startSignedOut reaches LoginActivity the way a
 * signed-out user does. Each helper saves the user agreement before launching MainActivity, so the
 * first-launch agreement dialog does not appear.
 */
package com.bravitec.savetools.Login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.widget.Button;
import android.widget.TextView;

import com.bravitec.savetools.AppTestRunner;
import com.bravitec.savetools.Host;
import com.bravitec.savetools.MainPage.MainActivity;
import com.bravitec.savetools.Me.STWebActivity;
import com.bravitec.savetools.R;
import com.bravitec.savetools.database.DataService;
import com.bravitec.savetools.utils.SPTools;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

@RunWith(AppTestRunner.class)
public class LoginActivityTest {
    private static final String PHONE = "13800138000";
    private final Context app = RuntimeEnvironment.getApplication();

    /** Signs in from the Me page of a started app, as a user does, and waits for the user's info. */
    public static void signIn(Host host, String phone) {
        // Steps run in the order a user needs: the verify code is read with Host.lastVerifyCode()
        // only after get_code is tapped, and login_check ticks the agreement that login_btn
        // checks.
        host.tap("我的");
        host.tap("点击登录");
        host.type("account_input", phone);
        host.tap("get_code");
        host.tap("login_check");
        host.type("code_input", Host.lastVerifyCode());
        host.tap("login_btn");
        // Sign-in counts as done once DataService holds user info, which arrives after the login
        // itself, so it is waited for up to 10000 ms.
        assertTrue(host.waitFor(() -> DataService.getInstance().getUserInfo() != null, 10000));
    }

    /** A started app, signed in with the given phone, on its home page. */
    public static Host startSignedIn(String phone) {
        SPTools.saveUserAgree(RuntimeEnvironment.getApplication());
        Host host = new Host();
        host.launch(MainActivity.class);
        signIn(host, phone);
        // Returns to the home tab, because signIn leaves the app on the Me page.
        host.tap("主页");
        return host;
    }

    /** A started app, signed out, whose home page's get button, given a link, opens the login screen. */
    private Host startSignedOut() {
        SPTools.saveUserAgree(app);
        Host host = new Host();
        host.launch(MainActivity.class);
        // A signed-out user who asks to save a link is sent to LoginActivity, which is how this
        // helper reaches that screen.
        host.type("editV", "https://v.example/a1");
        host.tap("一键保存");
        assertTrue(host.top() instanceof LoginActivity);
        return host;
    }

    @Test
    public void getCodeChecksThePhoneAndCountsDown() {
        Host host = startSignedOut();
        // Kept so the same button can be watched through its countdown.
        Button getCode = host.top().findViewById(R.id.get_code);

        // Nine digits, one short of a phone number, are rejected locally: the empty AGConnectAuth
        // log shows no code request was sent, and the button stays enabled.
        host.type("account_input", "138001380");
        host.tap("get_code");
        assertEquals("请输入有效的手机号码", ShadowToast.getTextOfLatestToast());
        assertTrue(ShadowLog.getLogsForTag("AGConnectAuth").isEmpty());
        assertTrue(getCode.isEnabled());

        host.type("account_input", PHONE);
        host.tap("get_code");
        // After settling 1.2 s the label shows the seconds left, 50s to 59s by the regex, and the
        // button is disabled.
        host.settle(1200);
        assertEquals("验证码已发送", ShadowToast.getTextOfLatestToast());
        assertEquals(1, ShadowLog.getLogsForTag("AGConnectAuth").size());
        assertFalse(getCode.isEnabled());
        assertTrue(getCode.getText().toString().matches("5\\ds"));
        // A tap during the countdown sends no second request, so the log count stays 1.
        host.tap("get_code");
        assertEquals(1, ShadowLog.getLogsForTag("AGConnectAuth").size());

        // Waits past the whole countdown, up to 62000 ms, for the label to reset.
        assertTrue(host.waitFor(getCode::isEnabled, 62000));
        assertEquals("获取验证码", getCode.getText().toString());
    }

    @Test
    public void signInChecksCodeAndAgreementThenStoresTheLogin() {
        Host host = startSignedOut();
        Activity login = host.top();
        host.type("account_input", PHONE);
        host.tap("get_code");
        // Captured now so later steps can type both a wrong code and the right one.
        String code = Host.lastVerifyCode();

        // Three digits fail the length check before the agreement or the server is consulted.
        host.type("code_input", "123");
        host.tap("login_btn");
        assertEquals("请输入有效的验证码", ShadowToast.getTextOfLatestToast());

        host.type("code_input", code);
        host.tap("login_btn");
        assertEquals("请阅读并同意协议内容", ShadowToast.getTextOfLatestToast());
        assertFalse(LoginManager.isLogin());

        host.tap("login_check");
        // Picks a six-digit code that always differs from the real one, so the server rejects it.
        host.type("code_input", code.equals("000000") ? "111111" : "000000");
        host.tap("login_btn");
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("验证码登录失败： "));
        assertFalse(LoginManager.isLogin());
        // A failed login leaves the screen open for another try.
        assertFalse(login.isFinishing());

        host.type("code_input", code);
        host.tap("login_btn");
        assertTrue(LoginManager.isLogin());
        assertTrue(login.isFinishing());
        assertEquals(PHONE, SPTools.getLoginAccount(app));
        assertEquals("1", SPTools.getLoginMethod(app));
        assertFalse(SPTools.loginOutOfTime(app));
        // The server learns of the user asynchronously, hence the wait.
        assertTrue(host.waitFor(() -> AppTestRunner.server().findUser(PHONE) != null, 10000));
        assertTrue(host.top() instanceof MainActivity);
    }

    @Test
    public void agreementLinksOpenTheirPagesAndHuaweiIdSignsIn() {
        Host host = startSignedOut();
        host.tapLink("用户协议");
        assertTrue(host.top() instanceof STWebActivity);
        assertEquals("用户协议", ((TextView) host.top().findViewById(R.id.web_title)).getText().toString());
        host.back();
        host.tapLink("隐私政策");
        assertEquals("隐私政策", ((TextView) host.top().findViewById(R.id.web_title)).getText().toString());
        assertTrue(shadowOf((android.webkit.WebView) host.top().findViewById(R.id.st_web)).getLastLoadedUrl().endsWith("privacy.html"));
        host.back();

        // The Huawei button is gated by the same agreement checkbox as the code login.
        host.tap("huawei_login_btn");
        assertEquals("请阅读并同意协议内容", ShadowToast.getTextOfLatestToast());
        assertTrue(host.top() instanceof LoginActivity);
        host.tap("login_check");
        host.tap("huawei_login_btn");
        assertEquals("华为账号登录成功", ShadowToast.getTextOfLatestToast());
        assertTrue(LoginManager.isLogin());
        // Login method "2" marks the Huawei path, against "1" for the phone code.
        assertEquals("2", SPTools.getLoginMethod(app));
        String account = LoginManager.getInstance().getAccount();
        assertTrue(host.waitFor(() -> DataService.getInstance().getUserInfo() != null, 10000));
        assertEquals(account, AppTestRunner.server().findUser(account).hwAccount);
        // A new account starts with 3 uses, which the Me page shows as 剩余次数：3次.
        assertEquals(3, AppTestRunner.server().findUser(account).count);
        host.tap("我的");
        assertEquals(account, host.text("me_account"));
        assertEquals("剩余次数：3次", host.text("me_vip_count"));
    }

    @Test
    public void loginSurvivesRestartAndLogoutSignsOut() {
        startSignedIn(PHONE);

        // startProcess begins a fresh app process, so the login seen afterwards has to come from
        // what was stored.
        AppTestRunner.startProcess();
        Host restarted = new Host();
        restarted.launch(MainActivity.class);
        assertTrue(LoginManager.isLogin());
        assertEquals(PHONE, LoginManager.getInstance().getAccount());
        restarted.tap("我的");
        assertEquals(PHONE, restarted.text("me_account"));

        // Logout asks for confirmation; after 确定 the stored account is null and the Me page shows
        // the sign-in prompt again.
        restarted.tap("退出登录");
        restarted.tap("确定");
        assertFalse(LoginManager.isLogin());
        assertNull(SPTools.getLoginAccount(app));
        assertEquals("退出登录成功！", ShadowToast.getTextOfLatestToast());
        assertEquals("点击登录", restarted.text("me_account"));
    }
}
