/*
 * Brings the app's launcher activity to the front whenever a broadcast arrives; the received
 * intent is never read, so every broadcast delivered here has the same effect.
 */
package com.tornelor.utils;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * 后台下载通知的点击与下载结束广播：把程序切回前台
 */
public class NotificationBroadcastReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        if (launch == null) {
            return;
        }
        launch.setPackage(null);
        // NEW_TASK lets the activity start from a receiver context, and RESET_TASK_IF_NEEDED lets
        // an existing task come forward.
        launch.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
        context.startActivity(launch);
    }
}
