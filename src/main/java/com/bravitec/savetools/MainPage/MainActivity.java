/*
 * Hosts two pages in a ViewPager bound to a TabLayout, holds back app start-up until the user
 * accepts an agreement, and offers clipboard URLs to the first page. onCreate always builds the
 * pages and tabs. It then either runs initAppViewsAndData directly or shows the agreement dialog,
 * whose accept button saves the flag and runs the same start-up. After agreement, each resume
 * posts a clipboard check one second later, and onPause cancels it. New URL text opens a dialog
 * whose action button, for a logged-in user, switches to the first tab and passes the text to
 * OneKeyFragment.
 */
package com.bravitec.savetools.MainPage;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;
import com.tencent.bugly.crashreport.CrashReport;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;
import com.bravitec.savetools.IAP.IAPManager;
import com.bravitec.savetools.Login.LoginManager;
import com.bravitec.savetools.R;
import com.bravitec.savetools.alert.CommonAlert;
import com.bravitec.savetools.bean.userInfo.UserInfo;
import com.bravitec.savetools.database.DataService;
import com.bravitec.savetools.utils.SPTools;
import com.bravitec.savetools.utils.Tools;

import java.util.ArrayList;
import java.util.List;

public class MainActivity extends AppCompatActivity {

    private static final String TAG = "MyTag";

    /**
     * List order fixes page indices: 0 is OneKeyFragment and 1 is MeFragment. The tab setup and
     * selectTab(0) in checkClipBoard rely on this order.
     */
    private List<Fragment> fragments = new ArrayList<>();
    private MainAdapter adapter;

    private ViewPager vp;
    private TabLayout tab;
    private OneKeyFragment oneKeyFragment;
    private MeFragment meFragment;

    /**
     * Last clipboard text a dialog was shown for, so the same text does not prompt again on every
     * resume. It is kept only in memory.
     */
    private String lastMessage;
    /**
     * Bound to the main looper, so the delayed check runs on the UI thread, where dialogs can be
     * shown.
     */
    private final Handler clipBoardHandler = new Handler(Looper.getMainLooper());
    private static final int REQUEST_CODE = 1;

    /**
     * 界面生命周期
     */

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        initViews();

        // Views are built before this branch, so the tabs exist behind the agreement dialog in
        // both cases.
        if (SPTools.isUserAgree(this)) {
            initAppViewsAndData();
        } else {
            showUserAgreement();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        Log.d(TAG, "mainActivity onResume");
        // On first launch this resume happens before the user agrees, so the first clipboard check
        // waits for the next resume.
        if (SPTools.isUserAgree(this)) {
            delayToCheckClipBoard();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // A check still pending is dropped; the next resume posts a new one.
        clipBoardHandler.removeCallbacksAndMessages(null);
    }

    private void initAppViewsAndData() {
        CrashReport.initCrashReport(getApplicationContext(), "YOUR_BUGLY_APP_ID", false);
        // Runs only after agreement, whether it was saved earlier or just accepted.
        loadUserInfoData();
        registerToWeiXin();
    }

    private void loadUserInfoData() {
        Log.d(TAG, "用户是否登录：" + LoginManager.isLogin());
        // The login state is logged before the saved account is set and checked again only after
        // it, so the branch below uses the restored account.
        LoginManager.getInstance().setAccount(SPTools.getLoginAccount(this));
        if (LoginManager.isLogin()){
            // Cached user info is applied first, so pages have data at once; requestUserInfo then
            // asks for fresh data. A missing cache skips only the first step.
            UserInfo user = SPTools.getLocalUserInfo(this);
            if (user != null) {
                DataService.getInstance().setUserInfo(user);
            }
            DataService.getInstance().requestUserInfo(this);
        }
    }

    private void registerToWeiXin() {
        //注册微信app id
        IAPManager.getInstance().wxApi = WXAPIFactory.createWXAPI(this, null);
        IAPManager.getInstance().wxApi.registerApp("YOUR_WECHAT_APP_ID");
    }

    /**
     * 视图初始化
     */
    private void initViews() {
        oneKeyFragment = new OneKeyFragment();
        meFragment = new MeFragment();
        fragments.add(oneKeyFragment);
        fragments.add(meFragment);

        vp = findViewById(R.id.vp);
        tab = findViewById(R.id.btLayout);

        //设置适配器
        adapter = new MainAdapter(getSupportFragmentManager(), fragments);
        vp.setAdapter(adapter);
        //滑动监听
        vp.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int i, float v, int i1) {
                Log.d(TAG, "onPageScrolled: " + i);
            }

            @Override
            public void onPageSelected(int i) {
                Log.d(TAG, "onPageSelected: " + i);
            }

            @Override
            public void onPageScrollStateChanged(int i) {
                Log.d(TAG, "onPageScrollStateChanged: " + i);
            }
        });
        //tab 与 viewpage 绑定
        tab.setupWithViewPager(vp);

        int selectColor = ContextCompat.getColor(this,R.color.primaryRed);
        int unSelectColor = ContextCompat.getColor(this,R.color.colorGray);

        tab.getTabAt(0).setText("主页").setIcon(R.drawable.ic_photo);
        // Tab 0 starts red because page 0 is shown first; the listener below moves the tint on
        // each selection change.
        tab.getTabAt(0).getIcon().setColorFilter(selectColor, PorterDuff.Mode.SRC_IN);
        tab.getTabAt(1).setText("我的").setIcon(R.drawable.ic_person);
        tab.getTabAt(1).getIcon().setColorFilter(unSelectColor, PorterDuff.Mode.SRC_IN);

        //选项监听
        tab.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tabItem) {
                Log.d(TAG, "onTabSelected: " + tabItem.getText());
                tabItem.getIcon().setColorFilter(selectColor, PorterDuff.Mode.SRC_IN);
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tabItem) {
                Log.d(TAG, "onTabUnselected: " + tabItem.getText());
                tabItem.getIcon().setColorFilter(unSelectColor, PorterDuff.Mode.SRC_IN);
            }

            @Override
            public void onTabReselected(TabLayout.Tab tabItem) {
                Log.d(TAG, "onTabReselected: " + tabItem.getText());
            }
        });

        setupTabMargin();
    }

    private void setupTabMargin() {
        // Navigation bar height in dp plus 5, from getNavigationBarHeight.
        int bottomNavHeight = getNavigationBarHeight(this);
        tab.setBottom(bottomNavHeight);
        Log.d(TAG, "setupTabMargin: BottomNavHeight = " + bottomNavHeight);
    }

    private void delayToCheckClipBoard() {
        // Checks one second after resume; a check still pending at onPause is removed.
        clipBoardHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                checkClipBoard();
            }
        }, 1000);
    }

    private void checkClipBoard() {
        Boolean ret = Tools.isClipBoardContainsUrl(this);
        Log.d(TAG, "是否需要展示: " + ret);
        if (ret) {
            String message = Tools.getClipBoardString(this);
            // lastMessage starts as null, so the first URL text found always gets a dialog.
            if (message.equals(lastMessage)) {
                Log.d(TAG, "checkClipBoard:上次一样的信息，不展示");
                return;
            }
            // Recorded before any button is pressed, so cancelling or being sent to login still
            // suppresses this same text later.
            lastMessage = message;
            // The field may hold the agreement dialog or an earlier clipboard dialog; dismissing
            // it keeps one dialog on screen.
            if (alert != null){
                alert.dismiss();
            }
            alert = new CommonAlert(this, "分享内容", message,
                    "取消", "查看",
                    new CommonAlert.ClickListener() {
                @Override
                public void onClick(int which) {
                    // Only which == 1 acts; any other value closes the dialog with no effect.
                    if (which == 1) {
                        // Without login the text is not loaded, and because lastMessage is already
                        // set, the same clipboard text will not prompt again after login.
                        if (!LoginManager.isLogin()) {
                            LoginManager.startLoginActivity(MainActivity.this);
                            return;
                        }
                        // Switches to page 0 so the loaded message is visible.
                        if (tab.getSelectedTabPosition() != 0) {
                            tab.selectTab(tab.getTabAt(0));
                        }
                        oneKeyFragment.loadShareMessage(message);
                    }
                }
            });
            alert.show();
        }
    }

    /**
     * Shared by the agreement and clipboard dialogs; holds whichever was created last.
     */
    private CommonAlert alert;

    /**
     * 询问用户协议
     */
    private void showUserAgreement() {
        alert = new CommonAlert(this, "用户协议与隐私保护",
                null,
                "不同意", "同意",
                new CommonAlert.ClickListener() {
                    @Override
                    public void onClick(int which) {
                        if (which == 1) {
                            SPTools.saveUserAgree(MainActivity.this);
                            initAppViewsAndData();
                        } else {
                            // Declining ends the process without saving the flag, so the agreement
                            // is asked again on the next launch.
                            System.exit(0);
                        }
                    }
                });
        alert.setSpannableString(CommonAlert.getClickableSpan(this));
        alert.show();
    }

    //获取虚拟按键的高度
    public int getNavigationBarHeight(Context context) {
        float result = 0;
        Resources resources = context.getResources();
        // getIdentifier returns 0 when the system has no such dimension; the height then stays 0.
        int resourceId = resources.getIdentifier("navigation_bar_height", "dimen", "android");
        if (resourceId != 0) {
            result = resources.getDimension(resourceId);
        }
        // The pixel dimension converted by Tools.px2dip, plus 5. With no resource found, this is
        // px2dip of 0, plus 5.
        return Tools.px2dip(this, result) + 5;
    }
}
