/*
 * Static helpers around the login module's shared `LoginSet.userLogin`. They check login state,
 * initialise the module with the service URL and project id, and open the login activity through
 * `ActivityNavigator` with a bundle of the same settings.
 */
package cn.dradavo.mapzone.helper;

import android.content.Context;
import android.os.Bundle;

import cn.dradavo.mapzone.application.MapzoneApplication;
import cn.dradavo.mapzone.helper2.ServiceConfig;
import cn.dradavo.mapzone.helper2.TransferManager;
import cn.dradavo.mapzoneloginmodule.LoginCAS;
import cn.dradavo.mapzoneloginmodule.LoginCASActivity;
import cn.dradavo.mapzoneloginmodule.LoginSet;

import com.calvira.dradavo.util.ActivityNavigator;

public class LoginLauncher {

    private static LoginLauncher instance = new LoginLauncher();

    private LoginLauncher() {
    }

    public static LoginLauncher getInstance() {
        return instance;
    }

    /**
     * 是否已登录
     */
    public static boolean isLoggedIn() {
        // A null `userLogin` counts as not logged in.
        if (LoginSet.userLogin != null && LoginSet.userLogin.isLogin()) {
            return true;
        }
        return false;
    }

    /**
     * 初始化登录SDK参数
     */
    public static void initLogin(Context context) {
        String service = ServiceConfig.getServiceUrl();
        String projectId = TransferManager.getMapzoneId(context);
        // Assumes `userLogin` is non-null; these values match the ones put into the bundle in
        // `openLoginActivity`.
        LoginSet.userLogin.init(service, "1001", 1001, 1001, projectId);
    }

    /**
     * 打开登录界面
     */
    public static void openLogin(Context context) {
        // Always passes `isClose` as true.
        openLoginActivity(context, true);
    }

    /**
     * 启动登录Activity
     */
    public static void openLoginActivity(Context context, boolean isClose) {
        String projectId = TransferManager.getMapzoneId(context);
        Bundle bundle = new Bundle();
        bundle.putInt(LoginCAS.ACTIONVERSION, 1001);
        bundle.putString(LoginCAS.VERSION, "1001");
        bundle.putInt(LoginCAS.PROJECTVERSION, 1001);
        bundle.putString(LoginCAS.PROJECTID, projectId);
        bundle.putBoolean(LoginCAS.ISCLOSE, isClose);
        bundle.putString(LoginCAS.SERVICE, ServiceConfig.getServiceUrl());
        // Launched from the application's current activity, with `LoginCASActivity.REQUEST_CODE`
        // as the request code.
        ActivityNavigator.getInstance().navigate(MapzoneApplication.getInstance().getCurrentActivity(), LoginCAS.LOGIN_ACTIVITY, bundle,
                LoginCASActivity.REQUEST_CODE);
    }
}
