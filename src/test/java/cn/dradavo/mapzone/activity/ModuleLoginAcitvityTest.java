package cn.dradavo.mapzone.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.preference.Preference;
import android.widget.EditText;
import android.widget.ListView;

import cn.dradavo.mapzone.R;
import cn.dradavo.mapzone.config.APPConfiguration;
import cn.dradavo.mapzone.helper.LoginLauncher;
import cn.dradavo.mapzone.helper2.ServiceConfig;
import cn.dradavo.mapzoneloginmodule.LoginCASActivity;
import cn.dradavo.mapzoneloginmodule.LoginInfo;
import cn.dradavo.mapzoneloginmodule.LoginSet;
import cn.dradavo.mapzoneloginmodule.RegisterActivity;
import cn.dradavo.mapzoneloginmodule.modifypassword.ModifyPasswordActivity;
import cn.dradavo.mapzoneloginmodule.standin.CasLoginServer;
import cn.dradavo.mapzoneloginmodule.util.HttpUrlConfig;

import com.calvira.dradavo.config.AppConfig;
import com.calvira.dradavo.util.MapSettings;
import com.calvira.dradavo.util.TestSettings;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.util.concurrent.Callable;

/** Job 2: register, sign in on the app's login screen, the account that must change its password, log out. */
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
        server.addUser("bob", "pw", "鲍勃", "110000", "北京市").mustChangePassword = true;
        // the service address as the app's settings hold it (the registration host is worked out once)
        settings.saveString("USER_SERVICE_TRANSPORT_PROTOCOL", "http");
        ServiceConfig.setServiceIp(server.getHostAndPort());
        AppConfig.getInstance().setToken(server.getHostAndPort());
        Field cached = HttpUrlConfig.class.getDeclaredField("ip");
        cached.setAccessible(true);
        cached.set(null, null);
        LoginSet.userLogin.setLoginInfo(null);
        // the app's configuration (app_configuration.conf) offers login
        APPConfiguration.MoreSettings.isShowLogin = true;

        // the login route of the application opens this screen
        Activity host = Robolectric.buildActivity(SettingActivity.class).setup().get();
        LoginLauncher.openLogin(host);
        Intent open = shadowOf(host).getNextStartedActivity();
        assertEquals(ModuleLoginAcitvity.class.getName(), open.getComponent().getClassName());
        final ModuleLoginAcitvity login = Robolectric.buildActivity(ModuleLoginAcitvity.class, open).setup().get();

        login.findViewById(R.id.tv_register_button).performClick();
        final RegisterActivity register = Robolectric.buildActivity(RegisterActivity.class,
                shadowOf(login).getNextStartedActivity()).setup().get();
        type(register, R.id.register_phone, "13900000000");
        type(register, R.id.register_verify, "1234");
        type(register, R.id.register_password, "pw1");
        type(register, R.id.register_password_confirm, "pw1");
        register.findViewById(R.id.register_button).performClick();
        waitFor(register::isFinishing);
        assertEquals("pw1", server.getUser("13900000000").password);

        // an account that must change its password is led to the change-password screen
        type(login, R.id.email, "bob");
        type(login, R.id.password, "pw");
        login.findViewById(R.id.email_sign_in_button).performClick();
        waitFor(() -> shadowOf(login).peekNextStartedActivity() != null);
        Intent change = shadowOf(login).getNextStartedActivity();
        assertEquals(ModifyPasswordActivity.class.getName(), change.getComponent().getClassName());
        assertEquals("bob", change.getStringExtra("intent_user"));

        type(login, R.id.email, "13900000000");
        type(login, R.id.password, "pw1");
        login.findViewById(R.id.email_sign_in_button).performClick();
        waitFor(login::isFinishing);
        assertEquals(LoginCASActivity.RESULT_CODE_SUCCESS, shadowOf(login).getResultCode());
        assertTrue(LoginSet.userLogin.isLogin());
        String stored = settings.getStoredString(LoginSet.userLogin.LOGININFO_ENCRYPT_JSON);
        assertFalse(stored.contains("13900000000"));
        LoginInfo restored = new LoginInfo();
        assertTrue(restored.decryptLoginInfo(LoginSet.userLogin.LOGININFO_ENCRYPT_JSON));
        assertEquals("13900000000", restored.getUser());

        // settings: 退出登录, confirmed
        SettingActivity settingScreen = Robolectric.buildActivity(SettingActivity.class).setup().get();
        ListView rows = settingScreen.findViewById(android.R.id.list);
        for (int i = 0; i < rows.getCount(); i++) {
            if ("exit_login_key".equals(((Preference) rows.getItemAtPosition(i)).getKey())) {
                rows.performItemClick(null, i, i);
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_sure).performClick();
        assertFalse(LoginSet.userLogin.isLogin());
        assertEquals("", settings.getStoredString(LoginSet.userLogin.LOGININFO_ENCRYPT_JSON));
    }

    private static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    static void waitFor(Callable<Boolean> condition) throws Exception {
        for (int i = 0; i < 500 && !condition.call(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        assertTrue(condition.call());
    }
}
