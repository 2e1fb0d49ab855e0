/*
 * Login screen: reads server and protocol settings from the launching intent, configures
 * LoginSet.userLogin with them and validates the form. It then starts the login by requesting a
 * public key, with itself as the result listener. onLoginResult hides the progress view and routes
 * to the failure or success path. Success stores the LoginInfo in MapSettings and offers it to the
 * static loginListen hook. Unless the hook handles it, the screen returns the LoginInfo to the
 * caller with RESULT_CODE_SUCCESS. isClose decides whether the back key and back button can leave
 * the screen.
 */
package cn.dradavo.mapzoneloginmodule;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.calvira.dradavo.util.ScreenAdapter;
import com.calvira.dradavo.util.MapSettings;

public class LoginCASActivity extends AppCompatActivity implements LoginResultListener {
    /**
     * 带返回值的REQUEST_CODE
     */
    public static final int REQUEST_CODE = 0x123;
    /**
     * 登录失败
     */
    public static final int RESULT_CODE_FALSE = 4656;
    /**
     * 登录成功
     */
    public static final int RESULT_CODE_SUCCESS = 4657;

    /**
     * 站群号
     **/
    private String service;

    /**
     * 登录协议版本
     **/
    private String version = "1001";
    /**
     * action协议版本
     **/
    private int actionVersion = 1001;
    /**
     * 参数协议版本
     **/
    private int projectParamVersion = 1001;

    private String projectId = "";

    private String userType = "";

    /**
     * 控制 返回键和<-按键是否可用
     */
    private boolean isClose = true;

    // UI references.
    private AutoCompleteTextView mEmailView;
    private EditText mPasswordView;
    private View mProgressView;
    private View mLoginFormView;

    public static final String CONFIG_KEY_SCREENROTATE_IS_OPEN = "screen_rotate_is_open";
    /**
     * Must be set before a result arrives, because loginFailed and loginSuccessful both call it
     * without a null check. A true return from it suppresses this screen's own handling.
     */
    public static LoginListen loginListen;

    public interface LoginListen {
        public boolean loginSuccessful(Activity login, LoginInfo loginInfo);

        public boolean loginFailed(Activity login, String ex);
    }

    @SuppressLint("NewApi")
    @Override
    protected void onCreate(Bundle savedInstanceState) {

        // Orientation is requested before super.onCreate and setContentView, so the first layout
        // already uses it.
        lockInitScreenOrientation();

        super.onCreate(savedInstanceState);
        ScreenAdapter.adapt(this);
        setContentView(R.layout.activity_login);
        // Set up the login form.
        TextView biz_login_register = ((TextView) findViewById(R.id.tv_register_button));
        mEmailView = (AutoCompleteTextView) findViewById(R.id.email);
        mPasswordView = (EditText) findViewById(R.id.password);
        TextView mEmailSignInButton = ((TextView) findViewById(R.id.email_sign_in_button));

        mEmailSignInButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                attemptLogin();
            }
        });
        mLoginFormView = findViewById(R.id.login_form);
        mProgressView = findViewById(R.id.login_progress);

        final Bundle bundle = getIntent().getExtras();
        // Without extras, every setting keeps its field default and service stays null when passed
        // to init. With extras, the two-argument getters fall back to 1001, an empty project id
        // and true when a key is missing.
        if (bundle != null) {
            // 站群ID
            service = bundle.getString(LoginCAS.SERVICE);
            // 登录协议版本
            version = bundle.getString(LoginCAS.VERSION, "1001");
            // action协议版本，默认1001
            actionVersion = bundle.getInt(LoginCAS.ACTIONVERSION, 1001);
            // 参数协议版本，默认1001
            projectParamVersion = bundle.getInt(LoginCAS.PROJECTVERSION, 1001);
            projectId = bundle.getString(LoginCAS.PROJECTID, "");
            // 是否禁止返回键
            isClose = bundle.getBoolean(LoginCAS.ISCLOSE, true);
        }
        // 注册按钮响应
        biz_login_register.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                // 跳转到注册界面
                Intent id_intent_register = new Intent(LoginCASActivity.this, RegisterActivity.class);
                // The register screen receives the whole extras bundle, which may be null.
                id_intent_register.putExtra("info", bundle);
                LoginCASActivity.this.startActivity(id_intent_register);
            }
        });

        // 是否禁止返回键
        if (!isClose) {
            View backBtn = findViewById(R.id.btn_title_base_activity);
            // INVISIBLE hides the button but keeps its space in the layout.
            backBtn.setVisibility(View.INVISIBLE);
        }

        String cocoonId = getResources().getString(R.string.secondary_mapzone_id);
        // init runs with the extras-derived settings before setBeputyId, and both happen before
        // any login can start from the form.
        LoginSet.userLogin.init(service, version, actionVersion, projectParamVersion, projectId);

        LoginSet.userLogin.setBeputyId(cocoonId);

        mEmailView.setText("");
        mPasswordView.setText("");
        // RESULT_CODE_FALSE is the default result, so leaving by back key or barBack without
        // logging in reports failure.
        setResult(RESULT_CODE_FALSE, null);
    }

    /**
     * 返回
     *
     * @param v
     */
    public void barBack(View v) {
        // Does nothing while back is disabled, matching dispatchKeyEvent.
        if (isClose) {
            finish();
        }
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // 不接收返回键
        if (event.getKeyCode() == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN && event.getRepeatCount() == 0) {
            // Only the first ACTION_DOWN of the back key is swallowed when isClose is false;
            // key-up and repeat events still reach super.
            if (isClose) {
                return super.dispatchKeyEvent(event);
            } else {
                return true;
            }
        } else {
            return super.dispatchKeyEvent(event);
        }
    }

    /**
     * Attempts to sign in or register the account specified by the login form. If there are form errors (invalid email, missing fields, etc.), the errors are presented
     * and no actual login attempt is made.
     */
    protected void attemptLogin() {

        // Reset errors.
        mEmailView.setError(null);
        mPasswordView.setError(null);

        // Store values at the time of the login attempt.
        String email = mEmailView.getText().toString();
        String password = mPasswordView.getText().toString();

        // The password is checked before the email, so when both fail the later email check sets
        // focus last. For example, both fields empty marks both with errors and focuses the email
        // field.
        View focusView = null;

        boolean isCancel = false;
        // Check for a valid password, if the user entered one.
        if (TextUtils.isEmpty(password) || !isPasswordValid(password)) {
            mPasswordView.setError(getString(R.string.error_invalid_password));
            focusView = mPasswordView;
            isCancel = true;
        }

        // Check for a valid e-mail address.
        if (TextUtils.isEmpty(email)) {
            // The email only has to be non-empty; its format is not checked.
            mEmailView.setError(getString(R.string.error_invalid_email));
            focusView = mEmailView;
            isCancel = true;
        }

        if (isCancel) {
            // There was an error; don't attempt login and focus the first
            // form field with an error.
            focusView.requestFocus();
        } else {
            // Show a progress spinner, and kick off a background task to
            // perform the user login attempt.
            login(email, password);
        }
    }

    private boolean isPasswordValid(String password) {
        // TODO: Replace this with your own logic
        return true;
    }

    /**
     * Shows the progress UI and hides the login form.
     */
    @TargetApi(Build.VERSION_CODES.HONEYCOMB_MR2)
    private void showProgress(final boolean show) {

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {
            // API 13 及以上
            int shortAnimTime = getResources().getInteger(android.R.integer.config_shortAnimTime);

            mLoginFormView.setVisibility(show ? View.GONE : View.VISIBLE);
            // Visibility is set immediately and again when the fade ends, so the view settles in
            // its final state once the animation finishes.
            mLoginFormView.animate().setDuration(shortAnimTime).alpha(show ? 0 : 1).setListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    mLoginFormView.setVisibility(show ? View.GONE : View.VISIBLE);
                }
            });

            mProgressView.setVisibility(show ? View.VISIBLE : View.GONE);
            mProgressView.animate().setDuration(shortAnimTime).alpha(show ? 1 : 0).setListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    mProgressView.setVisibility(show ? View.VISIBLE : View.GONE);
                }
            });
        } else {
            // 低版本
            // The ViewPropertyAnimator APIs are not available, so simply show
            // and hide the relevant UI components.
            mProgressView.setVisibility(show ? View.VISIBLE : View.GONE);
            mLoginFormView.setVisibility(show ? View.GONE : View.VISIBLE);
        }
    }

    /**
     * 登录
     *
     * @param user
     * @param pwd
     */
    protected void login(String user, String pwd) {
        showProgress(true);

        // The result comes back through onLoginResult, which hides the progress view again.
        LoginSet.userLogin.getPublicKey(user, pwd, this);

    }

    /**
     * Returns true when the hook or a toast handled the failure, and false after showing a dialog;
     * onLoginResult ignores this value.
     */
    protected boolean loginFailed(String ex) {
        // 登录失败
        if (loginListen.loginFailed(this, ex)) {
            return true;
        }
        // A finishing activity can no longer host a dialog, so the message falls back to a toast
        // on the application context.
        if (this.isFinishing()) {
            Toast.makeText(getApplicationContext(), "登录失败" + ex, Toast.LENGTH_LONG).show();
            return true;
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(LoginCASActivity.this);
        builder.setMessage("登录失败 " + ex);
        builder.show();
        return false;
    }

    @Override
    public void onLoginResult(int state, String ex) {
        showProgress(false);

        // States 0 and -1 mean failure and 1 means success; any other value only hides the
        // progress view.
        if (state == 0 || -1 == state) {
            loginFailed(ex);
        } else if (1 == state) {
            loginSuccessful();
        }
    }

    protected void loginSuccessful() {
        // 登录成功
        LoginInfo loginInfo = LoginSet.userLogin.getLoginInfo();
        // Both values are saved before the hook is asked, so they are stored even when the hook
        // takes over.
        MapSettings.getInstanceNoContext().saveString(LoginCAS.LOGININFO, loginInfo.toJsonString());
        MapSettings.getInstanceNoContext().saveString("LOGIN_USERID_KEY", loginInfo.getUserID());
        if (loginListen.loginSuccessful(this, loginInfo)) {
            return;
        }
        Toast.makeText(getApplicationContext(), "登录成功", Toast.LENGTH_LONG).show();

        Intent intent = new Intent();
        intent.putExtra("LOGIN_INFO", loginInfo);
        // Callers get the LoginInfo under "LOGIN_INFO" with RESULT_CODE_SUCCESS, which replaces
        // the failure default set in onCreate.
        setResult(RESULT_CODE_SUCCESS, intent);
        finish();
    }

    /**
     * 设置是否需要屏幕的自动旋转.
     */
    public void lockInitScreenOrientation() {
        // Setting 2, also the default, selects landscape and any other value selects portrait. The
        // rotate flag picks the sensor variant, which allows both directions of that orientation,
        // over the fixed one.
        boolean isOpen = MapSettings.getInstanceNoContext().getBooleanSettingOrDefault(CONFIG_KEY_SCREENROTATE_IS_OPEN, false);
        int screenLockSetting = MapSettings.getInstanceNoContext().getIntSetting("AppScreenOrientation", 2);
        if (screenLockSetting == 2) {
            if (isOpen == true) {
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
            } else {
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
            }
        } else {
            if (isOpen == true) {
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
            } else {
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            }
        }
    }

}
