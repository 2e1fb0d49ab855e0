/*
 * Registration screen that checks phone, code and password input, then hands the work to
 * RegisterPresenter. The presenter calls back through the RegisterView methods below to show
 * progress and results. An optional RegisterBusiness from BusinessManager can supply the layout,
 * adjust the views after setup, and veto a registration before it is sent.
 */
package cn.dradavo.mapzoneloginmodule;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import cn.dradavo.mapzoneloginmodule.Interface.RegisterView;
import cn.dradavo.mapzoneloginmodule.biz.BusinessManager;
import cn.dradavo.mapzoneloginmodule.biz.RegisterBusiness;
import cn.dradavo.mapzoneloginmodule.presenter.RegisterPresenter;

/**
 * 注册界面：手机号、验证码、密码
 */
public class RegisterActivity extends AppCompatActivity implements RegisterView {

    private EditText phoneView;
    private EditText verifyView;
    private EditText passwordView;
    private EditText confirmView;
    private ProgressDialog progressDialog;
    private RegisterPresenter presenter;
    /**
     * Bundle from the "info" extra, passed unchanged to doRegister. It is null when the intent has
     * no such extra.
     */
    private Bundle bundle;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        RegisterBusiness registerBusiness = BusinessManager.getInstance().getRegisterBusiness();
        // A custom layout must contain the same view ids. The casts and listener setup below would
        // otherwise fail on a null view.
        setContentView(registerBusiness != null ? registerBusiness.getRegisterLayoutId() : R.layout.activity_register);
        bundle = getIntent().getBundleExtra("info");
        presenter = new RegisterPresenter(this);
        phoneView = (EditText) findViewById(R.id.register_phone);
        verifyView = (EditText) findViewById(R.id.register_verify);
        passwordView = (EditText) findViewById(R.id.register_password);
        confirmView = (EditText) findViewById(R.id.register_password_confirm);
        TextView getVerifyButton = (TextView) findViewById(R.id.register_get_verify);
        TextView registerButton = (TextView) findViewById(R.id.register_button);
        getVerifyButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Leading and trailing spaces are removed before the empty check and the request.
                String phone = phoneView.getText().toString().trim();
                if (TextUtils.isEmpty(phone)) {
                    phoneView.setError("请输入手机号");
                    return;
                }
                presenter.getVerify(phone);
            }
        });
        registerButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                register();
            }
        });
        if (registerBusiness != null) {
            // Runs after the default listeners are attached, so the hook can replace them.
            registerBusiness.onInitView(this);
        }
    }

    private void register() {
        String phone = phoneView.getText().toString().trim();
        String verify = verifyView.getText().toString().trim();
        // The password is not trimmed, so spaces count toward both the empty check and the match
        // with the confirmation.
        String password = passwordView.getText().toString();
        if (TextUtils.isEmpty(phone)) {
            phoneView.setError("请输入手机号");
            return;
        }
        if (TextUtils.isEmpty(verify)) {
            verifyView.setError("请输入验证码");
            return;
        }
        if (TextUtils.isEmpty(password)) {
            passwordView.setError("请输入密码");
            return;
        }
        // Compared exactly, without trimming either field.
        if (!password.equals(confirmView.getText().toString())) {
            confirmView.setError("两次输入的密码不一致");
            return;
        }
        RegisterBusiness registerBusiness = BusinessManager.getInstance().getRegisterBusiness();
        // A hook that returns false cancels the registration silently. Any message is left to the
        // hook.
        if (registerBusiness != null && !registerBusiness.beforeRegister(this)) {
            return;
        }
        // Only input that passed every check above reaches the presenter.
        presenter.doRegister(bundle, phone, verify, password);
    }

    public void barBack(View v) {
        finish();
    }

    @Override
    public void showProgress() {
        // Created once and reused by each later showProgress.
        if (progressDialog == null) {
            progressDialog = new ProgressDialog(this);
            progressDialog.setMessage("请稍候...");
            progressDialog.setCancelable(false);
        }
        progressDialog.show();
    }

    @Override
    public void hideProgress() {
        // Calling this before any showProgress does nothing.
        if (progressDialog != null) {
            progressDialog.dismiss();
        }
    }

    @Override
    public void checkPhoneSuccess(String hint) {
    }

    @Override
    public void checkPhoneFailed(String s) {
        Toast.makeText(this, s, Toast.LENGTH_LONG).show();
    }

    @Override
    public void getVerifySuccess(String hint) {
        Toast.makeText(this, hint, Toast.LENGTH_LONG).show();
    }

    @Override
    public void getVerifyFailed(String hint) {
        Toast.makeText(this, hint, Toast.LENGTH_LONG).show();
    }

    @Override
    public void registerSuccess(String hint) {
        Toast.makeText(this, hint, Toast.LENGTH_LONG).show();
        // Success closes the screen. A failure keeps it open so the user can correct the input.
        finish();
    }

    @Override
    public void registerFailed(String hint) {
        Toast.makeText(this, hint, Toast.LENGTH_LONG).show();
    }
}
