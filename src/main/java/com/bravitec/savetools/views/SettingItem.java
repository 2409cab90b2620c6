/*
 * Compound view for one settings row: it inflates its own layout, fills the title once from the
 * itemTitle XML attribute, and lets code change the right-hand text later through setContentText.
 */
package com.bravitec.savetools.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bravitec.savetools.R;

/**
 * 设置页的一行：左边标题（布局里的 itemTitle），右边内容
 */
public class SettingItem extends LinearLayout {
    private TextView contentTV;

    /**
     * This XML constructor is the only one, so the row must be declared in a layout, not made in
     * code from a Context alone.
     */
    public SettingItem(Context context, AttributeSet attrs) {
        super(context, attrs);
        LayoutInflater.from(context).inflate(R.layout.view_setting_item, this, true);
        TextView titleTV = findViewById(R.id.setting_item_title);
        contentTV = findViewById(R.id.setting_item_content);
        TypedArray array = context.obtainStyledAttributes(attrs, R.styleable.SettingItem);
        titleTV.setText(array.getString(R.styleable.SettingItem_itemTitle));
        // The TypedArray must be recycled after reading; the title has already been copied into
        // the view.
        array.recycle();
    }

    public void setContentText(String text) {
        contentTV.setText(text);
    }
}
