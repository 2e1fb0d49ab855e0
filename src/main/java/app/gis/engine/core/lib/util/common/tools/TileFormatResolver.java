/*
 * Maps the active network to a code: -1 when not connected, 1 for Wi-Fi, 0 for anything else.
 */
package app.gis.engine.core.lib.util.common.tools;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * 判断当前网络类型，决定能否加载网络瓦片：-1 无网络，1 Wi-Fi，0 其他网络
 */
public class TileFormatResolver {

    private final Context context;

    public TileFormatResolver(Context context) {
        this.context = context;
    }

    public int getFormatType() {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A missing connectivity service is handled like having no network and gives -1.
        NetworkInfo info = manager == null ? null : manager.getActiveNetworkInfo();
        if (info == null || !info.isConnected()) {
            return -1;
        }
        // Any other connected type, for example mobile data, returns 0.
        return info.getType() == ConnectivityManager.TYPE_WIFI ? 1 : 0;
    }
}
