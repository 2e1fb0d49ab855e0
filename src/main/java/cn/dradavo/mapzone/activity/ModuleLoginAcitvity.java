package cn.dradavo.mapzone.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import cn.dradavo.mapzone.R;
import cn.dradavo.mapzoneloginmodule.LoginCAS;
import cn.dradavo.mapzoneloginmodule.LoginCASActivity;
import cn.dradavo.mapzoneloginmodule.LoginInfo;
import cn.dradavo.mapzoneloginmodule.LoginResultListener;
import cn.dradavo.mapzoneloginmodule.LoginSet;

import com.calvira.dradavo.base.MzTryActivity;
import com.calvira.dradavo.util.MapSettings;
import com.calvira.dradavo.view.DialogUtils;

/**
 * 登录界面 (路由 LoginCAS.LOGIN_ACTIVITY)
 */
public class ModuleLoginAcitvity extends MzTryActivity implements LoginResultListener {
    protected EditText emailInput;
    protected EditText passwordInput;
    // 站群号
    protected String service;
    private boolean isClose = true;

    @Override
    protected void onCreate_try(Bundle savedInstanceState) {
        super.onCreate_try(savedInstanceState);
        setContentView(R.layout.activity_login);
        emailInput = (EditText) findViewById(R.id.email);
        passwordInput = (EditText) findViewById(R.id.password);
        String version = "1001";
        int actionVersion = 1001;
        int projectParamVersion = 1001;
        String projectId = "";
        Bundle bundle = getIntent().getExtras();
        if (bundle != null) {
            service = bundle.getString(LoginCAS.SERVICE);
            version = bundle.getString(LoginCAS.VERSION, "1001");
            actionVersion = bundle.getInt(LoginCAS.ACTIONVERSION, 1001);
            projectParamVersion = bundle.getInt(LoginCAS.PROJECTVERSION, 1001);
            projectId = bundle.getString(LoginCAS.PROJECTID, "");
            isClose = bundle.getBoolean(LoginCAS.ISCLOSE, true);
        }
        LoginSet.userLogin.init(service, version, actionVersion, projectParamVersion, projectId);
        LoginSet.userLogin.setBeputyId(getResources().getString(R.string.secondary_mapzone_id));
        findViewById(R.id.email_sign_in_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String user = emailInput.getText().toString();
                String password = passwordInput.getText().toString();
                if (TextUtils.isEmpty(user)) {
                    emailInput.setError(getString(R.string.error_invalid_email));
                    return;
                }
                if (TextUtils.isEmpty(password)) {
                    passwordInput.setError(getString(R.string.error_invalid_password));
                    return;
                }
                showProgress(true);
                LoginSet.userLogin.getPublicKey(user, password, ModuleLoginAcitvity.this);
            }
        });
        setResult(LoginCASActivity.RESULT_CODE_FALSE, null);
    }

    private void showProgress(boolean show) {
        findViewById(R.id.login_form).setVisibility(show ? View.GONE : View.VISIBLE);
        findViewById(R.id.login_progress).setVisibility(show ? View.VISIBLE : View.GONE);
    }

    @Override
    protected boolean keycodeBack() {
        // 不允许关闭时屏蔽返回键
        return !isClose;
    }

    @Override
    public void onLoginResult(int code, String message) {
        showProgress(false);
        if (code == 1) {
            LoginInfo loginInfo = LoginSet.userLogin.getLoginInfo();
            MapSettings.getInstanceNoContext().saveString(LoginCAS.LOGININFO, loginInfo.toJsonString());
            MapSettings.getInstanceNoContext().saveString("LOGIN_USERID_KEY", loginInfo.getUserID());
            Toast.makeText(getApplicationContext(), "登录成功", Toast.LENGTH_LONG).show();
            Intent intent = new Intent();
            intent.putExtra("LOGIN_INFO", loginInfo);
            setResult(LoginCASActivity.RESULT_CODE_SUCCESS, intent);
            finish();
        } else {
            DialogUtils.showMessageDialog(this, "登录失败 " + message);
        }
    }
}
