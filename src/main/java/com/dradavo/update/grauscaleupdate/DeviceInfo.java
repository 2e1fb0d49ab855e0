/*
 * Checks whether a service is running by scanning ActivityManager's list of running services for a
 * component class name equal to the given one.
 */
package com.dradavo.update.grauscaleupdate;

import android.app.ActivityManager;
import android.content.Context;

import java.util.List;

/**
 * 设备运行状态
 */
public class DeviceInfo {

    /**
     * 类名为 serviceClassName 的服务是否正在运行
     */
    public static boolean isServiceRunning(Context context, String serviceClassName) {
        ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningServiceInfo> services = activityManager.getRunningServices(Integer.MAX_VALUE);
        for (ActivityManager.RunningServiceInfo info : services) {
            // The match is exact and case-sensitive against the fully qualified class name.
            if (info.service.getClassName().equals(serviceClassName)) {
                return true;
            }
        }
        return false;
    }
}
