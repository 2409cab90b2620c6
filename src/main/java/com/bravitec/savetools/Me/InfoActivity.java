/*
 * Base page for the info screens: onCreate sets a transparent status bar, the shared layout and a
 * back button that closes the page, then subclasses pass a title and body text to showInfo.
 */
package com.bravitec.savetools.Me;

import android.os.Bundle;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.bravitec.savetools.R;
import com.bravitec.savetools.utils.StatusBarUtil;

/**
 * 只有标题、返回按钮和一段文字的页面
 */
public class InfoActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        StatusBarUtil.setTranslucentStatusBar(this);
        setContentView(R.layout.activity_info);
        findViewById(R.id.back_btn).setOnClickListener(v -> finish());
    }

    /**
     * Must run after onCreate has set the layout, because both views are looked up in it;
     * subclasses call it right after super.onCreate.
     */
    protected void showInfo(String title, String content) {
        ((TextView) findViewById(R.id.web_title)).setText(title);
        ((TextView) findViewById(R.id.info_content)).setText(content);
    }
}
