/*
 * Waits for the network to come back, holding one receiver at a time in the static current field.
 * register replaces any earlier receiver. onReceive acts on a connectivity broadcast only when it
 * finds an active, connected network: it unregisters itself and then calls the callback with
 * status 0. unregister does nothing unless the given activity owns the current receiver.
 */
package com.dradavo.update.bean;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.calvira.dradavo.listener.ResultCallback;

/**
 * 网络状态观察者：网络恢复连接时通知一次回调(状态 0)，然后自动注销
 */
public class NetStateReceiver extends BroadcastReceiver {
    /**
     * A single receiver is kept for the whole process, not one per activity.
     */
    private static NetStateReceiver current;
    private Activity activity;
    private ResultCallback<Object> callback;

    private NetStateReceiver(Activity activity, ResultCallback<Object> callback) {
        this.activity = activity;
        this.callback = callback;
    }

    /**
     * 在 activity 上注册观察者，已有的观察者先注销
     */
    public static synchronized void register(Activity activity, ResultCallback<Object> callback) {
        // Passing the current receiver's own activity makes sure the previous registration is
        // removed before the new one replaces it.
        unregister(current == null ? null : current.activity);
        current = new NetStateReceiver(activity, callback);
        activity.registerReceiver(current, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
    }

    public static synchronized void unregister(Activity activity) {
        if (current != null && current.activity == activity) {
            try {
                activity.unregisterReceiver(current);
            } catch (IllegalArgumentException e) {
                // 已注销
            }
            current = null;
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager == null ? null : manager.getActiveNetworkInfo();
        if (info != null && info.isConnected()) {
            // Unregistering before dispatching means a callback that calls register again keeps
            // its new receiver instead of having it removed afterwards.
            unregister(activity);
            callback.dispatch(0, "", null);
        }
    }
}
