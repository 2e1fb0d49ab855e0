/*
 * Keeps one process-wide orientation value, which is portrait until setOrientation is called, and
 * answers landscape queries from it. It also checks whether GPS or network location is switched
 * on.
 */
package com.draderio.screen;

import android.content.Context;
import android.content.res.Configuration;
import android.location.LocationManager;

/**
 * 记录启动时锁定的屏幕方向，并判断定位服务是否开启
 */
public class OrientationHelper {
    /**
     * Static and unsynchronized, so every caller reads whatever value was set last.
     */
    private static int orientation = Configuration.ORIENTATION_PORTRAIT;

    public static void setOrientation(int value) {
        orientation = value;
    }

    public static int getOrientation() {
        return orientation;
    }

    public static boolean isLandscape() {
        return orientation == Configuration.ORIENTATION_LANDSCAPE;
    }

    /**
     * GPS 或网络定位任一开启即可
     */
    public static boolean isLocationEnabled(Context context) {
        LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        // A missing location service counts as location being disabled.
        if (lm == null) {
            return false;
        }
        return lm.isProviderEnabled(LocationManager.GPS_PROVIDER)
                || lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
    }
}
