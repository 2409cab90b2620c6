/*
 * Singleton that drives AGConnect phone authentication and the code-resend countdown.
 * requestVerifyCode and codeLogin report outcomes through the single LoginListener, which must be
 * set beforehand or results are only logged. startCountTime runs a java.util.Timer that decrements
 * a shared count once a second and posts each value through a main-looper Handler to the
 * TimeCountListener, so UI code receives ticks on the main thread. The account field holds the
 * signed-in identifier in memory, while login state itself is read from AGConnectAuth.
 */
package com.bravitec.savetools.Login;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import androidx.annotation.NonNull;

import com.huawei.agconnect.auth.AGCAuthException;
import com.huawei.agconnect.auth.AGConnectAuth;
import com.huawei.agconnect.auth.AGConnectAuthCredential;
import com.huawei.agconnect.auth.AGConnectUser;
import com.huawei.agconnect.auth.PhoneAuthProvider;
import com.huawei.agconnect.auth.PhoneUser;
import com.huawei.agconnect.auth.SignInResult;
import com.huawei.agconnect.auth.VerifyCodeResult;
import com.huawei.agconnect.auth.VerifyCodeSettings;
import com.huawei.hmf.tasks.OnFailureListener;
import com.huawei.hmf.tasks.OnSuccessListener;
import com.huawei.hmf.tasks.Task;
import com.huawei.hmf.tasks.TaskExecutors;
import com.bravitec.savetools.utils.SPTools;

import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

public class LoginManager {

    private static final String TAG = "MyTag";
    private static volatile LoginManager manager;
    /**
     * Seconds left in the resend countdown; written on the Timer thread and read on the main
     * thread when the handler delivers a tick.
     */
    private int timeCount = 0;
    private TimeCountListener timeCountListener;
    private Timer timer;
    private Handler timeOutHandler;
    private LoginListener loginListener;
    /**
     * Identifier of the signed-in user in memory: the phone number after code login, or whatever
     * setAccount was given; getDisplayName falls back to it.
     */
    private String account;

    public interface LoginListener {
        void getVerifyCodeSuccess();

        void getVerifyCodeFailure(String error);

        void loginSuccess();

        void loginFailure(String error);
    }

    public interface TimeCountListener {
        void getLeftCount(int seconds);
    }

    private LoginManager() {
    }

    /**
     * Class-level synchronization makes lazy creation produce a single instance even under
     * concurrent first calls.
     */
    public static synchronized LoginManager getInstance() {
        if (manager == null) {
            manager = new LoginManager();
        }
        return manager;
    }

    public LoginListener getLoginListener() {
        return loginListener;
    }

    public void setLoginListener(LoginListener loginListener) {
        this.loginListener = loginListener;
    }

    /**
     * Login state comes from whether AGConnectAuth has a current user, not from the account field.
     */
    public static Boolean isLogin() {
        if (AGConnectAuth.getInstance().getCurrentUser() != null) {
            return true;
        } else {
            return false;
        }
    }

    public static void startLoginActivity(Context context) {
        Intent intent = new Intent(context, LoginActivity.class);
        context.startActivity(intent);
    }

    public void requestVerifyCode(String countryCode, String phone) {
        // The register-or-login action lets the same code request serve new and existing numbers;
        // the send interval is 30 and the message locale is Chinese.
        VerifyCodeSettings settings = new VerifyCodeSettings.Builder()
                .action(VerifyCodeSettings.ACTION_REGISTER_LOGIN)
                .sendInterval(30)
                .locale(Locale.CHINA)
                .build();
        Task<VerifyCodeResult> task = AGConnectAuth.getInstance().requestVerifyCode(countryCode, phone, settings);
        // Callbacks are dispatched on the UI thread, so the listener may update views directly.
        task.addOnSuccessListener(TaskExecutors.uiThread(), new OnSuccessListener<VerifyCodeResult>() {
            @Override
            public void onSuccess(VerifyCodeResult verifyCodeResult) {
                //验证码申请成功
                Log.e(TAG, "申请验证码成功： " + verifyCodeResult);
                if (loginListener != null) {
                    loginListener.getVerifyCodeSuccess();
                }
            }
        }).addOnFailureListener(TaskExecutors.uiThread(), new OnFailureListener() {
            @Override
            public void onFailure(Exception e) {
                //验证码申请失败
                String error = "申请验证码失败：" + e.getMessage();
                // The failure text passed to the listener includes the exception message.
                Log.e(TAG, error);
                if (loginListener != null) {
                    loginListener.getVerifyCodeFailure(error);
                }
            }
        });
    }

    /**
     * Creates an account from a phone number and code; outcomes are only logged and no listener is
     * notified.
     */
    public void createUser(String countryCode, String phoneNumber, String verifyCode) {
        PhoneUser phoneUser = new PhoneUser.Builder()
                .setCountryCode(countryCode)
                .setPhoneNumber(phoneNumber)
                .setVerifyCode(verifyCode)
                .build();

        AGConnectAuth.getInstance().createUser(phoneUser).addOnSuccessListener(new OnSuccessListener<SignInResult>() {
            @Override
            public void onSuccess(SignInResult signInResult) {
                //登录成功，通过AGConnectAuth.getInstance().getCurrentUser()获取用户信息
                Log.e(TAG, "登录成功： " + AGConnectAuth.getInstance().getCurrentUser());
            }
        }).addOnFailureListener(new OnFailureListener() {
            @Override
            public void onFailure(Exception e) {
                //登录失败
                Log.e(TAG, "登录失败： " + e.getMessage());
            }
        });
    }

    public void codeLogin(String countryCode, final String phone, String verifyCode) {
        // Builds a phone credential from the code alone; the password argument is null.
        AGConnectAuthCredential credential = PhoneAuthProvider.credentialWithVerifyCode(countryCode, phone, null, verifyCode);

        // No executor is given for these listeners, unlike requestVerifyCode.
        AGConnectAuth.getInstance().signIn(credential).addOnSuccessListener(new OnSuccessListener<SignInResult>() {
            @Override
            public void onSuccess(SignInResult signInResult) {
                //登录成功，通过AGConnectAuth.getInstance().getCurrentUser()获取用户信息
                Log.e(TAG, "验证码登录成功： " + AGConnectAuth.getInstance().getCurrentUser());
                // With a listener set, the phone is recorded as the account before success is
                // reported.
                if (loginListener != null) {
                    account = phone;
                    loginListener.loginSuccess();
                }
            }
        }).addOnFailureListener(new OnFailureListener() {
            @Override
            public void onFailure(Exception e) {
                //登录失败
                Log.e(TAG, "验证码登录失败： " + e.getMessage());
                String error = "验证码登录失败! ";
                // The cast pulls the server message out of an AGCAuthException; any other
                // exception type throws ClassCastException here, caught below, leaving the generic
                // message.
                try {
                    error = "验证码登录失败： " + ((AGCAuthException) e).getErrMsg();
                    Log.e(TAG, error);
                } catch (Exception e1) {
                    Log.e(TAG, error);
                }
                if (loginListener != null) {
                    loginListener.loginFailure(error);
                }
            }
        });
    }

    public void logout() {
        AGConnectAuth.getInstance().signOut();
    }

    /**
     * Clears the account both in memory and in the saved login account via SPTools; the AGConnect
     * session is left as it is, which logout ends.
     */
    public void clearAccount(Context context){
        account = null;
        SPTools.saveLoginAccount(context, account);
    }

    public String getAccount() {
        return account;
    }

    public void setAccount(String account) {
        this.account = account;
    }

    /**
     * Prefers the AGConnect display name and falls back to the account field; returns null when
     * neither is set.
     */
    public String getDisplayName() {
        AGConnectUser agConnectUser = AGConnectAuth.getInstance().getCurrentUser();
        String userName = null;
        if (agConnectUser != null){
            userName = agConnectUser.getDisplayName();
        }
        if (userName == null){
            userName = account;
        }
        return userName;
    }

    /**
     * Each call makes a new Timer and cancels the old one, so only one timer decrements the count.
     */
    public void startCountTime(TimeCountListener listener) {
        timeCountListener = listener;
        // Restarting resets the count to 60 and replaces the handler, so a restart always begins
        // from a full minute.
        timeCount = 60;
        timeOutHandler = getTimeOutHandler();
        if (timer != null) {
            timer.cancel();
        }
        timer = new Timer();
        // The first tick runs after 10 ms and then every second, so listeners see 59 first and 0
        // about 59 seconds later, when the task cancels the timer.
        timer.scheduleAtFixedRate(getTimerTask(), 10, 1 * 1000);
    }

    public void setTimeCountListener(TimeCountListener timeCountListener) {
        this.timeCountListener = timeCountListener;
    }

    private TimerTask getTimerTask() {
        return new TimerTask() {
            @Override
            public void run() {
                timeCount--;
                Log.d(TAG, "计数器 ：" + timeCount);
                // Clamping to 0 and cancelling stops further ticks; the final 0 is still posted so
                // the listener can restore its idle state.
                if (timeCount <= 0) {
                    timer.cancel();
                    timeCount = 0;
                }
                timeOutHandler.sendEmptyMessage(1);
            }
        };
    }

    /**
     * Handler bound to the main looper; message 1 carries no data, and the listener reads the
     * current timeCount when it runs.
     */
    private Handler getTimeOutHandler() {
        return new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(@NonNull Message msg) {
                if (msg.what == 1) {
                    if (timeCountListener != null) {
                        timeCountListener.getLeftCount(timeCount);
                    }
                }
            }
        };
    }
}
