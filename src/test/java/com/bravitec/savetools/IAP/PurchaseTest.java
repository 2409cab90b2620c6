/*
 * Checks the paid products flow for one phone number against the test server from
 * AppTestRunner.server(). The flow runs from the Me tab to the products screen, which lists four
 * products two to a row, with the selected price on the pay button. Further tests cover the error
 * toast when the server is unreachable and an Alipay payment that succeeds only after the server
 * confirms it. Calling handlePaySuccess directly must raise the user's count and VIP state both
 * locally and on the server. productsScreen waits for the product list to fill, so its callers
 * start with products loaded.
 */
package com.bravitec.savetools.IAP;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bravitec.savetools.AppTestRunner;
import com.bravitec.savetools.Host;
import com.bravitec.savetools.Login.LoginActivityTest;
import com.bravitec.savetools.MainPage.MainActivity;
import com.bravitec.savetools.R;
import com.bravitec.savetools.database.DataService;
import com.bravitec.savetools.server.AppServer;
import com.bravitec.savetools.utils.SPTools;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.util.Calendar;

@RunWith(AppTestRunner.class)
public class PurchaseTest {
    /**
     * One phone number for every test, so server().findUser(PHONE) finds the signed-in user.
     */
    private static final String PHONE = "13700137000";
    private final Context app = RuntimeEnvironment.getApplication();

    private Host productsScreen() {
        Host host = LoginActivityTest.startSignedIn(PHONE);
        host.tap("我的");
        host.tap("me_buy_btn");
        assertTrue(host.waitFor(() -> host.top() instanceof ProductActivity
                && ((RecyclerView) host.top().findViewById(R.id.recycle_product)).getChildCount() > 0, 10000));
        return host;
    }

    @Test
    public void productsShowTwoToARowWithTheSelectedPriceOnTheButton() {
        Host host = productsScreen();
        RecyclerView list = host.top().findViewById(R.id.recycle_product);
        // A grid of two columns holding four products.
        assertEquals(2, ((GridLayoutManager) list.getLayoutManager()).getSpanCount());
        assertEquals(4, list.getAdapter().getItemCount());
        // The first product starts selected at 9.9; choosing the one-month product moves the
        // button to 19.9.
        assertTrue(host.screen().contains("优惠价:9.9元"));
        assertEquals("马上支付(9.9元)", host.text("buy_btn"));
        host.tap("1个月会员");
        assertEquals("马上支付(19.9元)", host.text("buy_btn"));
    }

    @Test
    public void productsServerErrorIsShown() {
        Host host = LoginActivityTest.startSignedIn(PHONE);
        // Set after sign-in, so only later requests can be pointed at port 1 on the loopback
        // address, where a connection is expected to fail and the app shows the network error
        // toast.
        System.setProperty("savetools.baseUrl", "http://127.0.0.1:1");
        host.tap("我的");
        host.tap("me_buy_btn");
        assertTrue(host.waitFor(() -> "获取产品信息出错，请检查网络".equals(ShadowToast.getTextOfLatestToast()), 10000));
    }

    @Test
    public void paidOrderOpensPaySuccessAndTheMePageShowsWhatItGave() {
        Host host = productsScreen();
        host.tap("马上支付(9.9元)");
        assertTrue(host.waitFor(() -> host.top() instanceof PayActivity, 10000));
        // The pay screen shows the chosen product's description and price.
        assertEquals("10次:保存10次", host.text("pay_desc"));
        assertEquals("¥9.9", host.text("pay_price"));

        host.tap("pay_btn");
        // Tapping pay before picking a method gives the WeChat not installed toast.
        assertEquals("未安装微信，请先安装微信", ShadowToast.getTextOfLatestToast());

        host.tap("支付宝支付");
        host.tap("pay_btn");
        // A PayTask log entry shows that the Alipay pay call was made.
        assertTrue(host.waitFor(() -> !ShadowLog.getLogsForTag("PayTask").isEmpty(), 10000));
        // Keeps the pay number of the current order so the server can confirm it below.
        String payNo = IAPManager.getInstance().getOrder().getPayNo();
        // Coming back before the server confirms must leave PayActivity on top and the order at
        // status 0.
        host.leaveAndReturn();
        host.settle(1000);
        assertTrue(host.top() instanceof PayActivity);
        assertEquals(0, AppTestRunner.server().orders().get(0).status);

        // Once the server marks the order paid, coming back must lead to PaySuccessActivity.
        AppTestRunner.server().confirmPayment(payNo);
        host.leaveAndReturn();
        assertTrue(host.waitFor(() -> host.top() instanceof PaySuccessActivity, 10000));
        host.tap("返回首页");
        assertTrue(host.top() instanceof MainActivity);
        host.tap("我的");
        // 13 is the 10 saves the product gives plus 3 the user already had.
        assertTrue(host.waitFor(() -> "剩余次数：13次".equals(host.text("me_vip_count")), 10000));
    }

    @Test
    public void handlePaySuccessAddsWhatTheProductGivesAndMarksTheOrderPaid() {
        Host host = productsScreen();
        host.tap("马上支付(9.9元)");
        assertTrue(host.waitFor(() -> host.top() instanceof PayActivity, 10000));
        AppServer.User user = AppTestRunner.server().findUser(PHONE);

        // Called directly on PayActivity: the count must reach 13 in DataService and in SPTools at
        // once, while the server's user count and order status change in the background.
        IAPManager.getInstance().handlePaySuccess(IAPManager.product_10times, app);
        assertEquals(13, DataService.getInstance().getUserInfo().getCount());
        assertEquals(13, SPTools.getLocalUserInfo(app).getCount());
        assertTrue(host.waitFor(() -> user.count == 13 && AppTestRunner.server().orders().get(0).status == 1, 10000));
        // Orders completed this way are recorded on the server as paid through Huawei.
        assertEquals("华为支付", AppTestRunner.server().orders().get(0).payMethod);

        // The six-month product makes the VIP valid locally; on the server, the end time must land
        // within a minute of now plus six months.
        IAPManager.getInstance().handlePaySuccess(IAPManager.product_6month, app);
        assertTrue(DataService.getInstance().isVipValid());
        Calendar inSixMonths = Calendar.getInstance();
        inSixMonths.add(Calendar.MONTH, 6);
        assertTrue(host.waitFor(() -> user.isVip == 1 && user.endTime != null
                && Math.abs(user.endTime.getTime() - inSixMonths.getTimeInMillis()) < 60000, 10000));
    }
}
