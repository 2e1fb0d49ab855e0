package cn.dradavo.mapzoneloginmodule;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.calvira.dradavo.util.TestSettings;

import cn.dradavo.mapzone.activity.NewProject;
import cn.dradavo.mapzoneloginmodule.standin.CasLoginServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The result codes of signing in that the callers act on (the screens: ModuleLoginAcitvityTest). */
@RunWith(RobolectricTestRunner.class)
public class LoginCASTest {

    private CasLoginServer server;

    @Before
    public void setUp() throws Exception {
        TestSettings.fresh(RuntimeEnvironment.getApplication());
        server = new CasLoginServer();
        server.addUser("alice", "secret", "爱丽丝", "610000", "陕西省");
        // With mustChangePassword set, bob's correct password yields LOGIN_ERROR_UPDATE_PASSWORD
        // instead of success.
        server.addUser("bob", "pw", "鲍勃", "110000", "北京市").mustChangePassword = true;
        LoginSet.userLogin.setLoginInfo(null);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void resultCodesForWrongPasswordAndPasswordChange() throws Exception {
        LoginSet.userLogin.init(server.getServiceUrl(), "1001", 1001, 1001, "p1");
        assertEquals(LoginCAS.LOGIN_ERROR_USER_PASSWORD, loginAsync("alice", "wrong"));
        assertFalse(LoginSet.userLogin.isLogin());
        assertEquals(LoginCAS.LOGIN_ERROR_UPDATE_PASSWORD, loginAsync("bob", "pw"));
        assertEquals(LoginCAS.LOGIN_SUCCESS, loginAsync("alice", "secret"));

        // the synchronous path used by the download and sync screens
        final int[] code = {99};
        // The synchronous call reports through the listener before it returns, so code can be read
        // right after the call.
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

    private int loginAsync(String user, String pwd) throws InterruptedException {
        // The slot stays null until the callback arrives on another thread, and await polls for
        // that change.
        final Integer[] code = new Integer[1];
        LoginSet.userLogin.getPublicKey(user, pwd, new LoginResultListener() {
            @Override
            public void onLoginResult(int c, String message) {
                code[0] = c;
            }
        });
        NewProject.await("the sign-in's answer", () -> code[0] != null);
        return code[0];
    }
}
