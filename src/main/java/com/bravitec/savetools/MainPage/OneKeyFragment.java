/*
 * Takes a link that is pasted, typed or shared in and loads it in an embedded WebView. A timer
 * then analyses the loaded page once per second for media, and the media it finds are handed to
 * DownLoadManager; finished results open ChooseActivity. Control runs from getBtn or
 * loadShareMessage into loadUrl, which checks login and quota, picks a user agent, clears earlier
 * results and starts the timer. onPageFinished sets webLoadFinish, after which each tick posts
 * message 2 (analyseWebView → startDownloadTasks). Download completion posts message 1
 * (checkResult). After 60 ticks timeEnd is set and checkResult gives its final answer. The flags
 * havePushChooseAC, waitVideo and timeEnd, shared across these paths, decide whether checkResult
 * acts.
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
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.ValueCallback;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.github.ybq.android.spinkit.SpinKitView;
import com.bravitec.savetools.ChoosePage.ChooseActivity;
import com.bravitec.savetools.IAP.IAPManager;
import com.bravitec.savetools.Login.LoginManager;
import com.bravitec.savetools.R;
import com.bravitec.savetools.alert.CommonAlert;
import com.bravitec.savetools.database.DataService;
import com.bravitec.savetools.http.HttpManager;
import com.bravitec.savetools.model.FileType;
import com.bravitec.savetools.model.TaskModel;
import com.bravitec.savetools.utils.DownLoadListener;
import com.bravitec.savetools.utils.DownLoadManager;
import com.bravitec.savetools.utils.Tools;
import com.bravitec.savetools.utils.WebTools;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class OneKeyFragment extends Fragment {
    private static final String TAG = "MyTag";
    private Context context;
    private Button pasteBtn;
    private Button copyBtn;
    private Button goWebBtn;
    private EditText textV;
    private WebView webView;
    private SpinKitView spinKitView;
    private ImageView iconIV;
    private TextView tipsV;
    private Button getBtn;
    /**
     * Last finished page URL other than about:blank, used only in the log line of checkResult.
     */
    private String lastUrl;
    private Boolean pcUA = false;
    /**
     * True for kuaishou and douyin links, so checkResult holds out for a successful VIDEO task
     * until the timeout; a page landing on haohuo.jinritemai.com clears it.
     */
    private Boolean waitVideo = false;
    private String defaultUA;//系统默认ua
    /**
     * Boxed and null until initViews calls hideLoading, which sets it before any click can unbox
     * it.
     */
    private Boolean loading;

    private Boolean vkComFirst = true;//设置vk.com网址，后续会重定向，只需要第一次
    /**
     * Cleared on each load and replaced by the list that the download listener's onFinish
     * delivers.
     */
    private List<TaskModel> finishList = new ArrayList<>();
    /**
     * Bound to the main looper so that checkResult and analyseWebView run on the UI thread even
     * though the Timer posts from its own thread.
     */
    private Handler timeOutHandler;
    /**
     * Once true, checkResult returns at once; it is set when ChooseActivity is started, when a run
     * is cancelled or when the browser is opened, and is cleared again in loadUrl.
     */
    private Boolean havePushChooseAC = false;
    private Boolean webLoadFinish=false;
    /**
     * Ticks since the load began; 60 ticks at one per second make the timeout.
     */
    private int timeCount;
    private Boolean timeEnd =false;
    private Timer timer;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }


    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.one_key_fragment, container, false);
        initViews(view);    //初始化控件
        // context is assigned after initViews, but the click listeners only read it when tapped.
        this.context = getActivity();
        return view;
    }

    private void initViews(View view) {
        pasteBtn = view.findViewById(R.id.pasteBtn);
        copyBtn = view.findViewById(R.id.copyBtn);
        goWebBtn = view.findViewById(R.id.webViewBtn);
        textV = view.findViewById(R.id.editV);
        webView = view.findViewById(R.id.webView);
        spinKitView = view.findViewById(R.id.spin_kit);
        iconIV = view.findViewById(R.id.main_icon);
        tipsV = view.findViewById(R.id.tips_text);
        getBtn = view.findViewById(R.id.getBtn);
        setupButtonClicks();
        setupWebView();
        hideLoading();
        // Created last; the timer that sends to it exists only after loadUrl.
        timeOutHandler = getTimeOutHandler();
    }


    @Override
    public void onResume() {
        super.onResume();
        Log.d(TAG, "主页 fragment onResume: ");
        // Resuming stops any running analysis ticks, for example on return from ChooseActivity,
        // but leaves the loading views as they are.
        if (timer != null) {
            Log.d(TAG, "取消分析计时器");
            timer.cancel();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        Log.d(TAG, " 主页 fragment onPause:");

    }

    private void setupButtonClicks() {
        pasteBtn.setOnClickListener(v -> {
            String val = Tools.getClipBoardString(context);
            if (val != null) {
                textV.setText(val);
            }
        });

        copyBtn.setOnClickListener(v -> copyBtnAction());
        goWebBtn.setOnClickListener(v -> webOpenUrl());
        getBtn.setOnClickListener(v -> {
            // The same button starts a run or, while loading, cancels it.
            if (loading) {
                hideLoading();
                // A cancelled analysis stops its timer, and the checks still pending return early.
                havePushChooseAC = true;
                if (timer != null) {
                    timer.cancel();
                }
            } else {
                String url = Tools.getFirstLink(textV.getText().toString());
                if (url == null) {
                    Tools.showToast("请输入有效地址！", context);
                    return;
                }
                loadUrl(url);
                // The visit is reported even when loadUrl returned early for login, quota or a
                // Taobao short link.
                HttpManager.getInstance().websiteVisit(context,url,textV.getText().toString());
            }
        });
    }

    private void webOpenUrl() {
        hideLoading();
        havePushChooseAC = true;
        if (timer != null) {
            timer.cancel();
        }
        String url = Tools.getFirstLink(textV.getText().toString());
        WebViewActivity.goWebViewActivity(context,url,"none");
    }

    private void copyBtnAction() {
        if (Tools.copyStr(textV.getText().toString(), context)) {
            Tools.showToast("复制成功", context);
        }
    }

    private void checkResult() {
        if (havePushChooseAC) {
            return;
        }
        // For example, if a douyin link finishes with only image tasks, this returns and waits;
        // once timeEnd is true, those images are accepted.
        if (waitVideo && !timeEnd) {
            Boolean flag = false;
            for (TaskModel model : finishList) {
                if (model.getType() == FileType.VIDEO && model.getSuccess()) {
                    Log.i(TAG, "checkResult: " + model);
                    flag = true;
                }
            }
            if (!flag) {
                Log.d(TAG, "checkResult: 没有抖音快手视频" + lastUrl);
                return;
            }
        }
        if (getActivity() == null) {
            Log.d(TAG, "one key fragment has no activity");
            return;
        }
        // Any finished task, of any type, is enough to open ChooseActivity and use up one count.
        if (finishList.size() > 0) {
            hideLoading();
            havePushChooseAC = true;
            Intent intent = new Intent(context, ChooseActivity.class);
            intent.putParcelableArrayListExtra("dataList", (ArrayList) finishList);
            startActivity(intent);
            DataService.getInstance().consumeOneCount(context);
        } else if (timeEnd) {
            hideLoading();
            CommonAlert alert = new CommonAlert(context, "提示", "没有图片或者视频，可以试试浏览器打开", "取消", "打开", new CommonAlert.ClickListener() {
                @Override
                public void onClick(int which) {
                    if (which == 1) {
                        webOpenUrl();
                    }
                }
            });
            alert.setMessageCenter();
            alert.show();
        }
    }

    /**
     * Login and remaining-quota checks come before any state is reset, so a refused request leaves
     * the previous run untouched.
     */
    private void loadUrl(String url) {
        if(!LoginManager.isLogin()){
            LoginManager.startLoginActivity(context);
            return;
        }
        if (!DataService.getInstance().serviceEnable()) {
            CommonAlert alert = new CommonAlert(context, "提示", "剩余次数已用完，是否获取更多次数？", "取消", "获取", new CommonAlert.ClickListener() {
                @Override
                public void onClick(int which) {
                    if (which == 1) {
                        IAPManager.getInstance().startProductActivity(context);
                    }
                }
            });
            alert.setMessageCenter();
            alert.show();
            return;
        }

        // Reset before the null and Taobao exits, so a later checkResult from an old run can act
        // again.
        havePushChooseAC = false;
        if (url == null) {
            return;
        }
        // Taobao short links leave this screen with no loading state or timer.
        if (checkTaobao(url)){
            return;
        }

        showLoading();
        timeCount =0;
        timeEnd =false;
        vkComFirst = true;
        if (timer != null) {
            timer.cancel();
        }
        timer = new Timer();

        // The first tick comes after 10 ms and then one every second. A new Timer is created for
        // each load, and the previous load's timer is cancelled first.
        timer.scheduleAtFixedRate(getTimerTask(), 10, 1000);
        webLoadFinish =false;

        // Old results and download tasks are dropped before the listener is set again, so the
        // earlier link's files can't reach this run.
        finishList.clear();
        DownLoadManager.getInstance().cleanTasks();
        setupDownloadListener();
        // For example, a link containing "douyin" loads with the PC user agent; other links get
        // back the default captured in setupWebView.
        if (url.contains("douyin") || url.contains("xhslink")) {
            pcUA = true;
            webView.getSettings().setUserAgentString(Tools.getPCUserAgent());
        } else {
            pcUA = false;
            webView.getSettings().setUserAgentString(defaultUA);
        }

        if (url.contains("kuaishou") || url.contains("douyin")) {
            waitVideo = true;
        } else {
            waitVideo = false;
        }
        webView.loadUrl(url);
        Log.i(TAG, "加载url : " + url);
        textV.setText(url);
    }

    /**
     * Runs on the Timer's thread. Every tick after the page has finished posts another analysis,
     * so analysis repeats each second. Tick n falls about 10 + (n−1)×1000 ms after start, so tick
     * 60 comes near 59 s; at that tick both messages may be sent, analysis first.
     */
    private TimerTask getTimerTask(){
        return new TimerTask()
        {
            public void run()
            {
                timeCount++;
                if (webLoadFinish){
                    sendTimerAction(2);
                }
                Log.d(TAG, "分析url计数器 ： "+ timeCount);
                // After cancel no more ticks arrive, so message 1 from here is the last scheduled
                // check of the run.
                if (timeCount >= 60) {
                    timer.cancel();
                    timeCount =0;
                    timeEnd =true;
                    sendTimerAction(1);
                }
            }
        };
    }
    private void sendTimerAction(int tag){
        timeOutHandler.sendEmptyMessage(tag);
    }
    /**
     * what 1 runs checkResult and what 2 runs analyseWebView; other values do nothing.
     */
    private Handler getTimeOutHandler(){
        return new Handler(Looper.getMainLooper()){
            @Override
            public void handleMessage(@NonNull Message msg) {
                switch (msg.what){
                    case 1:
                        checkResult();break;
                    case 2:
                        analyseWebView();break;
                }
            }
        };
    }

    /**
     * Set again for each load on the DownLoadManager singleton. The finished list goes through the
     * handler so that checkResult runs on the main thread.
     */
    private void setupDownloadListener() {
        DownLoadManager.getInstance().setOnDownLoadListener(new DownLoadListener() {
            @Override
            public void onStart() {
                Log.d(TAG, "下载开始");
            }

            @Override
            public void onProgress(int progress) {
                Log.d(TAG, "下载进度： " + progress);

            }

            @Override
            public void onFinish(List<TaskModel> tasks) {
                Log.d(TAG, "onFinish: 下载完成回调：" + tasks);
                // Replaces the list rather than adding to it, so each onFinish shows the whole
                // result set.
                finishList = tasks;
                sendTimerAction(1);
            }

            @Override
            public void onFail(String fail) {
                Log.d(TAG, "下载失败: " + fail);
            }
        });
    }
    private void setupWebView() {
        webView.getSettings().setJavaScriptEnabled(true);

        // Read before any override, so loadUrl can go back to it after a PC user agent was set.
        defaultUA = webView.getSettings().getUserAgentString();
        Log.d(TAG, "defaultUA =  " + defaultUA);

        webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setSupportZoom(true);
        webView.getSettings().setBuiltInZoomControls(true);
        webView.getSettings().setUseWideViewPort(true);
        webView.getSettings().setLoadWithOverviewMode(true);
        webView.getSettings().setDomStorageEnabled(true);


        WebViewClient client = new WebViewClient() {
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
                Log.d(TAG, "开始加载url:onPageStarted: " + url);
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                String url = request.getUrl().toString();
                Log.i(TAG, "shouldOverrideUrlLoading: " + url);
                // Non-http schemes are swallowed by returning true; http and https load as usual.
                if (url.startsWith("http")) {
                    return super.shouldOverrideUrlLoading(view, request);
                } else {
                    return true;
                }
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                // Set before the about:blank check, so even a blank page lets the timer start
                // analysing.
                webLoadFinish =true;
                Log.d(TAG, "完成加载url onPageFinished: " + url);
                if (url.equals("about:blank")) {
                    Log.d(TAG, "url 为空白页，跳过： " + url);
                    return;
                }
                lastUrl = url;
                if (url.contains("haohuo.jinritemai.com")) {
                    waitVideo = false;
                }
                // Clicks the second img element on the page (index 1) and skips the vk.com
                // handling.
                if (url.contains("m.taobao")) {
                    webView.evaluateJavascript("document.getElementsByTagName('img')[1].click();", new ValueCallback<String>() {
                        @Override
                        public void onReceiveValue(String value) {
                            Log.d(TAG, "click图片结果： " + value);
                        }
                    });
                    return;
                }
                // Only on the first vk.com page of a load, and only for a non-video URL, the page
                // is resolved to a video URL that is then loaded. The callback checks vkComFirst
                // again, so only one redirect happens until loadUrl resets it.
                if (url.contains("vk.com") && vkComFirst && !url.contains("video")){
                    WebTools.analyseVkComUrl(view, new WebTools.vkComVideoUrlCallback() {
                        @Override
                        public void videoUrl(String url) {
                            if (url != null && vkComFirst){
                                vkComFirst = false;
                                webView.loadUrl(url);
                                Log.i(TAG, "加载url : " + url);
                                textV.setText(url);
                            }
                        }
                    });
                    return;
                }
            }
        };
        webView.setWebViewClient(client);
    }

    private void analyseWebView() {
        // Tasks come back through the callback and go straight to the download queue; the result
        // arrives later through the download listener.
        WebTools.analyseWeb(webView, new WebTools.TaskResultCallBack() {
            @Override
            public void getTasks(List<TaskModel> tasks) {
                Log.d(TAG, "分析完网页后返回任务数组： " + tasks);
                startDownloadTasks(tasks);
            }
        });
    }

    private void startDownloadTasks(List<TaskModel> tasks) {
        // An empty analysis adds nothing, so the next tick can try again.
        if (tasks.size() == 0) {
            return;
        }
        DownLoadManager.getInstance().addDownLoadTasks(tasks, context);
    }

    public void loadShareMessage(String msg) {
        // webView is null until onCreateView has run, and then a shared message is dropped.
        if (webView==null){
            return;
        }
        String url = Tools.getFirstLink(msg);
        loadUrl(url);
        HttpManager.getInstance().websiteVisit(context,url,msg);
    }


    /**
     * Views are null-checked so this and hideLoading can be called before the layout is bound.
     */
    public void showLoading() {
        loading = true;
        if (spinKitView != null) {
            spinKitView.setVisibility(View.VISIBLE);
        }
        if (tipsV != null) {
            tipsV.setVisibility(View.VISIBLE);
            tipsV.setText("高级人工智能小A正在为您分析中...");
        }
        if (iconIV != null) {
            iconIV.setVisibility(View.INVISIBLE);
        }
        if (getBtn != null) {
            getBtn.setText("处理中，请稍后....");
        }
    }

    public void hideLoading() {
        loading = false;
        if (spinKitView != null) {
            spinKitView.setVisibility(View.INVISIBLE);
        }
        if (tipsV != null) {
            tipsV.setVisibility(View.INVISIBLE);
            tipsV.setText("小A正在等待工作");
        }
        if (iconIV != null) {
            iconIV.setVisibility(View.VISIBLE);
        }
        if (getBtn != null) {
            getBtn.setText("一键保存");
        }
    }

    //淘宝短链接交给网页页面打开
    private Boolean checkTaobao(String url){
        // Returning true tells loadUrl the link was handed off and no analysis should start.
        if (url.contains("m.tb.cn")) {
            WebViewActivity.goWebViewActivity(context,url,"taobao");
            return true;
        }
        return false;
    }


}
