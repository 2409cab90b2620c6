/*
 * Thin wrappers over LocalBroadcastManager for in-app broadcasts that carry only an action string;
 * a receiver registered for an action gets each send of it until it is unregistered.
 */
package com.bravitec.savetools.utils;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

/**
 * 应用内广播
 */
public class BroadcastUtil {

    public static void registerReceiver(Context context, BroadcastReceiver receiver, String action) {
        // Each call adds another registration; pair it with unregisterReceiver, which drops every
        // filter of that receiver.
        LocalBroadcastManager.getInstance(context).registerReceiver(receiver, new IntentFilter(action));
    }

    public static void unregisterReceiver(Context context, BroadcastReceiver receiver) {
        LocalBroadcastManager.getInstance(context).unregisterReceiver(receiver);
    }

    public static void sendBroadCast(Context context, String action) {
        // The intent carries no extras, and delivery happens later on the main thread, not inside
        // this call.
        LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent(action));
    }
}
