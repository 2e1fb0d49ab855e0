package com.dradavo.update.grauscaleupdate;

import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.os.Build;
import android.provider.Settings;
import android.text.TextUtils;

import com.dradavo.update.grauscaleupdate.model.UpdateResult;
import com.calvira.dradavo.listener.ResultCallback;
import com.calvira.dradavo.util.AppInstaller;
import com.calvira.dradavo.util.MapSettings;
import com.calvira.dradavo.util.NetworkUtil;

import java.util.ArrayList;

public class UpdateManager {
    public static UpdateManager instance;

    private Context context;
    private Location location;
    public GrayscaleUpdater api;
    public String authCode;
    private String serverInfo;
    private String appId;
    private String deviceId;
    private String runMode;
    private String androidId;
    private String appVersion;

    private UpdateManager() {
    }

    private ResultCallback<String> updateCallback;

    private String versionCode = "1";

    /**
     * Upload app and device info
     */
    public void verifyUpdate(final ResultCallback<String> callback) {
        if (NetworkUtil.NetworkType.NETWORK_NO == NetworkUtil.getNetworkType() || !NetworkUtil.isNetworkAvailable()) {
            return;
        }

        if (api == null) {
            return;
        }
        api.uploadSoftwareInfo(appId, deviceId, androidId, versionCode, runMode, appVersion, location, callback);
    }

    /**
     * Check APK update
     */
    public void checkUpdate(final ResultCallback<UpdateResult> callback) {
        if (NetworkUtil.NetworkType.NETWORK_NO == NetworkUtil.getNetworkType() || !NetworkUtil.isNetworkAvailable()) {
            return;
        }

        if (api == null) {
            return;
        }
        api.checkUpdate(appId, deviceId, androidId, versionCode, appVersion, location, new ResultCallback<UpdateResult>() {

            @Override
            protected void onResult(int state, String message, UpdateResult result) throws Exception {
                if (callback != null) {
                    callback.dispatch(state, message, result);
                }
                if (state == 1000) {
                    // message holds "authCode:serverInfo"
                    String[] middle = message.split(":");
                    if (middle.length == 2) {
                        authCode = middle[0];
                        serverInfo = middle[1];
                    }
                    if (context != null) {
                        Intent updateDialog = new Intent(context, DialogActivity.class);
                        updateDialog.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        updateDialog.putExtra(UpdateConstants.INTENT_TYPE_KEY, UpdateConstants.TYPE_DOWNLOAD);
                        ArrayList<Location> locationList = new ArrayList<>();
                        locationList.add(location);
                        updateDialog.putParcelableArrayListExtra("Location", locationList);
                        updateDialog.putExtra(UpdateConstants.EXTRA_NEW_VERSION, result.getNewVersion());
                        updateDialog.putExtra(UpdateConstants.EXTRA_UPDATE_INFO, result.getUpdateInfo());
                        updateDialog.putExtra(UpdateConstants.EXTRA_FORCE_UPDATE, result.getForceUpdate());
                        context.startActivity(updateDialog);
                    }
                }
            }
        });
    }

    /**
     * Get instance
     */
    public static UpdateManager getInstance() {
        if (instance == null) {
            instance = new UpdateManager();
        }
        return instance;
    }


    /**
     * Initialize
     */
    public void init(Context context, String app_key, String device_id, String appVersionCode, String url, String BASE_URL_ALT) {
        // Data initialize
        this.context = context;
        this.appId = app_key;
        this.deviceId = device_id;
        int versionCode = AppInstaller.getAppVersionCode(context);
        this.appVersion = versionCode + "";
        if (TextUtils.isEmpty(appVersionCode)) {
            this.androidId = context != null ? Settings.System.getString(context.getContentResolver(), "android_id") : "";
        } else {
            this.androidId = appVersionCode;
        }
        this.runMode = url;
        api = new GrayscaleUpdater(context);
    }

    public void startLocationService(ResultCallback<String> callback) {
        this.updateCallback = callback;
        if (context == null) {
            return;
        }
        if (!DeviceInfo.isServiceRunning(context, UpdateLocationService.class.getName())) {
            Intent intent = new Intent(context, UpdateLocationService.class);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                context.startForegroundService(intent);
            } else {
                context.startService(intent);
            }
        }
    }

    public void onLocationChanged(Location location) {
        if (location == null) {
            // Fall back to the stored "lon:lat" location
            String locationInfo = MapSettings.getInstanceNoContext().getStoredString(UpdateConstants.TYPE_UPDATE_LOCATION);
            if (!TextUtils.isEmpty(locationInfo) && locationInfo.contains(":")) {
                String[] info = locationInfo.split(":");
                if (info.length == 2) {
                    Location tempLocation = new Location("UPDATE");
                    tempLocation.setLongitude(Double.parseDouble(info[0]));
                    tempLocation.setLatitude(Double.parseDouble(info[1]));
                    tempLocation.setTime(System.currentTimeMillis());
                    this.location = tempLocation;
                }
            }
        } else {
            this.location = location;
        }
        String locationStr = "";
        if (location != null) {
            locationStr = location.getLongitude() + "   " + location.getLatitude();
        }
        // Stop location service
        if (context != null && DeviceInfo.isServiceRunning(context, UpdateLocationService.class.getName())) {
            Intent intent = new Intent(context, UpdateLocationService.class);
            context.stopService(intent);
        }
        if (updateCallback != null) {
            updateCallback.dispatch(UpdateConstants.LOCATION_FINISHED_CODE, "\u83b7\u53d6\u4f4d\u7f6e\u7ed3\u675f", locationStr);
        }
    }

    /**
     * Set run mode
     */
    public void setRunMode(String runMode) {
        this.runMode = runMode;
    }
}
