package cn.dradavo.mapzone.wiget.offline;

import android.content.Context;
import android.widget.Toast;

import cn.dradavo.mapzone.helper.LoginLauncher;

/**
 * 影像下载前的检查：下载需要已登录。
 */
public class DownloadPrecheck {

    /**
     * @param openLogin 未登录时是否提示并打开登录界面
     */
    public static boolean isAllowed(Context context, boolean openLogin) {
        if (LoginLauncher.isLoggedIn()) {
            return true;
        }
        if (openLogin) {
            Toast.makeText(context, "请先登录后再下载影像", Toast.LENGTH_LONG).show();
            LoginLauncher.openLogin(context);
        }
        return false;
    }
}
