/*
 * Profile and settings page. It shows the login name, account ID, membership state, remaining
 * count and app version, and routes taps to login, logout, purchase, account deletion and
 * information pages. updateUI is the one method that renders account state. It is called on
 * resume, after logout or deletion, and when the receiver registered in initViews gets the
 * user-update broadcast. Each onCreateView registers a new receiver, and onDestroyView unregisters
 * it. Account deletion first checks for an expired login. It then sends a member update that
 * zeroes the count and VIP flag, and clears local login only if that request succeeds.
 */
package com.bravitec.savetools.MainPage;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.cbman.roundimageview.RoundImageView;
import com.huawei.agconnect.auth.AGConnectAuth;
import com.bravitec.savetools.IAP.IAPManager;
import com.bravitec.savetools.Login.LoginManager;
import com.bravitec.savetools.Me.AboutActivity;
import com.bravitec.savetools.Me.CustomerActivity;
import com.bravitec.savetools.Me.QuestionActivity;
import com.bravitec.savetools.Me.STWebActivity;
import com.bravitec.savetools.R;
import com.bravitec.savetools.alert.CommonAlert;
import com.bravitec.savetools.bean.HttpResponse;
import com.bravitec.savetools.bean.userInfo.UpdateMemberReqBody;
import com.bravitec.savetools.bean.userInfo.UserInfo;
import com.bravitec.savetools.database.DataService;
import com.bravitec.savetools.http.HttpListener;
import com.bravitec.savetools.http.HttpManager;
import com.bravitec.savetools.utils.BroadcastUtil;
import com.bravitec.savetools.utils.SPTools;
import com.bravitec.savetools.utils.Tools;
import com.bravitec.savetools.views.SettingItem;

import java.text.SimpleDateFormat;
import java.util.Date;

public class MeFragment extends Fragment implements
        View.OnClickListener {

    private String TAG = "MyTag";
    private View parentV;
    /**
     * Host activity, assigned in onCreateView after initViews. Used for dialogs, toasts, version
     * lookup and starting activities.
     */
    private FragmentActivity context;

    private RoundImageView iconIV;
    private TextView account;
    private TextView userId;
    private Button logoutBtn;
    private View avatarContainer;
    private View vipContainer;
    private TextView vipTitle;
    private TextView vipTime;
    private Button buyBtn;
    private TextView tvCount;
    private SettingItem questionItem;
    private SettingItem customerItem;
    private SettingItem agreementItem;
    private SettingItem privacyItem;
    private SettingItem closeUserItem;
    private SettingItem aboutItem;

    /**
     * A new instance is created and registered on each view creation and unregistered in
     * onDestroyView.
     */
    private MyReceiver receiver;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View view  = inflater.inflate(R.layout.me_fragment,
                container, false);
        parentV = view;

        // initViews runs before context is assigned, so it registers the receiver with
        // getActivity() directly.
        initViews(view);

        context = getActivity();

        return view;
    }

    private void initViews(View view) {

        iconIV = view.findViewById(R.id.my_icon);
        account = view.findViewById(R.id.me_account);
        userId = view.findViewById(R.id.me_userId);
        logoutBtn = view.findViewById(R.id.logout_btn);
        avatarContainer = view.findViewById(R.id.me_avatar_container);

        vipContainer = view.findViewById(R.id.me_vip_container);
        vipTitle = view.findViewById(R.id.me_vip_title);
        vipTime = view.findViewById(R.id.me_vip_time);
        buyBtn = view.findViewById(R.id.me_buy_btn);
        tvCount = view.findViewById(R.id.me_vip_count);

        questionItem = view.findViewById(R.id.setting_question);
        customerItem = view.findViewById(R.id.setting_customer);
        agreementItem = view.findViewById(R.id.setting_agreement);
        privacyItem = view.findViewById(R.id.setting_privacy);
        closeUserItem = view.findViewById(R.id.setting_close_user);
        aboutItem = view.findViewById(R.id.setting_about);

        avatarContainer.setOnClickListener(this);
        logoutBtn.setOnClickListener(this);
        vipContainer.setOnClickListener(this);
        buyBtn.setOnClickListener(this);
        questionItem.setOnClickListener(this);
        customerItem.setOnClickListener(this);
        agreementItem.setOnClickListener(this);
        privacyItem.setOnClickListener(this);
        closeUserItem.setOnClickListener(this);
        aboutItem.setOnClickListener(this);

        receiver = new MyReceiver();
        // Only broadcasts with this exact action string reach the receiver and refresh the page.
        BroadcastUtil.registerReceiver(getActivity(), receiver,"com.bravitec.savetools.updateUserServiceBroadcast");
    }

    @Override
    public void onResume() {
        super.onResume();

        updateUI();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Unregistered with the view, matching registration per view creation, so a recreated
        // view's fresh receiver is the only one.
        BroadcastUtil.unregisterReceiver(getActivity(), receiver);
    }

    @Override
    public void onClick(View view) {

        // Avatar and login button share one action, and the VIP area and buy button share another;
        // ids not listed are ignored.
        switch (view.getId()) {
            case R.id.me_avatar_container:
            case R.id.logout_btn:
                loginButtonAction();
                break;

            case R.id.me_vip_container:
            case R.id.me_buy_btn:
                buyProductAction();
                break;
            case R.id.setting_question:
                question();
                break;
            case R.id.setting_customer:
                contactCustomer();
                break;
            case R.id.setting_about:
                about();
                break;
            case R.id.setting_agreement:
                userProtocol();
                break;
            case R.id.setting_privacy:
                privacy();
                break;
            case R.id.setting_close_user:
                deleteUserButtonAction();
                break;
        }
    }

    private void updateUI() {

        if (LoginManager.isLogin()) {
            closeUserItem.setVisibility(View.VISIBLE);
            logoutBtn.setText("退出登录");
            // A null display name falls back to a prompt text, so the comparison below never runs
            // on null.
            String name = LoginManager.getInstance().getDisplayName();
            if (name == null) {
                name = "点击退出登录";
            }
            account.setText(name);
            String userId = LoginManager.getInstance().getAccount();
            // The ID line is hidden when the name equals the account ignoring case, for example
            // name "abc" and account "ABC". Otherwise it shows "ID:" plus the account.
            if (name.equalsIgnoreCase(userId)) {
                this.userId.setText("");
                this.userId.setVisibility(View.GONE);
            } else {
                this.userId.setVisibility(View.VISIBLE);
                this.userId.setText("ID:" + userId);
            }

            // VIP 状态
            UserInfo info = DataService.getInstance().getUserInfo();
            // With no user info loaded, the VIP and count views keep whatever text they last had.
            if (info != null) {
                // Set first for every user; a valid VIP then overwrites it with the
                // unlimited-count text.
                tvCount.setText(String.format("剩余次数：%d次", info.getCount()));
                // Only isVip == 1 counts as a member; any other value shows the non-member text.
                if (info.getIsVip() == 1) { //会员用户;

                    // Validity comes from DataService.isVipValid, not from comparing endTime here.
                    // Expired members see the day count from Tools.expiredDays(endTime, now).
                    if (DataService.getInstance().isVipValid()) {
                        vipTitle.setText("VIP会员：");
                        String date = new SimpleDateFormat("yyyy年MM月dd日").format(info.getEndTime());
                        vipTime.setText("有效期至" + date);
                        tvCount.setText("vip会员不限次数");
                    } else {
                        vipTitle.setText("VIP会员：");
                        int days = Tools.expiredDays(info.getEndTime(), new Date());
                        vipTime.setText("已过期" + days + "天");
                    }

                } else {
                    vipTitle.setText("非会员");
                    vipTime.setText("");
                }

            }

        }
        else {
            account.setText("点击登录");
            userId.setText("");
            userId.setVisibility(View.GONE);
            logoutBtn.setText("登录");
            vipTitle.setText("非会员");
            vipTime.setText("");
            tvCount.setText("购买会员限时特惠");
            closeUserItem.setVisibility(View.GONE);
        }

        // Shown in both login states. For example, versionName "1.2.0" and code 12 give
        // "当前版本v1.2.0(12)".
        String versionName = Tools.getAppVersionName(context);
        long versionCode = Tools.getAppVersionCode(context);
        String version = String.format("当前版本v%s(%d)",versionName,versionCode);
        aboutItem.setContentText(version);

    }

    private void loginButtonAction() {

        // A logged-in user must confirm logging out; otherwise the login screen opens.
        if (LoginManager.isLogin()) {  //logout
            CommonAlert alert = new CommonAlert(context, "提示",
                    "确定退出登录吗？","取消", "确定", new CommonAlert.ClickListener() {
                @Override
                public void onClick(int which) {
                    if (which == 1) {
                        logout();
                    }
                }
            });
            alert.setMessageCenter();
            alert.show();

        } else {
            LoginManager.startLoginActivity(context);
        }
    }

    /**
     * Clears login and the saved account, then re-renders the logged-out state right away, without
     * waiting for a broadcast.
     */
    private void logout() {
        LoginManager.getInstance().logout();
        LoginManager.getInstance().clearAccount(context);
        updateUI();
        Tools.showToast("退出登录成功！", context);
    }

    private void deleteUserButtonAction() {
        // With an expired login, deletion is refused. That dialog's confirm button logs out, so
        // the user must sign in again before deleting.
        if (SPTools.loginOutOfTime(context)) {
            Log.d(TAG, "登录超时 ");
            CommonAlert alert = new CommonAlert(context, "提示",
                    "请重新登录后再注销账号", "取消", "退出登录",
                    new CommonAlert.ClickListener() {
                @Override
                public void onClick(int which) {
                    if (which == 1) {
                        logout();
                    }
                }
            });
            alert.setMessageCenter();
            alert.show();
            return;
        }
        CommonAlert alert = new CommonAlert(context, "提示",
                "注销账号后所有用户信息将会被清空，确定注销吗？",
                "取消", "确定", new CommonAlert.ClickListener() {
            @Override
            public void onClick(int which) {
                if (which == 1) {
                    deleteUser();
                }
            }
        });
        alert.setMessageCenter();
        alert.show();
    }

    private void deleteUser() {
        // The loading view on parentV is hidden in both callbacks, so each request path ends it.
        Tools.showLoading("注销中，请稍后", parentV);
        // Resets membership on the server: count 0, not VIP, and end time set to now, for the
        // current user ID.
        UpdateMemberReqBody body = new UpdateMemberReqBody();
        body.setUserId(DataService.getInstance().getUserId());
        body.setCount(0);
        body.setIsVip(0);
        body.setEndTime(new Date());

        HttpManager.getInstance().updateMemberInfo(body, new HttpListener() {
            @Override
            public void onSuccess(Object obj) {
                // Only after the server update succeeds are the auth account deleted and local
                // login cleared. On failure, local state is unchanged.
                AGConnectAuth.getInstance().deleteUser();
                LoginManager.getInstance().logout();
                LoginManager.getInstance().clearAccount(context);
                updateUI();
                Tools.showToast("注销账号成功！",context);
                Tools.hideLoading(parentV);
            }

            @Override
            public void onFail(HttpResponse response) {
                Tools.showToast("注销失败，请检查网络稍候重试！",context);
                Tools.hideLoading(parentV);
            }
        });
    }

    private void buyProductAction() {

        // Purchase needs a login; without one the login screen opens instead.
        if (LoginManager.isLogin()) {
            IAPManager.getInstance().startProductActivity(context);
        } else {
            LoginManager.startLoginActivity(context);
        }
    }

    private void userProtocol(){
        String url = "https://savetools.example/product/onesave_user.html";
        STWebActivity.startWebActivity(context, "用户协议",url);
    }

    private void privacy(){
        String url = "https://savetools.example/product/onesave_privacy.html";
        STWebActivity.startWebActivity(context, "隐私政策",url);
    }

    private void contactCustomer(){
        CustomerActivity.starCustomerActivity(context);
    }
    private void about(){
        Intent intent = new Intent(context, AboutActivity.class);
        context.startActivity(intent);
    }
    private void question(){
        Intent intent = new Intent(context, QuestionActivity.class);
        context.startActivity(intent);
    }

    /**
     * Inner class, so it can call updateUI on this fragment; every broadcast it receives
     * re-renders the page.
     */
    private class MyReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            Log.d(TAG, "接收到广播： " + intent);
            updateUI();
        }
    }

}
