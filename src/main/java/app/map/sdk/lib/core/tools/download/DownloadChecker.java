/*
 * Reports whether the active network is connected and can show a long toast when it is not. A
 * missing connectivity service, or no active network, counts as unavailable.
 */
package app.map.sdk.lib.core.tools.download;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.widget.Toast;

/**
 * 下载前检查网络是否可用
 */
public class DownloadChecker {

    public static boolean checkDownloadAvailable(Context context, boolean showMessage) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager == null ? null : manager.getActiveNetworkInfo();
        boolean available = info != null && info.isConnected();
        if (!available && showMessage) {
            Toast.makeText(context, "网络不可用，无法下载影像", Toast.LENGTH_LONG).show();
        }
        return available;
    }
}
