/*
 * Hosts an in-app browser where the user opens a page, pulls its media into download tasks, and
 * then moves to a selection screen. A URL arrives in goWebViewActivity's intent extras,
 * getBundleData picks a desktop or default user agent, and loadUrl clears earlier download tasks,
 * loads the page and registers the download listener. The get button checks login and remaining
 * uses, then WebTools.analyseWeb turns the page into tasks that DownLoadManager downloads.
 * onFinish stores the results in finishList and posts message 1 to a main-looper Handler, which
 * calls goChoosePage. The pcMod flag and the saved defaultUA are shared by getBundleData and the
 * mode button to switch user agents.
 */
package com.bravitec.savetools.MainPage;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.EditText;

import androidx.appcompat.app.AppCompatActivity;

import com.bravitec.savetools.ChoosePage.ChooseActivity;
import com.bravitec.savetools.IAP.IAPManager;
import com.bravitec.savetools.Login.LoginManager;
import com.bravitec.savetools.R;
import com.bravitec.savetools.alert.CommonAlert;
import com.bravitec.savetools.database.DataService;
import com.bravitec.savetools.http.HttpManager;
import com.bravitec.savetools.model.TaskModel;
import com.bravitec.savetools.utils.DownLoadListener;
import com.bravitec.savetools.utils.DownLoadManager;
import com.bravitec.savetools.utils.LoadingUtils;
import com.bravitec.savetools.utils.Tools;
import com.bravitec.savetools.utils.WebTools;

import java.util.ArrayList;
import java.util.List;

import org.jsoup.helper.StringUtil;

public class WebViewActivity extends AppCompatActivity {

    private static final String TAG = "MyTag";

    private View mParent; //绑定Activity上的组件
    private Button backBtn;
    private Button copyBtn;
    private Button getBtn;
    private EditText textV;
    private Button pcBtn;
    private WebView webView;
    private Button goBtn;
    /**
     * Results of the most recent run, replaced either by onFinish or by an empty task list;
     * goChoosePage reads it to decide between the chooser and an alert.
     */
    private List<TaskModel> finishList = new ArrayList<>();
    /**
     * True while the desktop user agent is applied; it is kept in step with the mode button's
     * label.
     */
    private Boolean pcMod = false;
    /**
     * The WebView's own user agent, captured in setupWebView before any override so that leaving
     * desktop mode can restore it.
     */
    private String defaultUA = null;
    /**
     * Main-thread handler that turns the download-finished message into a call to goChoosePage.
     */
    private Handler timeOutHandler;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_web_view);
        mParent = findViewById(R.id.activity_web_view);
        backBtn = findViewById(R.id.web_back_btn);
        copyBtn = findViewById(R.id.web_paste_btn);
        pcBtn = findViewById(R.id.web_pc_btn);
        getBtn = findViewById(R.id.web_get_btn);
        goBtn = findViewById(R.id.web_go_Btn);
        textV = findViewById(R.id.web_editV);
        webView = findViewById(R.id.web_webView);
        // Order matters: setupWebView must capture defaultUA and install the client before
        // getBundleData chooses a user agent and loads the first URL.
        setupWebView();
        setUpButtonAction();
        getBundleData();
        timeOutHandler = getTimeOutHandler(); // 获取计时handler
    }

    private void setupWebView() {

        webView.getSettings().setJavaScriptEnabled(true);
        // Read before any setUserAgentString call, so it holds the WebView default rather than the
        // desktop string.
        defaultUA = webView.getSettings().getUserAgentString();
        webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true); //支持新页面打开
        webView.getSettings().setJavaScriptEnabled(true); //支持js
        webView.getSettings().setSupportZoom(true); //支持缩放

//        设置可以支持缩放
        webView.getSettings().setBuiltInZoomControls(true);
//        扩大比例的缩放
        webView.getSettings().setUseWideViewPort(true);
//        自适应屏幕
        webView.getSettings().setLoadWithOverviewMode(true);
//        支持本地存储
        webView.getSettings().setDomStorageEnabled(true);
        WebViewClient wvc = new WebViewClient() {
//          开始加载url
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
                Log.d(TAG, "开始加载url:onPageStarted: " + url);
            }

//            加载完成
            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                Log.d(TAG, "完成加载url onPageFinished: " + url);
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {



                String checkUrl = request.getUrl().toString();
                Log.i(TAG, "shouldOverrideUrlLoading: " + checkUrl);
                // The "http" prefix covers both http and https, which go to default handling so
                // the WebView loads them; any other scheme returns true, so that navigation is
                // dropped and nothing else is opened.
                if (checkUrl.startsWith("http")) {
                    return super.shouldOverrideUrlLoading(view,request);
                    // 这里需要注意保持和 原始shouldOverrideUrlLoading(view,request) 一致
                }
                return true;

            }
        };

        webView.setWebViewClient(wvc);
    }

    private void getBundleData() {
        Bundle bundle = getIntent().getExtras();
        String url = bundle.getString("webUrl");
        String from = bundle.getString("from");
        // Only this source value shows the hint; the listener does nothing for either button, so
        // the alert only informs.
        if (from != null && from.equals("taobao")) {
            CommonAlert alert = new CommonAlert(this, "提示", "淘宝需要登录淘宝账号才能获取全部图片，需要点击一下视频再按保存按钮才能保存视频", "取消", "知道了", new CommonAlert.ClickListener() {
                @Override
                public void onClick(int pos) {

                }
            });
            alert.setMessageCenter();
            alert.show();
        }
        Log.i(TAG, "getBundleData: url:" + url);
        // URLs containing either substring start in desktop mode with the desktop agent, and all
        // others use the captured default; the label and pcMod are set together so the toggle
        // later flips from the right state.
        if (url.contains("douyin") || url.contains("xhslink")) {
            // 抖音，小红书
            pcMod = true;
            pcBtn.setText("pc模式");
            webView.getSettings().setUserAgentString(Tools.getPCUserAgent());
        } else {
            pcMod = false;
            pcBtn.setText("手机模式");
            webView.getSettings().setUserAgentString(defaultUA);

        }
        loadUrl(url);
    }

    private void loadUrl(String url) {

        HttpManager.getInstance().websiteVisit(this,url,"webView访问");
        // Clearing before the load keeps tasks from a previous page out of the next analysis.
        DownLoadManager.getInstance().cleanTasks();// 下载前先清理上次的数据
        textV.setText(url);
        webView.loadUrl(url);
        // The listener is registered again on every load, including reloads from the go and mode
        // buttons.
        setupDownloadListener();
    }

    private void setUpButtonAction() {
        backBtn.setOnClickListener((v) -> {
            webView.goBack();
        });

        copyBtn.setOnClickListener((v) -> {
            copyBtnAction();
        });

        pcBtn.setOnClickListener((v) -> {
            pcModBtnAction();
        });

        getBtn.setOnClickListener((v) -> {
            analyseWebView();
        });

        goBtn.setOnClickListener((v) ->{
            goAction();
        });
    }

    private void goAction() {

        String url = textV.getText().toString();
        // Text that contains more than a URL is reduced to the link that Tools.getFirstLink
        // returns; a blank result shows a toast and leaves the current page as it is.
        url = Tools.getFirstLink(url);
        if (StringUtil.isBlank(url)) {
            Tools.showToast("url为空",this);
            return;
        }
        loadUrl(url);
    }

    private void copyBtnAction() {

        String paste = Tools.getClipBoardString(this);
        // A null clipboard leaves the field unchanged.
        if (paste != null) {
            textV.setText(paste);
        }
    }

    /**
     * Toggles the mode and reloads the text-field URL so the new user agent takes effect. As in
     * getBundleData, the button label shows the current mode.
     */
    private void pcModBtnAction() {
        pcMod = !pcMod;
        if (pcMod) {
            if (defaultUA == null) {
                defaultUA = webView.getSettings().getUserAgentString();
            }
            pcBtn.setText("pc模式");
            webView.getSettings().setUserAgentString(Tools.getPCUserAgent());
        } else {
            pcBtn.setText("手机模式");
            if (defaultUA != null) {
                webView.getSettings().setUserAgentString(defaultUA);
            }
        }
        // Reloads whatever is in the text field, which may differ from the page shown; if the
        // field is blank, a toast appears and the new agent only applies to the next load.
        goAction();
    }

    static public void goWebViewActivity(Context context, String url, String from) {
        // A blank URL stops here with a toast, so the activity is never started without one; from
        // may be null, which getBundleData treats as no special source.
        if (StringUtil.isBlank(url)) {
            Tools.showToast("url为空", context);
            return;
        }
        Log.i(TAG, "goWebViewActivity: url: " + url);

        Intent intent = new Intent(context, WebViewActivity.class);
        intent.putExtra("webUrl",url);
        intent.putExtra("from",from);
        context.startActivity(intent);
    }

    private void analyseWebView() {
        // The login check runs first, then the check for remaining uses; a failure at either step
        // returns before any analysis or loading indicator.
        if (!LoginManager.isLogin()) {
            LoginManager.startLoginActivity(this);
            return;
        }

        boolean canUse = DataService.getInstance().serviceEnable();
        if (!canUse) {
            // 去购买
            CommonAlert alert = new CommonAlert(this, "提示", "剩余次数已用完，是否获取更多次数？", "取消", "获取", new CommonAlert.ClickListener() {
                public void onClick(int pos) {
                    // Position 1 is the second button, which opens the purchase screen; the cancel
                    // button does nothing.
                    if (pos == 1) {
                        // 确定
                        IAPManager.getInstance().startProductActivity(WebViewActivity.this);
                    }
                }
            });
            alert.setMessageCenter();
            alert.show();
            return;
        }


        // The indicator stays up until goChoosePage hides it, after a finished download or an
        // empty task list.
        LoadingUtils.showLoading("为您疯狂工作中，请稍等", this);
        WebTools.analyseWeb(webView, new WebTools.TaskResultCallBack() {
            @Override
            public void getTasks(List<TaskModel> tasks) {
                Log.d(TAG, "分析完网页后返回任务数组： " + tasks);
                startDownloadTasks(tasks);
            }
        });
    }

    private void goChoosePage() {
        LoadingUtils.hideLoading();
        // 完成后跳转到choose界面
        if (finishList.size() > 0) {
            Intent intent = new Intent(this, ChooseActivity.class);
            intent.putParcelableArrayListExtra("dataList", (ArrayList) finishList);
            startActivity(intent);
            DataService.getInstance().consumeOneCount(this);
        } else {
            CommonAlert alert = new CommonAlert(this, "提示", "没有图片或者视频", "取消", "好的", null);
            alert.setMessageCenter();
            alert.show();
        }
    }

    private void startDownloadTasks(List<TaskModel> tasks) {
        // With no tasks no download will run and onFinish will never fire, so the empty result
        // goes to goChoosePage here, which hides the loading indicator and says nothing was found.
        if (tasks.size() == 0) {
            finishList = tasks;
            goChoosePage();
            return;
        }
        // Results come back later through the listener's onFinish, which posts to timeOutHandler
        // rather than calling goChoosePage directly.
        DownLoadManager.getInstance().addDownLoadTasks(tasks, this);
    }


    private Handler getTimeOutHandler() {
        return new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                // Only what == 1, sent by onFinish, is handled; posting through this main-looper
                // handler runs goChoosePage on the main thread whatever thread onFinish is called
                // on.
                if (msg.what == 1) { //下载完成，跳转到选择页面
                    goChoosePage();
                }
            }
        };
    }

    private void setupDownloadListener() {
        DownLoadManager.getInstance().setOnDownLoadListener(new DownLoadListener() {

            @Override
            public void onStart() {
                Log.d(TAG, "下载开始");
            }

            @Override
            public void onProgress(int fileNum) {
                Log.d(TAG, "下载进度： " + fileNum);
            }

            @Override
            public void onFinish(List<TaskModel> taskModels) {
                Log.d(TAG, "onFinish: 下载完成回调：" + taskModels);
                // Stored before the message is posted, so goChoosePage reads this batch.
                finishList = taskModels;
                timeOutHandler.sendEmptyMessage(1);
            }

            @Override
            public void onFail(String reason) {
                // A failure is only logged here.
                Log.d(TAG, "下载失败: " + reason);
            }
        });
    }
}
