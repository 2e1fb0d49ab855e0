/*
 * Reads this device's identifying values once, at construction, and compares them with the copy
 * kept in the device info file to decide the uid. The constructor reads the local values and then
 * requests the file copy through loadFileInfo. initUid reloads that copy before comparing, and the
 * two save methods write the local values to the file.
 */
package com.welleren;

import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.provider.Settings;
import android.util.DisplayMetrics;

import com.calvira.dradavo.error.ImmediateTask;
import com.welleren.crypto.DeviceInfoStore;
import com.welleren.device.DeviceInfo;

import java.util.UUID;

/**
 * 设备信息管理：本机设备信息、保存在设备信息文件中的信息，以及由两者比对得到的 uid
 */
public class DeviceInfoManager {
    private Context context;
    // 本机设备信息
    private DeviceInfo deviceInfo;
    // 设备信息文件中保存的设备信息，没有时为 null
    private DeviceInfo fileInfo;
    private String uid = "";

    public DeviceInfoManager(Context context) {
        this.context = context;
        this.deviceInfo = readLocalDeviceInfo(context);
        loadFileInfo();
    }

    private void loadFileInfo() {
        // fileInfo is assigned inside performTask. ImmediateTask decides when that runs, and
        // DeviceInfoStore receives the task itself as its argument.
        new ImmediateTask(context) {
            @Override
            public void performTask(Context context) {
                fileInfo = DeviceInfoStore.loadDeviceInfo(this);
            }
        };
    }

    private static DeviceInfo readLocalDeviceInfo(Context context) {
        String androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        // The MAC stays empty when the Wi-Fi service, its connection info or the address is
        // missing.
        String mac = "";
        WifiManager wifi = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        if (wifi != null) {
            WifiInfo info = wifi.getConnectionInfo();
            if (info != null && info.getMacAddress() != null) {
                mac = info.getMacAddress();
            }
        }
        DisplayMetrics dm = context.getResources().getDisplayMetrics();
        // A null ANDROID_ID becomes an empty string, and the density values and processor count
        // are turned into text with String.valueOf.
        return new DeviceInfo(androidId == null ? "" : androidId, Build.SERIAL, mac, Build.BOARD, Build.BRAND,
                Build.DEVICE, Build.DISPLAY, Build.HARDWARE, Build.MANUFACTURER, String.valueOf(dm.density),
                String.valueOf(dm.densityDpi), String.valueOf(Runtime.getRuntime().availableProcessors()));
    }

    /**
     * 本机与保存的设备信息对应同一设备时，uid 取保存的 uuid；否则为空
     */
    public void initUid() {
        loadFileInfo();
        // uid is cleared first, so a failed match never leaves an earlier uid in place.
        uid = "";
        if (fileInfo != null && DeviceInfoStore.matchDeviceInfo(fileInfo, deviceInfo)) {
            uid = fileInfo.getUuid();
        }
    }

    public String getUid() {
        return uid;
    }

    public DeviceInfo getDeviceInfo() {
        return deviceInfo;
    }

    public DeviceInfo getFileInfo() {
        return fileInfo;
    }

    /**
     * 以本机设备信息(新的 uuid)写入设备信息文件
     */
    public void saveDeviceInfo() {
        // Each call assigns a fresh 32-character hex uuid, because the four dashes of the
        // 36-character random UUID are removed; fileInfo is not changed here.
        deviceInfo.setUuid(UUID.randomUUID().toString().replace("-", ""));
        DeviceInfoStore.saveDeviceInfo(deviceInfo);
    }

    /**
     * 把本机设备信息作为保存的设备信息写入文件
     */
    public void initFileInfo() {
        DeviceInfoStore.saveDeviceInfo(deviceInfo);
        // fileInfo now refers to the same object as deviceInfo, so later changes to one, such as a
        // new uuid, show in both.
        fileInfo = deviceInfo;
    }
}
