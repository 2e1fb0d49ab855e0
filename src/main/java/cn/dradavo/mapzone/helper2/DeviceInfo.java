/*
 * Gives the platform service address from ServiceConfig in two forms, plus shared transfer
 * constants. getDeviceId returns the base URL unchanged, while getServerUrl drops a trailing
 * slash.
 */
package cn.dradavo.mapzone.helper2;

import java.io.File;

/**
 * 平台服务地址和传输常量
 */
public class DeviceInfo {
    public static final String fileSeparator = File.separator;
    // 数据传输上传：单一增量包
    public static final int UPLOAD_TYPE = 0;

    /**
     * 瓦片登录服务地址(平台服务)
     */
    public static String getDeviceId() {
        return ServiceConfig.getBaseUrl();
    }

    /**
     * 平台服务地址, 不带末尾的 '/'
     */
    public static String getServerUrl() {
        String url = ServiceConfig.getBaseUrl();
        // Only one slash is removed, so a base ending in "api//" comes back ending in "api/".
        return url.endsWith("/") ? url.substring(0, url.length() - 1) : url;
    }
}
