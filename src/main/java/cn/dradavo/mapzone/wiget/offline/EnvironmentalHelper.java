/*
 * Watches network changes through a broadcast receiver and derives an online flag by comparing the
 * new network type with the type seen at the previous change. Each change is reported to one
 * StateListener with event code 2.
 */
package cn.dradavo.mapzone.wiget.offline;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * why：【监测】离线模式状态获取
 */
public class EnvironmentalHelper {
    // 网络类型：0 无网络，1 移动网络，2 WIFI
    private int lastType;
    private int currentType;

    private boolean online;

    private StateListener listener;

    /**
     * Previous type 2 means online unless there is now no network. Previous type 1 means online
     * only if now on type 2. Previous type 0 leaves the flag unchanged, and it starts as false.
     * For example, going from 1 to 2 sets online to true. The flag is passed as the listener's
     * second argument.
     */
    private void notifyListener(int event) {
        if (lastType == 2) {
            online = currentType != 0;
        } else if (lastType == 1) {
            online = currentType == 2;
        }
        if (listener != null) {
            listener.onStateChanged(event, online);
        }
    }

    /**
     * Only an active, available mobile or Wi-Fi connection maps to 1 or 2. Any other network type,
     * or no network, maps to 0.
     */
    private int currentNetworkType(Context context) {
        ConnectivityManager connMgr = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();
        if (networkInfo != null && networkInfo.isAvailable()) {
            int type = networkInfo.getType();
            switch (type) {
                case ConnectivityManager.TYPE_MOBILE:
                    return 1;
                case ConnectivityManager.TYPE_WIFI:
                    return 2;
                default:
                    break;
            }
        }
        // 没有网络
        return 0;
    }

    public interface StateListener {
        void onStateChanged(int event, boolean offline);
    }


    /**
     * 监听网络变化的广播接收器
     */
    public class NetWorkStateReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            currentType = currentNetworkType(context);

            // Each change is judged against the type stored at the previous change.
            notifyListener(2);
            lastType = currentType;
        }
    }


}
