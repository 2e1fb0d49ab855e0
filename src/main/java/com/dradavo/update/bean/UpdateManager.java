/*
 * Provides a process-wide singleton that schedules and throttles update checks for an activity.
 * checkUpdate waits until SHOW_DELAY_MS has passed since its first call; checkIfDue then requests
 * the latest version at most once per CHECK_INTERVAL_MS, counting only successful checks. Results
 * flow through UpdateCallback to UpdateResultTask, which writes lastCheckTime,
 * lastPromptVersionCode and latestInfo back here. checkUpdate and release do nothing until
 * setAuthInfo receives both codes.
 */
package com.dradavo.update.bean;

import android.app.Activity;
import android.text.TextUtils;
import android.view.View;

import com.calvira.dradavo.listener.ResultCallback;
import com.calvira.dradavo.util.AppInstaller;
import com.calvira.dradavo.util.HttpUtil;

import java.util.List;

/***********************************************************************************************
 * 应用更新管理器。<br>
 ***********************************************************************************************/
public class UpdateManager {

    private static UpdateManager instance = new UpdateManager();

    /**
     * Both values are public and mutable: SHOW_DELAY_MS is 30 s and CHECK_INTERVAL_MS is 1,800,000
     * ms, or 30 minutes.
     */
    public static int SHOW_DELAY_MS = 30000;
    public static int CHECK_INTERVAL_MS = 1000 * 60 * 30;

    private Runnable delayedCheckTask = null;
    private boolean configured = false;
    private Activity currentActivity;
    /**
     * Set on the first scheduleCheck call and never reset, so the delay always counts from that
     * first call.
     */
    private long lastShownTime;

    /***************************************************************
     * Constructor.
     ***************************************************************/

    private UpdateManager() {
    }

    // --------------------------------------------------
    // 私有方法。
    // --------------------------------------------------

    /***************************************************************
     * 延迟检查版本更新。
     ****************************************************************/

    private boolean scheduleCheck(final Activity activity) {
        // 检查延时时间已经到了未？
        if (lastShownTime <= 0) {
            lastShownTime = System.currentTimeMillis();
        }

        // On the first call, delta is 30000 and the check is posted 31000 ms later; a call made 40
        // s after the first gives -10000, so the caller checks at once.
        long delta = SHOW_DELAY_MS - (System.currentTimeMillis() - lastShownTime);
        if (delta <= 0) {
            return false;
        }

        // 延时检查版本更新。
        View view = activity.getWindow().getDecorView();
        delayedCheckTask = new Runnable() {
            @Override
            public void run() {
                checkIfDue(activity, false);
            }
        };
        // Posted one second past the remaining delay; the task calls checkIfDue directly, so it
        // never reschedules itself.
        view.postDelayed(delayedCheckTask, delta + 1000);
        return true;
    }

    // --------------------------------------------------
    // 公共方法。
    // --------------------------------------------------

    /***************************************************************
     * 获取当前管理单例。
     ***************************************************************/

    public static UpdateManager getInstance() {
        return instance;
    }

    /***************************************************************
     * 初始化组件。
     ***************************************************************/

    public void setAuthInfo(String appCode, String authCode) {
        // The appCode argument is stored in appId and authCode in appCode; requestUpdate and
        // fetchUpdateLogs pass them on in that order.
        this.appId = appCode;
        this.appCode = authCode;
        if (TextUtils.isEmpty(appCode) || TextUtils.isEmpty(authCode)) {
            this.configured = false;
        } else {
            this.configured = true;
        }
    }

    /**
     * 检查版本更新。
     */
    public void checkUpdate(Activity activity) {

        // Without both codes from setAuthInfo this returns early and leaves currentActivity
        // unchanged.
        if(!configured) {
            return;
        }

        this.currentActivity = activity;

        // 延时检查版本更新。
        if (scheduleCheck(activity)) {
            return;
        }

        // 默认检查到期时间。
        checkIfDue(activity, false);
    }

    // --------------------------------------------------
    // 公共方法。
    // --------------------------------------------------

    /***************************************************************
     * 检查是否到期了。
     * 达到检查到期时间时，检查版本更新。
     ***************************************************************/

    public void checkIfDue(Activity activity, boolean forceCheck) {
        // 应用更新检查。
        if(System.currentTimeMillis() - lastCheckTime >= CHECK_INTERVAL_MS) {
            requestUpdate(activity, appId, appCode, forceCheck);
        }
    }


    /***************************************************************
     *  销毁管理器。
     ***************************************************************/

    public void release(Activity activity) {

        if(!configured) {
            return;
        }
        // Removes a check posted by scheduleCheck so that it does not run after release.
        if (delayedCheckTask != null) {
            View view = activity.getWindow().getDecorView();
            view.removeCallbacks(delayedCheckTask);
            delayedCheckTask = null;
        }

        // 注销网络状态观察者。
        NetStateReceiver.unregister(activity);

        // If checkCallback still fires later, currentActivity is null here and requestUpdate
        // returns at once.
        currentActivity = null;
    }

    /***************************************************************
     * 处理活动结果中的请求编码。
     ***************************************************************/

    public void handleRequestCode(Activity activity, int requestCode) {
        // Any other request code is ignored, and nothing happens when AppInstaller has no recorded
        // APK.
        if(requestCode == 653) {

            // 安装上次下载的应用。
            String installApk = AppInstaller.getLastInstallApk();
            if(!TextUtils.isEmpty(installApk)) {
                AppInstaller.installApk(activity, installApk);
            }
        }
    }

    private String appId;
    private String appCode;
    long lastCheckTime;
    long lastPromptVersionCode;
    ResultCallback updateListener;
    AppVersionInfo latestInfo;

    /***************************************************************
     * 请求检查应用程序的版本更新。
     ***************************************************************/
    public void requestUpdate(Activity activity, String appId, String appCode, boolean alert) {

        // A null activity, no network or missing codes end the request with no callback or toast;
        // alert becomes UpdateCallback.showToast.
        if(activity == null) {
            return;
        }
        // 网络可用否？
        if(!HttpUtil.isNetworkAvailable(activity)) {
            return;
        }
        // 必要的参数为空。
        if(TextUtils.isEmpty(appId) || TextUtils.isEmpty(appCode)) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                }
            });
            return;
        }

        // 获取最新版本中。
        UpdateHelper.fetchLatestVersion(activity, appId, appCode, new UpdateCallback(this, activity, alert));
    }

    /**
     * UpdateResultTask registers this with NetStateReceiver after a -2 result; a non-negative
     * state re-enters checkIfDue for the activity last given to checkUpdate.
     */
    ResultCallback<Object> checkCallback = new ResultCallback<Object>() {
        @Override
        protected void onResult(int state, String message, Object data) throws Exception {
            if(state >= 0) {
                checkIfDue(currentActivity, false);
            }
        }
    };

    // --------------------------------------------------
    // 公共方法。
    // --------------------------------------------------

    /***************************************************************
     * 获取更新日志。
     ***************************************************************/

    public void fetchUpdateLogs(Activity context, ResultCallback<List<UpdateLog>> callback) {
        // Passes appId and appCode from setAuthInfo as the authCode and deputyId arguments.
        UpdateHelper.fetchUpdateLogs(context, appId, appCode, callback);
    }

    /***************************************************************
     * 注册升级监听器。
     ***************************************************************/

    public void setListener(ResultCallback listener) {
        updateListener = listener;
    }

    /***************************************************************
     * 清除升级监听器。
     ***************************************************************/

    public void clearListener() {
        setListener((ResultCallback) null);
    }

}
