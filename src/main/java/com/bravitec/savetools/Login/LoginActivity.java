/*
 * Sign-in screen offering two routes: an SMS verification code for a phone number under country
 * code 86, and a Huawei ID sign-in whose access token is exchanged for an AGConnect credential.
 * Both routes require the agreement checkbox. On success, both save the account, login time and a
 * method flag through SPTools, ask DataService for user info and close the screen. Code requests,
 * the resend countdown and code sign-in go through the LoginManager singleton, which reports back
 * through the LoginListener set in onCreate and the TimeCountListener this activity implements.
 * The agreement text carries two tappable spans that open web pages in STWebActivity.
 */
package com.bravitec.savetools.Login;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;

import com.cbman.roundimageview.RoundImageView;
import com.huawei.agconnect.auth.AGConnectAuth;
import com.huawei.agconnect.auth.AGConnectAuthCredential;
import com.huawei.agconnect.auth.AGConnectUser;
import com.huawei.agconnect.auth.HwIdAuthProvider;
import com.huawei.agconnect.auth.SignInResult;
import com.huawei.hmf.tasks.OnFailureListener;
import com.huawei.hmf.tasks.OnSuccessListener;
import com.huawei.hmf.tasks.Task;
import com.huawei.hms.support.hwid.HuaweiIdAuthManager;
import com.huawei.hms.support.hwid.request.HuaweiIdAuthParams;
import com.huawei.hms.support.hwid.request.HuaweiIdAuthParamsHelper;
import com.huawei.hms.support.hwid.result.AuthHuaweiId;
import com.bravitec.savetools.Me.STWebActivity;
import com.bravitec.savetools.R;
import com.bravitec.savetools.database.DataService;
import com.bravitec.savetools.utils.SPTools;
import com.bravitec.savetools.utils.Tools;

public class LoginActivity extends AppCompatActivity implements View.OnClickListener, LoginManager.TimeCountListener {

    private static final String TAG = "MyTag";
    /**
     * Request code passed to startActivityForResult for the Huawei ID sign-in intent;
     * onActivityResult only handles results carrying this value.
     */
    private static final int SIGN_CODE = 888;

    private ImageButton backBtn;
    private RoundImageView iconIV;
    private EditText accountET, passwordET, codeET;
    private CheckBox checkBox;
    private Button getCodeBtn, loginBtn, huaweiIdAuthButton;
    private TextView agreeTV;
    /**
     * Mirrors the agreement checkbox; both login routes refuse to proceed while it is false, but
     * requesting a code does not check it.
     */
    private Boolean checked = false;
    /**
     * Phone number from the last accepted code request; code login signs in with this value, not
     * with whatever the account field holds at login time.
     */
    private String currentPhone;
    /**
     * Root view that the loading overlay is shown on and hidden from.
     */
    private View mParent;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);

        mParent = findViewById(R.id.activity_login_view);
        backBtn = findViewById(R.id.back_btn);
        iconIV = findViewById(R.id.icon_head);
        accountET = findViewById(R.id.account_input);
        passwordET = findViewById(R.id.password_input);
        // Only verification-code login is offered, so the password field is hidden.
        passwordET.setVisibility(View.GONE);
        codeET = findViewById(R.id.code_input);
        getCodeBtn = findViewById(R.id.get_code);
        loginBtn = findViewById(R.id.login_btn);
        checkBox = findViewById(R.id.login_check);
        agreeTV = findViewById(R.id.login_agree_text);
        huaweiIdAuthButton = findViewById(R.id.huawei_login_btn);

        backBtn.setOnClickListener(this);
        getCodeBtn.setOnClickListener(this);
        loginBtn.setOnClickListener(this);

        agreeTV.setText(getClickableSpan(this));
        huaweiIdAuthButton.setOnClickListener(this);

        // Without LinkMovementMethod the ClickableSpans in the agreement text would not receive
        // taps.
        agreeTV.setMovementMethod(LinkMovementMethod.getInstance());

        checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                LoginActivity.this.checked = isChecked;
            }
        });

        // LoginManager holds one listener, so this replaces any earlier screen's listener; it is
        // cleared when this activity is destroyed.
        LoginManager.getInstance().setLoginListener(new LoginManager.LoginListener() {
            public void getVerifyCodeSuccess() {
                Tools.showToast("验证码已发送", LoginActivity.this);
            }

            public void getVerifyCodeFailure(String error) {
                Tools.showToast(error, LoginActivity.this);
            }

            public void loginSuccess() {
                Tools.hideLoading(mParent);
                Tools.showToast("登录成功!", LoginActivity.this);
                SPTools.saveLoginAccount(LoginActivity.this, currentPhone);
                SPTools.saveLoginTime(LoginActivity.this);
                // Method flag 1 marks a phone-code login; the Huawei ID route saves 2.
                SPTools.saveLoginMethod(LoginActivity.this, "1");
                DataService.getInstance().requestUserInfo(LoginActivity.this);
                finish();
            }

            public void loginFailure(String error) {
                Tools.hideLoading(mParent);
                Tools.showToast(error, LoginActivity.this);
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Re-attaches as the countdown receiver each time the screen is shown, since the
        // LoginManager timer keeps running on its own thread regardless of this activity.
        LoginManager.getInstance().setTimeCountListener(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // LoginManager outlives this screen, so it keeps none of its listeners once it is gone.
        LoginManager.getInstance().setLoginListener(null);
        LoginManager.getInstance().setTimeCountListener(null);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.back_btn:
                finish();
                break;
            case R.id.get_code:
                getCodeAction();
                break;
            case R.id.login_btn:
                loginAction();
                break;
            case R.id.huawei_login_btn:
                huaweiLoginAction();
                break;
            default:
                break;
        }
    }

    private void getCodeAction() {
        String phone = accountET.getText().toString();
        // Rejects numbers shorter than 10 characters; the content is not otherwise validated.
        if (phone == null || phone.length() < 10) {
            Tools.showToast("请输入有效的手机号码", this);
            return;
        }
        currentPhone = phone;
        LoginManager.getInstance().requestVerifyCode("86", phone);
        // The countdown starts as soon as the request is sent, without waiting for the send
        // result, so the button stays locked for the countdown whether or not the send succeeds.
        LoginManager.getInstance().startCountTime(this);
    }

    private void loginAction() {
        String code = codeET.getText().toString();
        // Codes shorter than 4 characters are rejected before the agreement check, so that message
        // is shown first.
        if (code == null || code.length() < 4) {
            Tools.showToast("请输入有效的验证码", this);
            return;
        }
        if (!checked) {
            Tools.showToast("请阅读并同意协议内容", this);
            return;
        }
        //登录中，请稍后...
        Tools.showLoading("登录中，请稍后...", mParent);
        // The overlay shown here is hidden by loginSuccess or loginFailure when LoginManager
        // reports back.
        LoginManager.getInstance().codeLogin("86", currentPhone, code);
    }

    /**
     * After the agreement check, starts the Huawei-ID sign-in; onActivityResult hands its access
     * token on.
     */
    private void huaweiLoginAction() {
        if (!checked) {
            Tools.showToast("请阅读并同意协议内容", this);
            return;
        }
        // Requests the default Huawei ID scopes plus an access token, which
        // loginWithHuaWeiAccessToken needs.
        HuaweiIdAuthParams authParams = new HuaweiIdAuthParamsHelper(HuaweiIdAuthParams.DEFAULT_AUTH_REQUEST_PARAM).setAccessToken().createParams();
        startActivityForResult(HuaweiIdAuthManager.getService(this, authParams).getSignInIntent(), SIGN_CODE);
    }

    @Override
    public void getLeftCount(int seconds) {
        // Example: at 45 the button reads 45s and stays disabled; at 0 the label is restored and
        // the button becomes clickable again.
        if (seconds > 0) {
            getCodeBtn.setText(String.format("%ds", seconds));
            getCodeBtn.setEnabled(false);
        } else {
            getCodeBtn.setText("获取验证码");
            getCodeBtn.setEnabled(true);
        }
    }

    /**
     * Builds the agreement text with two linked ranges, characters 5 to 8 for the user agreement
     * and 10 to 13 for the privacy policy (end indices exclusive), each underlined and coloured
     * blue.
     */
    private SpannableString getClickableSpan(final Context context) {
        SpannableString string = new SpannableString(context.getString(R.string.agree_login));

        // The length guards keep each span inside the string: a span ending at 9 needs at least 9
        // characters and one ending at 14 needs at least 14, so a 12-character text gets only the
        // first link.
        if (string.length() > 8) {
            ClickableSpan clickableSpan1 = new ClickableSpan() {
                @Override
                public void onClick(View widget) {
                    //点击监听
                    STWebActivity.startWebActivity(context, "用户协议", "https://docs.example/product/onesave_user.html");
                }

                @Override
                public void updateDrawState(TextPaint ds) {
                    ds.setUnderlineText(true);
                }
            };
            string.setSpan(clickableSpan1, 5, 9, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            string.setSpan(new ForegroundColorSpan(context.getColor(R.color.colorBlue)), 5, 9, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }

        if (string.length() > 13) {
            ClickableSpan clickableSpan2 = new ClickableSpan() {
                @Override
                public void onClick(View widget) {
                    //点击监听
                    STWebActivity.startWebActivity(context, "隐私政策", "https://docs.example/product/onesave_privacy.html");
                }

                @Override
                public void updateDrawState(TextPaint ds) {
                    ds.setUnderlineText(true);
                }
            };
            string.setSpan(clickableSpan2, 10, 14, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            string.setSpan(new ForegroundColorSpan(context.getColor(R.color.colorBlue)), 10, 14, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        return string;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // If parsing reports failure, nothing is shown and the user stays on this screen.
        if (requestCode == SIGN_CODE) {
            Task<AuthHuaweiId> authHuaweiIdTask = HuaweiIdAuthManager.parseAuthResultFromIntent(data);
            if (authHuaweiIdTask.isSuccessful()) {
                loginWithHuaWeiAccessToken(authHuaweiIdTask.getResult().getAccessToken());
            }
        }
    }

    /**
     * Exchanges the Huawei ID access token for an AGConnect credential and signs in; a failure
     * only shows a toast.
     */
    private void loginWithHuaWeiAccessToken(String token) {
        AGConnectAuthCredential credential = HwIdAuthProvider.credentialWithToken(token);
        AGConnectAuth.getInstance().signIn(credential).addOnSuccessListener(signInResult -> {
            final AGConnectUser user = signInResult.getUser();
            huaweiAccountLoginSuccess(user);
        }).addOnFailureListener(e -> {
            Tools.showToast("华为账号登录失败", LoginActivity.this);
        });
    }

    private void huaweiAccountLoginSuccess(final AGConnectUser accountUser) {
        // The phone number is preferred as the stored account; when the AGConnect user has none,
        // its uid is used instead.
        String account = accountUser.getPhone();
        if (account == null) {
            account = accountUser.getUid();
        }
        // Unlike the code route, where codeLogin records the phone itself, this route sets the
        // account directly.
        LoginManager.getInstance().setAccount(account);
        Tools.showToast("华为账号登录成功", this);
        SPTools.saveLoginAccount(LoginActivity.this, account);
        SPTools.saveLoginTime(LoginActivity.this);
        SPTools.saveLoginMethod(LoginActivity.this, "2");
        DataService.getInstance().requestUserInfo(LoginActivity.this);
        finish();
    }
}
