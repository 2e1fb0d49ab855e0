package cn.dradavo.mapzoneloginmodule;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;

import com.calvira.dradavo.util.MapSettings;
import com.calvira.dradavo.util.TestSettings;

import cn.dradavo.mapzoneloginmodule.Interface.OnResultListener;
import cn.dradavo.mapzoneloginmodule.model.RegisterModel;
import cn.dradavo.mapzoneloginmodule.standin.CasLoginServer;
import cn.dradavo.mapzoneloginmodule.util.HttpUrlConfig;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** Job 2: log in and register against the sign-in service stand-in; the result codes the callers act on. */
@RunWith(RobolectricTestRunner.class)
public class LoginCASTest {

    private CasLoginServer server;

    @Before
    public void setUp() throws Exception {
        TestSettings.fresh(RuntimeEnvironment.getApplication());
        server = new CasLoginServer();
        server.addUser("alice", "secret", "爱丽丝", "610000", "陕西省");
        server.addUser("bob", "pw", "鲍勃", "110000", "北京市").mustChangePassword = true;
        LoginSet.userLogin.setLoginInfo(null);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void loginScreenSignsInAndStoresEncryptedLoginInfo() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), LoginCASActivity.class);
        intent.putExtra(LoginCAS.SERVICE, server.getServiceUrl());
        intent.putExtra(LoginCAS.PROJECTID, "p1");
        final LoginInfo[] success = new LoginInfo[1];
        LoginCASActivity.loginListen = new LoginCASActivity.LoginListen() {
            @Override
            public boolean loginSuccessful(android.app.Activity login, LoginInfo loginInfo) {
                success[0] = loginInfo;
                return false;
            }

            @Override
            public boolean loginFailed(android.app.Activity login, String ex) {
                return false;
            }
        };
        ActivityController<LoginCASActivity> controller = Robolectric.buildActivity(LoginCASActivity.class, intent).setup();
        LoginCASActivity activity = controller.get();
        ((EditText) activity.findViewById(R.id.email)).setText("alice");
        ((EditText) activity.findViewById(R.id.password)).setText("secret");
        activity.findViewById(R.id.email_sign_in_button).performClick();
        for (int i = 0; i < 500 && success[0] == null; i++) {
            waitALittle();
        }
        assertNotNull(success[0]);
        assertEquals(LoginCASActivity.RESULT_CODE_SUCCESS, shadowOf(activity).getResultCode());
        assertTrue(LoginSet.userLogin.isLogin());
        assertEquals("爱丽丝", success[0].getUserName());
        assertEquals("610000", success[0].getZqcode());

        String stored = MapSettings.getInstanceNoContext().getStoredString(LoginSet.userLogin.LOGININFO_ENCRYPT_JSON);
        assertFalse(stored.contains("alice"));
        LoginInfo restored = new LoginInfo();
        assertTrue(restored.decryptLoginInfo(LoginSet.userLogin.LOGININFO_ENCRYPT_JSON));
        assertEquals("alice", restored.getUser());
        assertEquals(success[0].getToken(), restored.getToken());
        assertEquals("陕西省", restored.getZqInfo());
    }

    @Test
    public void resultCodesForWrongPasswordAndPasswordChange() {
        LoginSet.userLogin.init(server.getServiceUrl(), "1001", 1001, 1001, "p1");
        assertEquals(LoginCAS.LOGIN_ERROR_USER_PASSWORD, loginAsync("alice", "wrong"));
        assertFalse(LoginSet.userLogin.isLogin());
        assertEquals(LoginCAS.LOGIN_ERROR_UPDATE_PASSWORD, loginAsync("bob", "pw"));
        assertEquals(LoginCAS.LOGIN_SUCCESS, loginAsync("alice", "secret"));

        // the synchronous path used by the download and sync screens
        final int[] code = {99};
        LoginResultListener listener = new LoginResultListener() {
            @Override
            public void onLoginResult(int c, String message) {
                code[0] = c;
            }
        };
        assertFalse(LoginSet.userLogin.getPublicKeyNotOpenThread("alice", "nope", listener));
        assertEquals(LoginCAS.LOGIN_ERROR_USER_PASSWORD, code[0]);
        assertTrue(LoginSet.userLogin.getPublicKeyNotOpenThread("alice", "secret", listener));
        assertEquals(LoginCAS.LOGIN_SUCCESS, code[0]);
        assertEquals("u1", LoginSet.userLogin.getLoginInfo().getUserID());
    }

    @Test
    public void registeredAccountCanSignIn() {
        HttpUrlConfig.REGISTER_HOST = server.getHost();
        final String[] result = new String[1];
        new RegisterModel().doRegister(null, "13800000000", "1234", "newpw", new OnResultListener() {
            @Override
            public void onSuccess(String hint) {
                result[0] = "ok";
            }

            @Override
            public void onFailed(String hint) {
                result[0] = hint;
            }
        });
        for (int i = 0; i < 500 && result[0] == null; i++) {
            waitALittle();
        }
        assertEquals("ok", result[0]);
        LoginSet.userLogin.init(server.getServiceUrl(), "1001", 1001, 1001, "p1");
        assertTrue(LoginSet.userLogin.getPublicKeyNotOpenThread("13800000000", "newpw", new LoginResultListener() {
            @Override
            public void onLoginResult(int code, String message) {
            }
        }));
    }

    private int loginAsync(String user, String pwd) {
        final Integer[] code = new Integer[1];
        LoginSet.userLogin.getPublicKey(user, pwd, new LoginResultListener() {
            @Override
            public void onLoginResult(int c, String message) {
                code[0] = c;
            }
        });
        for (int i = 0; i < 500 && code[0] == null; i++) {
            waitALittle();
        }
        return code[0];
    }

    private static void waitALittle() {
        shadowOf(Looper.getMainLooper()).idle();
        try {
            Thread.sleep(20);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
    }
}
