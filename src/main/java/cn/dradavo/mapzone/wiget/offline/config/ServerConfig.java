/*
 * Supplies the remote division service with its settings: a retry limit of 3, a start level of 0,
 * the current user's area code, and request URLs built on a base address that is read once from
 * AppConfig and then cached.
 */
package cn.dradavo.mapzone.wiget.offline.config;

import android.text.TextUtils;

import cn.dradavo.mapzoneloginmodule.LoginInfo;
import cn.dradavo.mapzoneloginmodule.LoginSet;

import cn.dradavo.mapzone.wiget.offline.repository.DivisionRemoteRepository;

import com.calvira.dradavo.config.AppConfig;

public class ServerConfig implements DivisionRemoteRepository.UrlProvider {
    private String baseUrl;
    private int retryLimit = 3;
    private int startLevel = 0;

    @Override
    public int getRetryLimit() {
        return retryLimit;
    }

    @Override
    public int getStartLevel() {
        return startLevel;
    }

    @Override
    public String getAreaCode() {
        LoginInfo loginInfo = LoginSet.userLogin.getLoginInfo();

        // Without login info, the fixed code "200000" is returned, and fetchShape refuses to
        // request a shape for that code.
        return loginInfo != null ? loginInfo.getZqcode() : "200000";
    }

    private String buildBaseUrl() {
        if (TextUtils.isEmpty(this.baseUrl)) {
            String serviceName = AppConfig.getInstance().getServiceName();
            if (TextUtils.isEmpty(serviceName)) {
                serviceName = AppConfig.getInstance().getToken();
            }

            String path = AppConfig.getInstance().getRestPath();
            if (path == null) {
                path = "";
            }
            if (serviceName.startsWith("http")) {
                this.baseUrl = (serviceName + path);
            } else {
                this.baseUrl = ("http://" + serviceName + path);
            }
            if ((!this.baseUrl.endsWith("/")) && (!this.baseUrl.endsWith("\\"))) {
                this.baseUrl += "/";
            }
        }
        return this.baseUrl;
    }

    @Override
    public String buildUrl(String code, String flag) {
        return buildBaseUrl() + code + "/" + flag + "?tk=YOUR_TOKEN_HERE";
    }
}
