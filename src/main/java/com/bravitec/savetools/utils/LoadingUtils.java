/*
 * Shows a non-cancelable loading dialog and keeps it in a static field. showLoading replaces that
 * reference with the newest dialog, and hideLoading dismisses whichever dialog was stored last.
 */
package com.bravitec.savetools.utils;

import android.content.Context;

import com.android.tu.loadingdialog.LoadingDailog;

public class LoadingUtils {

    static LoadingDailog loadingDailog;

    public static void showLoading(String message, Context context){
        LoadingDailog dialog = new LoadingDailog.Builder(context)
                .setMessage(message)
                .setCancelable(false)
                .setCancelOutside(false)
                .create();
        dialog.show();
        loadingDailog = dialog;
    }

    public static void hideLoading(){
        if (loadingDailog != null){
            // dismiss removes the dialog's window, so it does not outlive its activity.
            loadingDailog.dismiss();
        }
    }

}
