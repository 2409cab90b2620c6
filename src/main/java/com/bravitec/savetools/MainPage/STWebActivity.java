/*
 * Shows a web page in an activity with a title bar. startWebActivity packs a title and a URL into
 * the launching Intent as extras, and onCreate reads them back under the same "title" and "url"
 * keys, sets the title text and loads the URL into the WebView. The back button finishes the
 * activity.
 */
package com.bravitec.savetools.MainPage;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.bravitec.savetools.R;
import com.bravitec.savetools.utils.StatusBarUtil;

public class STWebActivity extends AppCompatActivity {
    private TextView title;

    private ImageButton backBtn;

    private WebView webView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        StatusBarUtil.setTranslucentStatusBar(this);
        setContentView(R.layout.activity_web_st);

        title = findViewById(R.id.web_title);
        backBtn = findViewById(R.id.back_btn);
        webView = findViewById(R.id.st_web);
        // The activity expects to be started through startWebActivity, because the extras bundle
        // and both of its keys are read without checks.
        Bundle bundle = this.getIntent().getExtras();
        String titleStr = bundle.getString("title");
        String urlStr = bundle.getString("url");

        title.setText(titleStr);
        webView.loadUrl(urlStr);
        backBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }
    /**
     * 跳转网页
     */
    public static void startWebActivity(Context context, String title, String url) {
        Intent intent = new Intent(context, STWebActivity.class);
        intent.putExtra("title", title);
        intent.putExtra("url", url);
        context.startActivity(intent);
    }
}
