/*
 * Shows a titled web page: startWebActivity puts a title and a URL into intent extras, and
 * onCreate reads them back, sets the title text and loads the URL in the WebView, with the back
 * button finishing the activity.
 */
package com.bravitec.savetools.Me;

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
    private WebView webView;
    private ImageButton backBtn;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        StatusBarUtil.setTranslucentStatusBar(this);
        setContentView(R.layout.activity_web_st);
        title = findViewById(R.id.web_title);
        backBtn = findViewById(R.id.back_btn);
        webView = findViewById(R.id.st_web);

        Bundle bundle = getIntent().getExtras();
        String webTitle = bundle.getString("title");
        String url = bundle.getString("url");

        title.setText(webTitle);
        webView.loadUrl(url);

        backBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

    }

    /**
     * The extra keys "title" and "url" must match the ones onCreate reads.
     */
    static public void startWebActivity(Context context, String title, String url) {
        Intent intent = new Intent(context,STWebActivity.class);
        intent.putExtra("title",title);
        intent.putExtra("url",url);
        context.startActivity(intent);

    }
}
