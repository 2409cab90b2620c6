/*
 * Shows the frequently asked questions, three questions with their answers, on the InfoActivity
 * page once its layout is set.
 */
package com.bravitec.savetools.Me;

import android.os.Bundle;

/**
 * 常见问题
 */
public class QuestionActivity extends InfoActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        showInfo("常见问题", "1. 怎么保存？\n在其他应用里复制分享链接，回到主页点“粘贴”，再点“一键保存”，选好图片或视频后保存到相册。\n\n"
                + "2. 没有找到图片或视频？\n可以点“网页打开”，在网页里操作后再按保存。\n\n"
                + "3. 保存后在哪里？\n在相册的“一键存图相册”里。");
    }
}
