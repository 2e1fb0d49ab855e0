/*
 * Holds one release as reported by the server. UpdateHelper.fetchLatestVersion builds it, and
 * UpdateResultTask and the upgrade dialogs read it. The constructor derives numeric codes that are
 * compared with the installed version code. It also derives the APK file name used as the download
 * target, and keeps authCode and deputyId to build the download address.
 */
package com.dradavo.update.bean;

import android.text.TextUtils;

import com.calvira.dradavo.util.NumberParser;

import java.io.File;

/***************************************************************
 * 应用版本信息对象。<br>
 ***************************************************************/

public class AppVersionInfo {

    private String appName;
    private String version;
    private long versionCode;
    private long forceVersionCode;
    private String apkFileName;
    private String deputyId;
    private String authCode;

    public AppVersionInfo(String appName, String version, String forceVersion, String appPackage, String authCode, String deputyId, String apkPath) {
        this.appName = appName;
        this.version = version;
        this.versionCode = parseVersionCode(version);
        this.forceVersionCode = parseVersionCode(forceVersion);
        this.authCode = authCode;
        this.deputyId = deputyId;
        // For example, appName "Map" and version "1.2" give "Map_v1.2.apk".
        this.apkFileName = appName + "_v" + version + ".apk";
    }

    /**
     * Null or empty input yields 0. Otherwise spaces and dots are removed before parsing, so "
     * 1.2.3 " becomes "123" and then 123.
     */
    private long parseVersionCode(String versionName) {
        long versionCode = 0;
        if(!TextUtils.isEmpty(versionName)) {
            // 删除空格和点号。
            versionName = versionName.trim().replace(" ", "");
            versionName = versionName.replace(".", "");
            // 转换数字。
            versionCode = NumberParser.parseLong(versionName);
        }
        return versionCode;
    }

    public String getAppName() {
        return appName;
    }

    /**
     * 获取下载地址。
     */
    public String getDownloadUrl() {
        // The address ends with authCode and then deputyId, both taken from the server response
        // rather than from the caller's codes.
        return "http://update.example:81/mobile-app/app/apk/v1/" + authCode + File.separator + deputyId;
    }

    public long getForceVersionCode() {
        return forceVersionCode;
    }

    public String getVersion() {
        return version;
    }

    public long getVersionCode() {
        return versionCode;
    }

    public String getApkFileName() {
        return apkFileName;
    }
}
