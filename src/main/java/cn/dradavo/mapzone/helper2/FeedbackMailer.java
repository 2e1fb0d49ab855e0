/*
 * Holds two network helpers. getNetworkType maps the active connection to a code from 0 to 3.
 * sendFeedbackMail passes feedback text to CrashLogUploader with the application as context and
 * turns any exception into false.
 */
package cn.dradavo.mapzone.helper2;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import cn.dradavo.mapzone.application.MapzoneApplication;

import com.calvira.dradavo.error.report.CrashLogUploader;

/**
 * 发送授权问题说明(与崩溃日志同一上传通道)
 */
public class FeedbackMailer {

    /**
     * 网络类型: 0 无网络, 1 WIFI, 2 移动网络, 3 其它
     */
    public static int getNetworkType(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A missing ConnectivityManager is treated like having no network instead of throwing.
        NetworkInfo info = manager == null ? null : manager.getActiveNetworkInfo();
        if (info == null || !info.isConnected()) {
            return 0;
        }
        if (info.getType() == ConnectivityManager.TYPE_WIFI) {
            return 1;
        }
        if (info.getType() == ConnectivityManager.TYPE_MOBILE) {
            return 2;
        }
        // Any connected network that is neither Wi-Fi nor mobile falls through to 3.
        return 3;
    }

    public boolean sendFeedbackMail(boolean flag, String content) {
        try {
            // No log path is attached here, and flag is passed on unchanged.
            return new CrashLogUploader().upload(flag, content, null, MapzoneApplication.getInstance());
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }
}
