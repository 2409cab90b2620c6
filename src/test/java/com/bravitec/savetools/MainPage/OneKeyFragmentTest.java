/*
 * Exercises the home page's one-key save for a user signed in before each test with 3 uses. It
 * covers the paste and copy buttons, input without a link, cancelling a load, a douyin link, a
 * page with nothing to save and a taobao short link. The use count shows which paths charge a use:
 * here only reaching ChooseActivity drops it to 2.
 */
package com.bravitec.savetools.MainPage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.webkit.WebView;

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
import org.robolectric.shadows.ShadowToast;

@RunWith(AppTestRunner.class)
public class OneKeyFragmentTest {
    private final Context app = RuntimeEnvironment.getApplication();
    @Rule
    public final WebPages web = new WebPages();
    private Host host;

    @Before
    public void start() {
        // Each test starts signed in on the home page with the account's 3 uses.
        host = LoginActivityTest.startSignedIn("13500135000");
    }

    @Test
    public void pasteCopyNoLinkAndTappingAgainWhileLoading() {
        ClipboardManager clipboard = (ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE);
        // 粘贴 copies the clipboard text into the field unchanged, words and link alike.
        clipboard.setPrimaryClip(ClipData.newPlainText("text", "分享 https://v.example/abc 打开看看"));
        host.tap("粘贴");
        assertEquals("分享 https://v.example/abc 打开看看", host.text("editV"));

        host.type("editV", "复制的文字");
        host.tap("复制");
        assertEquals("复制成功", ShadowToast.getTextOfLatestToast());
        assertEquals("复制的文字", Tools.getClipBoardString(app));

        // Text with no link is refused with a toast before any load.
        host.tap("一键保存");
        assertEquals("请输入有效地址！", ShadowToast.getTextOfLatestToast());

        host.type("editV", web.url("/web/post.html"));
        host.tap("一键保存");
        assertEquals("处理中，请稍后....", host.text("getBtn"));
        assertEquals("高级人工智能小A正在为您分析中...", host.text("tips_text"));
        // Tapping the busy button cancels the load and restores its label.
        host.tap("getBtn");
        assertEquals("一键保存", host.text("getBtn"));
        // Six seconds later nothing has opened and no use was charged.
        host.settle(6000);
        assertTrue(host.top() instanceof MainActivity);
        assertEquals(3, DataService.getInstance().getUserInfo().getCount());
    }

    @Test
    public void douyinLinkLoadsAsDesktopAndOpensTheChooseScreenOnce() {
        String url = web.url("/web/post.html?from=douyin");
        // Text mentioning 抖音 loads with the PC user agent, and the field is replaced by the link
        // taken from the text.
        host.type("editV", "复制打开抖音，看看 " + url);
        host.tap("一键保存");
        WebView webView = host.top().findViewById(R.id.webView);
        assertEquals(Tools.getPCUserAgent(), webView.getSettings().getUserAgentString());
        assertEquals(url, host.text("editV"));

        assertTrue(host.waitFor(() -> host.top() instanceof ChooseActivity, 20000));
        // Settling 2500 ms after ChooseActivity opens shows no second result follows: one use is
        // charged, 3 to 2.
        host.settle(2500);
        assertEquals(2, DataService.getInstance().getUserInfo().getCount());
        host.back();
        assertTrue(host.top() instanceof MainActivity);
        // Back from the choose screen leaves the button reset.
        assertEquals("一键保存", host.text("getBtn"));
    }

    @Test
    public void aPageWithNothingOffersTheWebPageAfterTheTimeLimit() {
        host.type("editV", web.url("/web/empty.html"));
        host.tap("一键保存");
        WebView webView = host.top().findViewById(R.id.webView);
        // A plain link loads with a user agent other than the PC one.
        assertNotEquals(Tools.getPCUserAgent(), webView.getSettings().getUserAgentString());
        // The offer to open a browser comes only after a time limit, so the wait allows up to
        // 65000 ms.
        assertTrue(host.waitFor(() -> host.screen().contains("没有图片或者视频，可以试试浏览器打开"), 65000));
        host.tap("打开");
        assertTrue(host.top() instanceof WebViewActivity);
        // Finding nothing costs no use.
        assertEquals(3, DataService.getInstance().getUserInfo().getCount());
    }

    @Test
    public void taobaoShortLinksOpenTheWebPageScreen() {
        // An m.tb.cn short link skips the in-place load and goes straight to WebViewActivity, with
        // the link in its field and a login hint on screen.
        host.type("editV", "【淘宝】https://m.tb.cn/h.abc 打开");
        host.tap("一键保存");
        assertTrue(host.top() instanceof WebViewActivity);
        assertEquals("https://m.tb.cn/h.abc", host.text("web_editV"));
        assertTrue(host.screen().contains("淘宝需要登录淘宝账号才能获取全部图片"));
    }
}
