/*
 * Login screen built on the login module's LoginCASActivity, which also registers itself as that
 * module's listener. onCreate_try runs after super.onCreate, looks up the account and password
 * fields, and reads the service from the intent. Both the "update password" button and a
 * LOGIN_ERROR_UPDATE_PASSWORD result open ModifyPasswordActivity with the current input. A
 * successful login asks OnlineLayerLoader to refresh the online imagery list.
 */
package cn.dradavo.mapzone.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import cn.dradavo.mapzone.R;
import cn.dradavo.mapzone.helper2.OnlineLayerLoader;
import cn.dradavo.mapzoneloginmodule.LoginCAS;
import cn.dradavo.mapzoneloginmodule.LoginCASActivity;
import cn.dradavo.mapzoneloginmodule.LoginInfo;
import cn.dradavo.mapzoneloginmodule.modifypassword.ModifyPasswordActivity;

/**
 * 登录界面 (路由 LoginCAS.LOGIN_ACTIVITY): 登录模块的界面, 由本应用监听登录结果
 */
public class ModuleLoginAcitvity extends LoginCASActivity implements LoginCASActivity.LoginListen {
    protected EditText emailInput;
    protected EditText passwordInput;
    // 站群号
    protected String service;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The view lookups in onCreate_try rely on the layout the superclass sets up, so this call
        // must come after super.onCreate.
        onCreate_try(savedInstanceState);
    }

    protected void onCreate_try(Bundle savedInstanceState) {
        // Stores this activity in the inherited listener field, so loginSuccessful and loginFailed
        // below are the ones called.
        loginListen = this;
        emailInput = (EditText) findViewById(R.id.email);
        passwordInput = (EditText) findViewById(R.id.password);
        // Null when the starting intent carries no LoginCAS.SERVICE extra; the value is passed on
        // unchanged.
        service = getIntent().getStringExtra(LoginCAS.SERVICE);
        findViewById(R.id.update_password).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openModifyPassword();
            }
        });
    }

    /**
     * 修改密码界面, 带上输入的用户名、密码和服务地址
     */
    private void openModifyPassword() {
        Intent intent = new Intent(this, ModifyPasswordActivity.class);
        // Passes whatever is in the fields at click time, so the password page opens already
        // filled in.
        intent.putExtra("intent_password", passwordInput.getText().toString());
        intent.putExtra("intent_user", emailInput.getText().toString());
        intent.putExtra("intent_service", service);
        // Both project ids come from string resources, not from the intent.
        intent.putExtra("intent_project_id", getResources().getString(R.string.mapzone_id));
        intent.putExtra("intent_deputyid", getResources().getString(R.string.secondary_mapzone_id));
        startActivity(intent);
    }

    @Override
    public void onLoginResult(int state, String ex) {
        // The superclass handles every result first; this override only adds the redirect for one
        // state.
        super.onLoginResult(state, ex);
        // 账号需要修改密码后才能登录
        if (state == LoginCAS.LOGIN_ERROR_UPDATE_PASSWORD) {
            openModifyPassword();
        }
    }

    @Override
    public boolean loginSuccessful(Activity login, LoginInfo loginInfo) {
        // 登录后取该用户的在线影像列表
        OnlineLayerLoader.getInstance().requestRefresh();
        return false;
    }

    @Override
    public boolean loginFailed(Activity login, String ex) {
        return false;
    }
}
