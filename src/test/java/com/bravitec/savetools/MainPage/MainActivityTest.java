/*
 * Checks MainActivity's start-up behaviour: the agreement dialog on first launch and what agreeing
 * stores, the offer of a link found on the clipboard and when that offer repeats or is skipped,
 * and CommonAlert's one-button mode. The WebPages rule serves pages on this machine, so clipboard
 * links point at the local server.
 */
package com.bravitec.savetools.MainPage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.widget.TextView;

import com.bravitec.savetools.AppTestRunner;
import com.bravitec.savetools.Host;
import com.bravitec.savetools.IAP.IAPManager;
import com.bravitec.savetools.Login.LoginActivity;
import com.bravitec.savetools.R;
import com.bravitec.savetools.WebPages;
import com.bravitec.savetools.alert.CommonAlert;
import com.bravitec.savetools.database.DataService;
import com.bravitec.savetools.utils.SPTools;
import com.bravitec.savetools.utils.Tools;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

@RunWith(AppTestRunner.class)
public class MainActivityTest {
    @Rule
    public final WebPages web = new WebPages();

    @Test
    public void firstLaunchAsksForAgreementAndSecondDoesNot() {
        // No agreement is saved yet, so setup shows the agreement dialog.
        Robolectric.buildActivity(MainActivity.class).setup();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals("用户协议与隐私保护", ((TextView) dialog.findViewById(R.id.alert_title)).getText().toString());
        assertEquals("不同意", ((TextView) dialog.findViewById(R.id.alert_cancel)).getText().toString());
        assertEquals("同意", ((TextView) dialog.findViewById(R.id.alert_confirm)).getText().toString());

        // Agreeing closes the dialog, stores the agreement and sets IAPManager's wxApi.
        dialog.findViewById(R.id.alert_confirm).performClick();
        assertFalse(dialog.isShowing());
        assertTrue(SPTools.isUserAgree(RuntimeEnvironment.getApplication()));
        assertNotNull(IAPManager.getInstance().wxApi);

        // A second launch adds no dialog, so the latest dialog is still the first one.
        Robolectric.buildActivity(MainActivity.class).setup();
        assertSame(dialog, ShadowDialog.getLatestDialog());
    }

    @Test
    public void aLinkOnTheClipboardIsOfferedOncePerTextAndLoadsAfterLogin() {
        Context app = RuntimeEnvironment.getApplication();
        SPTools.saveUserAgree(app);
        // The link sits inside other text; the offer shows the whole text while 查看 later extracts
        // only the link.
        Tools.copyStr("快来看 " + web.url("/web/empty.html?a1") + " 吧", app);
        Host host = new Host();
        host.launch(MainActivity.class);
        // The offer appears after a delay, which settling 1200 ms covers.
        host.settle(1200);
        assertTrue(host.screen().contains("分享内容"));
        assertTrue(host.screen().contains("快来看 " + web.url("/web/empty.html?a1") + " 吧"));
        // Viewing a link while signed out leads to login first.
        host.tap("查看");
        assertTrue(host.top() instanceof LoginActivity);

        host.type("account_input", "13400134000");
        host.tap("get_code");
        host.tap("login_check");
        host.type("code_input", Host.lastVerifyCode());
        host.tap("login_btn");
        assertTrue(host.waitFor(() -> DataService.getInstance().getUserInfo() != null, 10000));
        // After login the same clipboard text is not offered again: each text is offered once.
        host.settle(1200);
        assertFalse(host.screen().contains("分享内容"));

        // A new text is offered after the app is left and returned to.
        Tools.copyStr("再看 " + web.url("/web/empty.html?b2"), app);
        host.leaveAndReturn();
        host.settle(1200);
        host.tap("查看");
        assertEquals(web.url("/web/empty.html?b2"), host.text("editV"));
        // 查看 places the extracted link in the field and starts the save, whose button shows the
        // busy label.
        assertEquals("处理中，请稍后....", host.text("getBtn"));
    }

    @Test
    public void aScreenLeftWithinASecondOffersNoLink() {
        Context app = RuntimeEnvironment.getApplication();
        SPTools.saveUserAgree(app);
        Tools.copyStr("快来看 " + web.url("/web/empty.html"), app);
        Host host = new Host();
        host.launch(MainActivity.class);
        // Leaving before the offer's delay and then settling 1200 ms yields no dialog at all.
        host.back();
        host.settle(1200);
        assertNull(ShadowDialog.getLatestDialog());
    }

    @Test
    public void anAlertSetToOneButtonBeforeItShows() {
        CommonAlert alert = new CommonAlert(new Host().launch(MainActivity.class), "提示", "内容", "取消", "好的", null);
        // The one-button setting is applied before show; it hides cancel while confirm stays
        // visible.
        alert.setAlertOnlyOneButton();
        alert.show();
        assertEquals(View.GONE, alert.findViewById(R.id.alert_cancel).getVisibility());
        assertEquals(View.VISIBLE, alert.findViewById(R.id.alert_confirm).getVisibility());
    }
}
