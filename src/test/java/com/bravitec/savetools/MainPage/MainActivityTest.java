package com.bravitec.savetools.MainPage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.widget.TextView;



import com.bravitec.savetools.AppTestRunner;
import com.bravitec.savetools.IAP.IAPManager;
import com.bravitec.savetools.R;
import com.bravitec.savetools.utils.SPTools;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

@RunWith(AppTestRunner.class)
public class MainActivityTest {

    @Test
    public void firstLaunchAsksForAgreementAndSecondDoesNot() {
        Robolectric.buildActivity(MainActivity.class).setup();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals("用户协议与隐私保护", ((TextView) dialog.findViewById(R.id.alert_title)).getText().toString());
        assertEquals("不同意", ((TextView) dialog.findViewById(R.id.alert_cancel)).getText().toString());
        assertEquals("同意", ((TextView) dialog.findViewById(R.id.alert_confirm)).getText().toString());

        dialog.findViewById(R.id.alert_confirm).performClick();
        assertFalse(dialog.isShowing());
        assertTrue(SPTools.isUserAgree(RuntimeEnvironment.getApplication()));
        assertNotNull(IAPManager.getInstance().wxApi);

        Robolectric.buildActivity(MainActivity.class).setup();
        assertSame(dialog, ShadowDialog.getLatestDialog());
    }
}
