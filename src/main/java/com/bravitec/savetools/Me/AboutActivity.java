/*
 * Shows the About text on the InfoActivity page, with the app's version name and code formatted
 * in, e.g. "v1.2(12)".
 */
package com.bravitec.savetools.Me;

import android.os.Bundle;

import com.bravitec.savetools.utils.Tools;

/**
 * 关于我们
 */
public class AboutActivity extends InfoActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // When package info can't be read, Tools gives "" and 0, so the text reads "v(0)".
        showInfo("关于我们", String.format("一键存图 v%s(%d)\n\n粘贴分享链接，一键保存网页中的图片和视频到相册。",
                Tools.getAppVersionName(this), Tools.getAppVersionCode(this)));
    }
}
