/*
 * Supplies the loading library with a view that shows a tip text. A tip set before inflation is
 * applied by onCreateView, and one set afterwards is pushed straight to the live TextView by
 * setTips.
 */
package com.bravitec.savetools.alert;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.dyhdyh.widget.loading.factory.LoadingFactory;
import com.bravitec.savetools.R;

public class CustomLoadingFactory implements LoadingFactory {
    private String tips;
    private TextView textView;

    @Override
    public View onCreateView(ViewGroup container) {
        View inflate = LayoutInflater.from(container.getContext()).inflate(R.layout.loading_process_dialog_color, container, false);
        textView = inflate.findViewById(R.id.loading_text);
        textView.setText(tips);
        return inflate;
    }

    public void setTips(String tips){
        this.tips = tips;
        if(this.textView!=null) this.textView.setText(tips);
    }


}
