/*
 * Checks how saving results spends a user's uses, for a user signed in before each test with 3
 * uses and held as the server record user. restart starts a new process and waits until the app's
 * info matches the server count, so changes made to user beforehand take effect.
 */
package com.bravitec.savetools.database;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.bravitec.savetools.AppTestRunner;
import com.bravitec.savetools.ChoosePage.ChooseActivity;
import com.bravitec.savetools.Host;
import com.bravitec.savetools.IAP.ProductActivity;
import com.bravitec.savetools.Login.LoginActivityTest;
import com.bravitec.savetools.MainPage.MainActivity;
import com.bravitec.savetools.MainPage.WebViewActivity;
import com.bravitec.savetools.WebPages;
import com.bravitec.savetools.server.AppServer;
import com.bravitec.savetools.utils.SPTools;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

import java.util.Date;
import java.util.concurrent.TimeUnit;

@RunWith(AppTestRunner.class)
public class UsesTest {
    private static final String PHONE = "13600136000";
    private final Context app = RuntimeEnvironment.getApplication();
    @Rule
    public final WebPages web = new WebPages();
    private Host host;
    private AppServer.User user;

    @Before
    public void signIn() {
        host = LoginActivityTest.startSignedIn(PHONE);
        // The server's own record, edited directly by tests and read to see what was charged.
        user = AppTestRunner.server().findUser(PHONE);
    }

    /** The user's info as the server has it now, fetched by a new process of the app. */
    private void restart() {
        AppTestRunner.startProcess();
        host = new Host();
        host.launch(MainActivity.class);
        // Waiting for an equal count, not just any info, rules out info saved by the earlier
        // process.
        assertTrue(host.waitFor(() -> DataService.getInstance().getUserInfo() != null
                && DataService.getInstance().getUserInfo().getCount() == user.count, 10000));
    }

    @Test
    public void eachResultCostsOneUseAndEveryLinkIsRecorded() {
        String page = web.url("/web/post.html");
        // The link sits among other words, so it must be extracted before loading.
        host.type("editV", "看看这个 " + page + " 复制打开");
        host.tap("一键保存");
        assertTrue(host.waitFor(() -> host.top() instanceof ChooseActivity, 20000));
        assertEquals(2, DataService.getInstance().getUserInfo().getCount());
        assertEquals(2, SPTools.getLocalUserInfo(app).getCount());
        // The server count follows the local one asynchronously.
        assertTrue(host.waitFor(() -> user.count == 2, 10000));

        // The first recorded visit carries the page, the account, and the app's channel and
        // version.
        AppServer.Visit visit = AppTestRunner.server().visits().get(0);
        assertEquals(page, visit.url);
        assertEquals(PHONE, visit.account);
        assertEquals("官网", visit.channel);
        assertEquals("v1.0.0(1)", visit.version);
    }

    @Test
    public void aValidVipCostsNothing() {
        user.isVip = 1;
        user.endTime = new Date(System.currentTimeMillis() + TimeUnit.DAYS.toMillis(30));
        restart();
        WebViewActivity.goWebViewActivity(host.top(), web.url("/web/post.html"), "none");
        // Settling with zero time runs the queued start of the page screen before 保存 is tapped.
        host.settle(0);
        host.tap("保存");
        assertTrue(host.waitFor(() -> host.top() instanceof ChooseActivity, 20000));
        host.settle(500);
        // A member still has 3 uses after a result, on the server and locally, checked after
        // settling 500 ms.
        assertEquals(3, user.count);
        assertEquals(3, DataService.getInstance().getUserInfo().getCount());
    }

    @Test
    public void withNoUsesLeftTheHomeAndWebPagesOfferMore() {
        // With 0 uses, restart loads the empty count, and the home page offers more uses instead
        // of loading.
        user.count = 0;
        restart();
        host.type("editV", web.url("/web/post.html"));
        host.tap("一键保存");
        host.view("剩余次数已用完，是否获取更多次数？");
        host.tap("取消");

        host.tap("网页打开");
        assertTrue(host.top() instanceof WebViewActivity);
        host.tap("保存");
        // The web page's save offers the same choice, and 获取 opens ProductActivity.
        host.tap("获取");
        assertTrue(host.top() instanceof ProductActivity);
    }
}
