/*
 * Small system helpers: one saves the screen orientation in the shared settings, and another
 * checks whether location is turned on.
 */
package com.calvira.dradavo.util;

import android.content.Context;
import android.location.LocationManager;

import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.HashMap;

public class SystemUtil {
    public static void setScreenOrientation(int orientation) {
        // Uses the no-context settings instance, so getInstance(Context) must have run first.
        MapSettings.getInstanceNoContext().saveInt("AppScreenOrientation", orientation);
    }

    private static SimpleDateFormat timeFormater = new SimpleDateFormat("HH:mm:ss");
    private static HashMap<String, DecimalFormat> decimalFormats = new HashMap<>();

    public static boolean isLocationEnabled(Context context) {
        LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        // A missing location service counts as location being off.
        if (locationManager == null) return false;
        // GPS定位是否开启 || 网络定位是否开启  :  true
        return locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)
                || locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
    }
}
