/*
 * Drives WebViewActivity for a signed-in user; the open helper types a local page's address on the
 * home page and taps 网页打开. One test covers PC-mode toggling, paste, go, back and empty input, and
 * the other covers the save button on a page without media and on one with media.
 */
package com.bravitec.savetools.MainPage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.webkit.WebView;

import com.android.tu.loadingdialog.LoadingDailog;
import com.bravitec.savetools.AppTestRunner;
import com.bravitec.savetools.ChoosePage.ChooseActivity;
import com.bravitec.savetools.Host;
import com.bravitec.savetools.Login.LoginActivityTest;
import com.bravitec.savetools.R;
import com.bravitec.savetools.WebPages;
import com.bravitec.savetools.database.DataService;
import com.bravitec.savetools.utils.Tools;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(AppTestRunner.class)
public class WebViewActivityTest {
    private final Context app = RuntimeEnvironment.getApplication();
    @Rule
    public final WebPages web = new WebPages();
    private Host host;

    @Before
    public void start() {
        host = LoginActivityTest.startSignedIn("13300133000");
    }

    private void open(String path) {
        host.type("editV", web.url(path));
        // 网页打开 opens the page screen directly, without the one-key analysis.
        host.tap("网页打开");
        assertTrue(host.top() instanceof WebViewActivity);
    }

    @Test
    public void opensInPcModeThenTogglesGoesBackPastesAndGoes() {
        // The xhslink query makes the page open in PC mode, with the PC user agent.
        String url = web.url("/web/post.html?xhslink");
        open("/web/post.html?xhslink");
        WebView webView = host.top().findViewById(R.id.web_webView);
        assertEquals(url, shadowOf(webView).getLastLoadedUrl());
        assertEquals("pc模式", host.text("web_pc_btn"));
        assertEquals(Tools.getPCUserAgent(), webView.getSettings().getUserAgentString());
        // Opening the page is logged to the server as a visit with content webView访问, sent
        // asynchronously.
        assertTrue(host.waitFor(() -> AppTestRunner.server().visits().stream().anyMatch(v -> "webView访问".equals(v.content)), 10000));

        // Each tap flips the label and the user agent together.
        host.tap("web_pc_btn");
        assertEquals("手机模式", host.text("web_pc_btn"));
        assertNotEquals(Tools.getPCUserAgent(), webView.getSettings().getUserAgentString());
        host.tap("web_pc_btn");
        assertEquals("pc模式", host.text("web_pc_btn"));
        assertEquals(Tools.getPCUserAgent(), webView.getSettings().getUserAgentString());

        Tools.copyStr("看看 " + web.url("/web/empty.html"), app);
        // 粘贴 fills the field with the whole clipboard text, but 前往 loads only the link inside it.
        host.tap("粘贴");
        assertEquals("看看 " + web.url("/web/empty.html"), host.text("web_editV"));
        host.tap("前往");
        assertEquals(web.url("/web/empty.html"), shadowOf(webView).getLastLoadedUrl());
        host.tap("后退");
        // 后退 calls the WebView's goBack, which the shadow counts once.
        assertEquals(1, shadowOf(webView).getGoBackInvocations());

        // An empty field is refused with a toast instead of a load.
        host.type("web_editV", "");
        host.tap("前往");
        assertEquals("url为空", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void saveFindsNothingOrOpensTheChooseScreen() {
        open("/web/empty.html");
        host.tap("保存");
        assertTrue(host.waitFor(() -> host.screen().contains("没有图片或者视频"), 10000));
        host.tap("好的");
        // Finding nothing costs no use, and after 好的 the loading dialog is no longer attached to a
        // window.
        assertEquals(3, DataService.getInstance().getUserInfo().getCount());
        Dialog loading = ShadowDialog.getShownDialogs().stream().filter(d -> d instanceof LoadingDailog).findFirst().get();
        assertFalse(loading.getWindow().getDecorView().isAttachedToWindow());

        host.type("web_editV", web.url("/web/post.html"));
        host.tap("前往");
        // Save on a page with media opens ChooseActivity and costs one use, 3 to 2.
        host.tap("保存");
        assertTrue(host.waitFor(() -> host.top() instanceof ChooseActivity, 20000));
        assertEquals(2, DataService.getInstance().getUserInfo().getCount());
    }
}
