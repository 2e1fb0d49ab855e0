/*
 * Runs on the UI thread and turns one version-check result into manager state and user feedback.
 * It stores the result, forwards it to any listener, and shows failures by toast when showToast is
 * set. On -2 it registers a retry on network restore. On success it chooses between no prompt, a
 * forced prompt, or an optional prompt shown once per version.
 */
package com.dradavo.update.bean;

import android.widget.Toast;

import com.calvira.dradavo.util.AppInstaller;

class UpdateResultTask implements Runnable {
    final UpdateCallback callback;
    private final AppVersionInfo info;
    private final int code;
    private final String msg;

    UpdateResultTask(UpdateCallback callback, AppVersionInfo info, int code, String msg) {
        this.callback = callback;
        this.info = info;
        this.code = code;
        this.msg = msg;
    }

    @Override
    public void run() {
        callback.manager.latestInfo = info;
        // 注册的监听者。
        if(callback.manager.updateListener != null) {
            callback.manager.updateListener.dispatch(code, msg, info);
        }
        // 检查失败。
        if(code < 0) {
            if(callback.showToast) {
                // 当前已是最新版本
                if (code == -5 && msg.contains("指定目录不存在")) {
                    Toast.makeText(callback.activity, "当前已是最新版本。", Toast.LENGTH_LONG).show();
                } else {
                    Toast.makeText(callback.activity, "检查更新失败：" + msg, Toast.LENGTH_LONG).show();
                }
            }
            if(code == -2) {
                // 网络恢复后重新检查。
                NetStateReceiver.register(callback.activity, callback.manager.checkCallback);
            }
            return;
        }

        // 记录检查时间。
        callback.manager.lastCheckTime = System.currentTimeMillis();

        // 当前已是最新版本
        long versionCode = AppInstaller.getAppVersionCode(callback.activity);
        if(versionCode >= info.getVersionCode()) {
            if(callback.showToast) {
                Toast.makeText(callback.activity, "当前已是最新版本。", Toast.LENGTH_LONG).show();
            }
            return;
        }

        // 强制更新的最低版本与当前版本。
        if(info.getForceVersionCode() > versionCode) {
            UpdateHelper.showUpdatePrompt(callback.activity, info, true);
            return;
        }

        // 已提示过该版本。
        if(callback.manager.lastPromptVersionCode == info.getVersionCode() && !callback.showToast) {
            return;
        }

        // 显示版本更新提示。
        UpdateHelper.showUpdatePrompt(callback.activity, info, false);

        // 记录已提示的版本。
        callback.manager.lastPromptVersionCode = info.getVersionCode();
    }




}
