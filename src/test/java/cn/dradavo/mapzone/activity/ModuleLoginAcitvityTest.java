/*
 * Walks one account's whole round against a local CasLoginServer. The walk sets the service
 * address through the settings screens, opens the login screen by the application's login route,
 * and registers a phone number with the code the server sends. It then signs in as a user the
 * server flags for a password change, signs in with the new account, and logs out. Each screen is
 * built by Robolectric from the intent the previous screen started, so every step depends on the
 * one before it. The server is stopped after the test.
 */
package cn.dradavo.mapzone.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.preference.Preference;
import android.widget.EditText;
import android.widget.ListView;

import cn.dradavo.mapzone.R;
import cn.dradavo.mapzone.helper.LoginLauncher;
import cn.dradavo.mapzoneloginmodule.LoginCASActivity;
import cn.dradavo.mapzoneloginmodule.LoginInfo;
import cn.dradavo.mapzoneloginmodule.LoginSet;
import cn.dradavo.mapzoneloginmodule.RegisterActivity;
import cn.dradavo.mapzoneloginmodule.modifypassword.ModifyPasswordActivity;
import cn.dradavo.mapzoneloginmodule.standin.CasLoginServer;

import com.calvira.dradavo.util.MapSettings;
import com.calvira.dradavo.util.TestSettings;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.Callable;

/** Register, sign in on the app's login screen, the account that must change its password, log out. */
@RunWith(RobolectricTestRunner.class)
public class ModuleLoginAcitvityTest {
    private CasLoginServer server;

    @After
    public void stop() {
        server.stop();
    }

    @Test
    public void registerSignInChangePasswordAndLogOut() throws Exception {
        MapSettings settings = TestSettings.fresh(RuntimeEnvironment.getApplication());
        server = new CasLoginServer();
        // The record that addUser returns gets mustChangePassword, which the sign-in below answers
        // by starting the change-password screen.
        server.addUser("bob", "pw", "鲍勃", "110000", "北京市").mustChangePassword = true;
        LoginSet.userLogin.setLoginInfo(null);
        // the start: the launch screen loads the app's configuration (app_configuration.conf offers login), then asks
        // for the main screen
        NewProject.device();
        // setup runs the launch screen through create, start and resume. NewProject.started then
        // drains started intents until one names MainActivity, polling for up to 120 s.
        Robolectric.buildActivity(StartActivity.class).setup();
        NewProject.started(MainActivity.class);
        // 设置 → 服务地址: the user gives the service's address
        SettingActivity settingScreen = Robolectric.buildActivity(SettingActivity.class).setup().get();
        preference(settingScreen, "login_url");
        // The intent that the tap on the login_url row started is taken here to build the address
        // screen.
        NetSettingActivity address = Robolectric.buildActivity(NetSettingActivity.class,
                shadowOf(settingScreen).getNextStartedActivity()).setup().get();
        field(address, "传输协议(http/https)").setText("http");
        field(address, "服务地址(IP:端口)").setText(server.getHostAndPort());
        address.getMenuView("保存").performClick();
        // The screen finishing after 保存 shows the address was accepted.
        assertTrue(address.isFinishing());

        // the login route of the application opens this screen
        Activity host = Robolectric.buildActivity(SettingActivity.class).setup().get();
        // host serves only as the activity whose next started intent is captured.
        LoginLauncher.openLogin(host);
        Intent open = shadowOf(host).getNextStartedActivity();
        assertEquals(ModuleLoginAcitvity.class.getName(), open.getComponent().getClassName());
        final ModuleLoginAcitvity login = Robolectric.buildActivity(ModuleLoginAcitvity.class, open).setup().get();

        login.findViewById(R.id.tv_register_button).performClick();
        final RegisterActivity register = Robolectric.buildActivity(RegisterActivity.class,
                shadowOf(login).getNextStartedActivity()).setup().get();
        type(register, R.id.register_phone, "13900000000");
        register.findViewById(R.id.register_get_verify).performClick();
        // the text message that the phone gets
        waitFor(() -> server.lastMessage("13900000000") != null);
        // Only the digits of the message are kept; for example "验证码:123456" becomes "123456".
        String code = server.lastMessage("13900000000").replaceAll("\\D", "");
        type(register, R.id.register_password, "pw1");
        type(register, R.id.register_password_confirm, "pw1");
        // a mistyped code is refused
        type(register, R.id.register_verify, code.equals("000000") ? "111111" : "000000");
        register.findViewById(R.id.register_button).performClick();
        // String.valueOf turns a missing toast into "null", so the check simply stays false until
        // the toast appears.
        waitFor(() -> "验证码错误".equals(String.valueOf(ShadowToast.getTextOfLatestToast())));
        assertFalse(register.isFinishing());
        type(register, R.id.register_verify, code);
        register.findViewById(R.id.register_button).performClick();
        waitFor(register::isFinishing);
        assertEquals("pw1", server.getUser("13900000000").password);

        // an account that must change its password is led to the change-password screen
        type(login, R.id.email, "bob");
        type(login, R.id.password, "pw");
        login.findViewById(R.id.email_sign_in_button).performClick();
        // peekNextStartedActivity leaves the intent in place, so the next line can still take it.
        waitFor(() -> shadowOf(login).peekNextStartedActivity() != null);
        Intent change = shadowOf(login).getNextStartedActivity();
        assertEquals(ModifyPasswordActivity.class.getName(), change.getComponent().getClassName());
        assertEquals("bob", change.getStringExtra("intent_user"));

        // The same login screen is reused, now with the account registered above.
        type(login, R.id.email, "13900000000");
        type(login, R.id.password, "pw1");
        login.findViewById(R.id.email_sign_in_button).performClick();
        waitFor(login::isFinishing);
        assertEquals(LoginCASActivity.RESULT_CODE_SUCCESS, shadowOf(login).getResultCode());
        assertTrue(LoginSet.userLogin.isLogin());
        // The stored values must not hold the phone number or the password as plain text, yet
        // decryptLoginInfo must read the user back from them.
        String stored = settings.getStoredString(LoginSet.userLogin.LOGININFO_ENCRYPT_JSON);
        assertFalse(stored.contains("13900000000"));
        assertFalse(settings.getStoredString("LOGIN_PASSWORD_KEY").contains("pw1"));
        LoginInfo restored = new LoginInfo();
        assertTrue(restored.decryptLoginInfo(LoginSet.userLogin.LOGININFO_ENCRYPT_JSON));
        assertEquals("13900000000", restored.getUser());

        // settings: 退出登录, confirmed
        preference(Robolectric.buildActivity(SettingActivity.class).setup().get(), "exit_login_key");
        // The exit_login_key row opens a dialog, and its dialog_sure button confirms the logout.
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_sure).performClick();
        assertFalse(LoginSet.userLogin.isLogin());
        assertEquals("", settings.getStoredString(LoginSet.userLogin.LOGININFO_ENCRYPT_JSON));
    }

    /** a tap on the settings row of this key */
    private static void preference(SettingActivity settingScreen, String key) {
        // Every row whose key matches is clicked, and each row item is cast to Preference.
        ListView rows = settingScreen.findViewById(android.R.id.list);
        for (int i = 0; i < rows.getCount(); i++) {
            if (key.equals(((Preference) rows.getItemAtPosition(i)).getKey())) {
                rows.performItemClick(null, i, i);
            }
        }
        // Idling the main looper lets the click's work run before the caller reads the started
        // intent or dialog.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** the input below its label */
    private static EditText field(Activity activity, String label) {
        View shown = NewProject.find(activity.getWindow().getDecorView(), label);
        // The input is taken to be the sibling just after its label in the same parent. A
        // different layout fails with a ClassCastException.
        ViewGroup form = (ViewGroup) shown.getParent();
        return (EditText) form.getChildAt(form.indexOfChild(shown) + 1);
    }

    private static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    static void waitFor(Callable<Boolean> condition) throws Exception {
        // NewProject.await polls the main looper in 200 ms steps for up to 120 s.
        NewProject.await("the screen's answer", () -> {
            try {
                return condition.call();
            } catch (Exception e) {
                // An exception from the condition becomes an AssertionError and fails the test at
                // once instead of being polled again.
                throw new AssertionError(e);
            }
        });
    }
}
