/*
 * Extends a CAS login screen so that a successful login, or a back press while online, starts the
 * app's main activity and closes this screen shortly after. On success it also saves the current
 * login info as JSON in map settings before leaving. The soft keyboard is hidden before the base
 * class performs the login. The main activity class is read from the application object, so it
 * must be registered before this screen opens.
 */
package cn.dradavo.mapzone.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Toast;

import cn.dradavo.mapzone.application.MapzoneApplication;
import cn.dradavo.mapzoneloginmodule.LoginCAS;
import cn.dradavo.mapzoneloginmodule.LoginCASActivity;
import cn.dradavo.mapzoneloginmodule.LoginSet;

import com.calvira.dradavo.config.AppConfig;
import com.calvira.dradavo.error.ImmediateTask;
import com.calvira.dradavo.error.SafeTask;
import com.calvira.dradavo.util.MapSettings;

public class AutoLoginActivity extends LoginCASActivity {

    /**
     * Posts the finish to the decor view's queue with a 500 ms delay, so it runs after the
     * startActivity call made just before it.
     */
    private void finishWithDelay() {
        getWindow().getDecorView().postDelayed(new SafeTask(this) {

            @Override
            public void performTask(Context context) throws Exception {
                AutoLoginActivity.this.finish();
            }

        }, 500);
    }

    private void startMainActivity() {
        MapzoneApplication application = (MapzoneApplication) getApplication();
        Class mainClass = application.getMainClass();
        // Fails with an exception that carries a setup hint when no main class is registered,
        // instead of silently starting nothing.
        if (mainClass == null) {
            throw new NullPointerException(
                    "请在 Application.onCreate()方法中调用setMainActivityClass(项目MainActivity.class)");
        }
        Intent activity = new Intent(this, mainClass);
        startActivity(activity);
    }

    @Override
    public void barBack(View v) {
        new ImmediateTask(this) {

            @Override
            public void performTask(Context context) throws Exception {
                setActionInfo("返回登录");
                // In offline mode this screen stays open and the application is only re-attached
                // to it. Online, it navigates like a successful login but saves no login info.
                if (AppConfig.getInstance().isOfflineMode()) {
                    ((MapzoneApplication) AutoLoginActivity.this.getApplication()).attachContext(AutoLoginActivity.this);
                } else {
                    startMainActivity();
                    finishWithDelay();
                }
            }
        };

    }

    /**
     * 隐藏键盘
     */
    protected void hideKeyboard() {
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        View peekDecorView = getWindow().peekDecorView();
        // peekDecorView returns null when the window has no decor view yet, so there is no token
        // and nothing to hide.
        if (peekDecorView != null) {
            imm.hideSoftInputFromWindow(peekDecorView.getWindowToken(), 0);
        }
    }

    @Override
    protected void login(String account, String password) {
        hideKeyboard();
        super.login(account, password);
    }

    @Override
    protected void loginSuccessful() {
        new ImmediateTask(this) {

            @Override
            public void performTask(Context context) throws Exception {
                setActionInfo("登录成功");
                Toast.makeText(AutoLoginActivity.this.getApplicationContext(), "登录成功", Toast.LENGTH_LONG).show();
                // The login info is stored under the LOGININFO key before navigation starts.
                MapSettings.getInstanceNoContext().saveString(LoginCAS.LOGININFO,
                        LoginSet.userLogin.getLoginInfo().toJsonString());
                startMainActivity();
                finishWithDelay();
            }
        };

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Adds nothing to the base class's creation logic.
        super.onCreate(savedInstanceState);
    }

}
