/*
 * Dialog click handler that reaches the scope fragment through its MissionIdCheckTask: it closes
 * the message and, when that fragment's last login attempt failed on user or password, may open
 * the login screen and then finishes the activity.
 */
package cn.dradavo.mapzone.view.zhengqu;

import android.app.Dialog;
import android.view.View;

import cn.dradavo.mapzone.config.APPConfiguration;
import cn.dradavo.mapzone.helper.LoginLauncher;
import cn.dradavo.mapzoneloginmodule.LoginCAS;

import com.calvira.dradavo.view.DialogUtils;

class LoginExpiredClickListener extends DialogUtils.ClickHandler {
    final MissionIdCheckTask task;

    LoginExpiredClickListener(MissionIdCheckTask task) {
        this.task = task;
    }


    @Override
    public void onClickListener_try(View view, Dialog dialog) {
        dialog.dismiss();
        // Any other login result, including the default 1, only closes the dialog and leaves the
        // activity running.
        if (this.task.fragment.loginResult ==LoginCAS.LOGIN_ERROR_USER_PASSWORD){//登录失败
            //跳转到登录
            if (APPConfiguration.MainPager.isLoginVerification) {
                LoginLauncher.getInstance().openLoginActivity(this.task.fragment.getActivity(), false);
            }
            this.task.fragment.getActivity().finish();
        }

    }
}
