/*
 * Logs a user in through a three-step server exchange: fetch an RSA public key, send the
 * RSA-encrypted password to get a token, then fetch the user's details with that token. The
 * asynchronous path enqueues each request with this object as listener, and `onActionResponse`
 * chains the next step by the action name at the front of the reply. The `...NotOpenThread`
 * methods run the same three steps one after another in the calling thread and return a boolean.
 * Both paths share the `user`, `pwd`, `loginResultListener` and `loginInfo` fields, and the static
 * `module`/`empoent` key parts and `callback`. `init` must supply the service prefix and version
 * fields before any request is built, because every URL is `service` plus an action file name.
 */
package cn.dradavo.mapzoneloginmodule;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;

import com.calvira.dradavo.config.AppConfig;
import com.calvira.dradavo.util.MapSettings;
import com.calvira.dradavo.util.MzLog;

import app.net.AttachListener;
import app.net.ActionListener;
import app.net.HttpManager;
import app.net.ProjectRequest;

import java.io.IOException;
import java.math.BigInteger;
import java.security.interfaces.RSAPublicKey;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as both the response listener and the attachment listener of every request it builds, so
 * each server reply returns into this same instance and its shared fields.
 */
public class LoginCAS implements ActionListener, AttachListener {

    public static String LOGIN_ACTIVITY = "/login/LoginCASActivity";

    /**
     * Static, so the key parts from the most recent public-key reply are shared by all instances;
     * each `auth1001` or `auth1001NotOpenThread` call overwrites them.
     */
    public static String empoent;
    public static String module;

    //用户名和密码
    private String user;
    private String pwd;
    private String encryptionPassword;//加密密码
    //其它参数
    private String service;//app服务地址
    private String version;//app版本号（手机app）
    private int actionVersion;//接口版本号
    private int projectParamVersion;//项目参数版本号
    private String projectId;//项目id
    private String beputyId;//用户id
    //登陆结果回调
    private LoginResultListener loginResultListener;
    //返回的用户信息
    private LoginInfo loginInfo;
    /**
     * Per-instance preference key under which the encrypted login info is saved. The constructor
     * replaces it, and `isAppLogin` compares it against one fixed tag.
     */
    public String LOGININFO_ENCRYPT_JSON = "LOGININFO_ENCRYPT_JSON";
    /**
     * Read only when the first HTTP client of an instance is built, so changing it later has no
     * effect on an instance that has already sent a request.
     */
    public static int LOGIN_TIME_OUT = 15;//登录接口，默认15秒未响应，认为超时。
    private OkHttpClient okHttpClient;
    /**
     * These codes serve both as `Message.what` for the handler and as the code handed to
     * `LoginResultListener.onLoginResult`.
     */
    public static final int LOGIN_ERROR = 0;//登陆失败
    public static final int LOGIN_ERROR_USER_PASSWORD = -1;//用户名或者密码错误
    public static final int LOGIN_ERROR_UPDATE_PASSWORD = -2;//需要修改密码
    public static final String LOGIN_INFOR = "loginInfor";
    public static final int LOGIN_SUCCESS = 1;//登陆成功

    public static String ISCLOSE = "ISCLOSE";
    public static String ACTIONVERSION = "ACTIONVERSION";
    public static String MD5VERSION = "MD5VERSION";
    public static String SERVICE = "SERVICE";
    public static String VERSION = "VERSION";
    public static String PROJECTID = "PROJECTID";
    public static String PROJECTVERSION = "PROJECTVERSION";
    public static String LOGININFO = "LOGININFO";
    private static final String EXCEPTION_MSG = "EXCEPTION_MSG";

    /**
     * Static hook shared by all instances: when its `onParseResult` returns true for a step, that
     * step's reply is treated as handled and the built-in flow stops there.
     */
    private static LoginCallback callback;

    public static void setCallback(LoginCallback callback) {
        LoginCAS.callback = callback;
    }

    public static LoginCallback getCallback() {
        return callback;
    }

    /**
     * The tag chosen here decides whether the app-level persistence in the handler and the sync
     * user-info step runs, because `isAppLogin` checks it.
     */
    public LoginCAS(String loginInfoTag) {
        LOGININFO_ENCRYPT_JSON = loginInfoTag;
    }

    //根据方案编码回调返回的结果解析
    @Override
    public void onActionResponse(String response) throws IOException {
        // A reply is expected as "actionName~json". `result[0]` picks the case below and
        // `result[1]` is parsed. An action name not listed here falls through with no callback.
        String[] result = response.split("~");
        String status;
        try {
            switch (result[0]) {
                case "publicKey"://获取公钥
                    MzLog.logInfo("获取公钥返回结果：" + response);
                    JSONObject obj = new JSONObject(result[1]);
                    status = obj.getString("status");
                    String msg = "";
                    if (obj.has("msg")) {
                        msg = obj.getString("msg");
                    }
                    // Only status "1" continues the chain. Any other status reports `LOGIN_ERROR`
                    // with the server's `msg`, or "" when `msg` is absent.
                    if ("1".equals(status)) {
                        String version = obj.getString("version");
                        String publicKey = obj.getString("publicKey");
                        // The hook sees the parsed reply before the built-in handling. If it
                        // returns true, nothing more happens here, and `onResult` is not called
                        // for this attempt.
                        if (callback != null) {
                            MzLog.logInfo("获取公钥 解析过程 调用callback ：");
                            boolean process = callback.onParseResult(result[0], obj);
                            if (process) {
                                MzLog.logInfo("callback 拦截登录流程 ：");
                                return;
                            }
                        }
                        // Only key version "1001" leads on to `auth1001`. Any other version ends
                        // the chain without a further request or result.
                        switch (version) {
                            case "1001":

                                MzLog.logInfo("获取公钥 成功");
                                auth1001(publicKey);
                                break;
                        }

                    } else {
                        MzLog.logInfo("获取公钥失败：" + msg);
                        onResult(LOGIN_ERROR, msg);
                    }
                    break;
                case "auth"://验证用户账号密码是否有效
                    MzLog.logInfo("验证用户有效性，返回结果：" + result[0]);
                    JSONObject obj2 = new JSONObject(result[1]);
                    status = obj2.getString("status");
                    String msg2 = "";
                    if (obj2.has("msg")) {
                        msg2 = obj2.getString("msg");
                    }
                    // The token and the plain credentials go into a fresh `LoginInfo` here. The
                    // later `getUserInfo` case and `onNetAttachListener` fill this same object.
                    if ("1".equals(status)) {
                        String version = obj2.getString("version");
                        String token = obj2.getString("token");
                        loginInfo = new LoginInfo();
                        loginInfo.setUser(user);
                        loginInfo.setPwd(pwd);
                        loginInfo.setToken(token);
                        if (callback != null) {
                            MzLog.logInfo("验证用户有效性，调用callback 接口 ");
                            boolean process = callback.onParseResult(result[0], obj2);
                            if (process) {
                                MzLog.logInfo("验证用户有效性，callback 接口 拦截登录流程");
                                return;
                            }
                        }
                        switch (version) {
                            case "1001":
                                MzLog.logInfo("验证用户有效性 成功");
                                getUserInfo1001(token);
                                break;
                        }

                    } else {
                        MzLog.logInfo("验证用户有效性，失败：status=" + status + " , msg = " + msg2);
                        // Server codes "-1" and "3" both become `LOGIN_ERROR_USER_PASSWORD`, "5"
                        // becomes `LOGIN_ERROR_UPDATE_PASSWORD`, and any other non-"1" status
                        // becomes `LOGIN_ERROR`.
                        switch (status) {
                            case "-1":
                                onResult(LOGIN_ERROR_USER_PASSWORD, msg2);
                                break;
                            case "3":
                                onResult(LOGIN_ERROR_USER_PASSWORD, msg2);
                                break;
                            case "5":
                                onResult(LOGIN_ERROR_UPDATE_PASSWORD, msg2);
                                break;
                            default:
                                onResult(LOGIN_ERROR, msg2);
                                break;
                        }
                    }
                    break;
                case "getUserInfo"://获取用户信息
                    MzLog.logInfo("获取用户信息返回结果：" + response);
                    JSONObject obj3 = new JSONObject(result[1]);
                    status = obj3.getString("status");
                    String msg3 = "";
                    if (obj3.has("msg")) {
                        msg3 = obj3.getString("msg");
                    }
                    if ("1".equals(status)) {
                        String version = obj3.getString("version");
                        if (callback != null) {
                            MzLog.logInfo("获取用户信息 调用callback");
                            boolean process = callback.onParseResult(result[0], obj3);
                            if (process) {
                                MzLog.logInfo("callback接口拦截登录流程");
                                return;
                            }
                        }
                        // As in the earlier steps, only version "1001" fills the user fields and
                        // reports success; another version stops with no result.
                        switch (version) {
                            case "1001":
                                loginInfo.setZqcode(obj3.getString("zqCode"));
                                loginInfo.setZqInfo(obj3.getString("zqName"));
                                loginInfo.setUserName(obj3.getString("userName"));
                                loginInfo.setUserID(obj3.getString("userId"));
                                // `userTel` is optional in this reply, while the four fields above
                                // are required, so a missing one throws `JSONException` and lands
                                // in the catch below.
                                if (obj3.has("userTel"))
                                    loginInfo.setUserTel(obj3.getString("userTel"));
                                loginInfo.setActionData(obj3.toString());
                                loginInfo.setLastLoginTime(System.currentTimeMillis());
                                MzLog.logInfo("获取用户信息 成功");

                                // Success is reported first. The listener is then reached through
                                // the handler, which persists the login name and encrypted info
                                // before invoking it.
                                onResult(LOGIN_SUCCESS, "");

                                //调试模式下且为app内部登录时，在内部保存一份登录信息
                                AppConfig config = AppConfig.getInstance();
                                // Only when debug mode, verbose mode and the app-login tag all
                                // hold is the full reply, with user, password and token added,
                                // stored under `LOGIN_INFOR`.
                                if (config.isDebugMode() && config.isVerbose()) {
                                    if (isAppLogin()) {
                                        obj3.put("user", loginInfo.getUser());
                                        obj3.put("pwd", loginInfo.getPwd());
                                        obj3.put("token", loginInfo.getToken());
                                        MapSettings.getInstanceNoContext().saveString(LOGIN_INFOR, obj3.toString());
                                    }
                                }
                                break;
                        }

                    } else {
                        MzLog.logInfo("获取用户信息失败：status：" + status + ", msg = " + msg3);
                        onResult(LOGIN_ERROR, msg3);
                    }
                    break;
            }
        } catch (JSONException e) {
            e.printStackTrace();
            MzLog.logInfo("登录接口返回结果解析出现异常：" + Log.getStackTraceString(e));
            onResult(LOGIN_ERROR, "登录失败:" + Log.getStackTraceString(e));
        }
    }

    /**
     * Third step of the async chain, called from the "auth" case. Its reply comes back as
     * "getUserInfo~..." into `onActionResponse`, and any attachment arrives through
     * `onNetAttachListener`.
     */
    private int getUserInfo1001(String token) {
        MzLog.logInfo("获取用户信息");
        try {
            //获取用户信息Action设置
            ProjectRequest.Builder2 getUserInfo = new ProjectRequest.Builder2();
            getUserInfo.setToken(service + "getUserInfo.do");
            getUserInfo.setActionVersion(actionVersion);//action版本
            getUserInfo.setProjectVersion(projectParamVersion);//项目参数版本
            getUserInfo.setProjectId(projectId);//projectid
            getUserInfo.setBeputyId(beputyId);//用户id
            getUserInfo.addActionParam("token", token);
            getUserInfo.setListener(this);
            ProjectRequest request = getUserInfo.build();
            request.setAttachListener(this);
            request.setVersion(version);//版本号
            // Returns whatever `enqueueProject` returns; 0 means an exception was thrown while
            // building or enqueueing. Unlike `getPublicKey`, that failure is only printed and no
            // result is reported.
            return HttpManager.getInstance().enqueueProject(request, getUIOkHttpClient());
        } catch (Exception e) {
            e.printStackTrace();
            return 0;
        }
    }


    /**
     * Second step of the async chain. It parses the nested key JSON, encrypts the password, and
     * sends it to `auth.do`. Every failure is reported through `onResult` rather than thrown.
     */
    private void auth1001(String publicKey) throws JSONException {
        try {
            JSONObject object = new JSONObject(publicKey);
            // The key arrives as a JSON string inside the reply's `publicKey` field, holding hex
            // strings under "module" and "empoent".
            module = object.getString("module");
            empoent = object.getString("empoent");
            String str = encryptPwd(pwd, module, empoent);
            // `encryptPwd` returns "" on any exception, so an empty string is the only failure
            // signal it gives.
            if (TextUtils.isEmpty(str)) {
                onResult(LOGIN_ERROR, "登录失败: 对密码进行加密失败。");
                return;
            }
            loginByEncryptionPassword(user, str, loginResultListener);

        } catch (Exception e) {
            onResult(LOGIN_ERROR, "登录失败:" + Log.getStackTraceString(e));
        }
    }

    //使用公钥对倒序后的密码进行RSA加密，返回十六进制字符串；失败时返回空字符串
    public static String encryptPwd(String pwd, String module, String empoent) {
        String str;
        try {

            // Radix 16 means the inputs are plain hex digits with no "0x" prefix; for example
            // "10001" parses to 65537.
            BigInteger s = new BigInteger(module, 16);
            BigInteger e = new BigInteger(empoent, 16);
            // `toByteArray` gives the two's-complement form, which carries an extra leading zero
            // byte whenever the top bit of the value is set.
            RSAPublicKey pvk = RSAUtil.generateRSAPublicKey(s.toByteArray(), e.toByteArray());
            // Reverses the password's bytes in the platform default charset; for "abc" the bytes
            // 61 62 63 become 63 62 61 before encryption.
            byte[] srcData = new byte[pwd.getBytes().length];
            byte[] pwdByte = pwd.getBytes();
            for (int i = 0; i < pwdByte.length; i++) {
                srcData[pwd.getBytes().length - i - 1] = pwdByte[i];
            }
            //RSA
            byte[] resultBytes = RSAUtil.encrypt(pvk, srcData);
            // The hex string of the cipher bytes is what gets sent as the "password" action
            // parameter to `auth.do`.
            str = RSAUtil.bytesToHexString(resultBytes);
        } catch (Exception e) {
            e.printStackTrace();
            str = "";
        }
        return str;
    }

    /**
     * 设置用户名
     */
    public void setUser(String user) {
        this.user = user;
    }

    public String getUser() {
        return user;
    }

    /**
     * 设置用户密码
     */
    public void setPwd(String pwd) {
        this.pwd = pwd;
    }

    public String getPwd() {
        return pwd;
    }


    public LoginInfo getLoginInfo() {
        return loginInfo;
    }

    public void setLoginResultListener(LoginResultListener loginResultListener) {
        this.loginResultListener = loginResultListener;
    }

    /**
     * 验证并获取公钥
     *
     * @param user               用户名
     * @param pwd                密码
     * @param loginResultListener 重新设置登录结果回调
     * @return 请求结果，出现异常时为0
     */
    public int getPublicKey(String user, String pwd, LoginResultListener
            loginResultListener) {
        try {
            // Clearing the flag sends results through the handler to `loginResultListener` instead
            // of to `autoLoginListen`.
            isAutoLogin = false;
            this.user = user;
            this.pwd = pwd;
            this.loginResultListener = loginResultListener;
            //登录Action设置
            ProjectRequest.Builder2 builder = new ProjectRequest.Builder2();
            // `service` is used as a raw prefix, so it needs its trailing separator for the action
            // file name to form a valid path.
            builder.setToken(service + "getPublicKey.do");
            builder.setActionVersion(actionVersion);//action版本
            builder.setProjectVersion(projectParamVersion);//项目参数版本
            builder.setProjectId(projectId);//projectid
            builder.setBeputyId(beputyId);//用户id
            builder.setListener(this);

            ProjectRequest request = builder.build();
            request.setAttachListener(this);
            request.setVersion(version);//版本号

            // Returns the value from `enqueueProject`. The reply continues in `onActionResponse`
            // under the action name "publicKey".
            return HttpManager.getInstance().enqueueProject(request, getUIOkHttpClient());
        } catch (Exception e) {
            String result = "登录失败:" + Log.getStackTraceString(e);
            MzLog.logInfo("获取公钥 出现异常" + result);
            // An exception here is reported through `onResult`, so the listener hears of it in
            // addition to receiving 0.
            onResult(LOGIN_ERROR, result);
            return 0;
        }
    }

    /**
     * 验证并获取公钥（在当前线程中同步请求）
     * @param user 用户名
     * @param pwd  密码
     * @param loginResultListener 重新设置登录结果回调
     * @return 是否登录成功(true成功，false失败)
     */
    public boolean getPublicKeyNotOpenThread(String user, String
            pwd, LoginResultListener loginResultListener) {
        try {
            isAutoLogin = false;
            this.user = user;
            this.pwd = pwd;
            this.loginResultListener = loginResultListener;
            //登录Action设置
            ProjectRequest.Builder2 builder = new ProjectRequest.Builder2();
            builder.setToken(service + "getPublicKey.do");
            builder.setActionVersion(actionVersion);
            builder.setProjectVersion(projectParamVersion);
            builder.setProjectId(projectId);
            builder.setBeputyId(beputyId);
            builder.setListener(this);

            ProjectRequest request = builder.build();
            request.setAttachListener(this);
            request.setVersion(version);
            // Waits for the reply in the calling thread. All three sync steps report to
            // `loginResultListener` directly, with no handler in between, and may do so from that
            // thread.
            Response response = HttpManager.getInstance().executeProject(request,
                    getUIOkHttpClient());
            if (response == null) {
                loginResultListener.onLoginResult(LoginCAS.LOGIN_ERROR, "获取公钥失败：response=null");
                return false;
            }
            if (response.code() != 200) {
                loginResultListener.onLoginResult(LoginCAS.LOGIN_ERROR, "获取公钥失败：code=" + response.code());
                return false;
            }
            String body = "";
            try {
                body = response.body().string();
                // Sync replies carry two layers: an outer JSON with its own status and msg, and an
                // `actionData` string that is itself JSON with the step's status and payload.
                JSONObject json = getLoginJson(body);
                String status = json.getString("status");
                String msg = json.has("msg") ? json.getString("msg") : "";
                if (!"1".equals(status)) {
                    loginResultListener.onLoginResult(LoginCAS.LOGIN_ERROR, "服务器返回错误 msg: " + msg);
                    return false;
                }
                String actionData = json.getString("actionData");
                JSONObject obj2 = new JSONObject(actionData);
                String statusNote = obj2.getString("status");
                msg = "";
                if (obj2.has("msg")) {
                    msg = obj2.getString("msg");
                }
                if (!"1".equals(statusNote)) {
                    loginResultListener.onLoginResult(LoginCAS.LOGIN_ERROR, msg);
                    return false;
                }
                String version = obj2.getString("version");
                String publicKey = obj2.getString("publicKey");
                // Any key version other than "1001" skips to the final `return false` without
                // calling the listener.
                if (TextUtils.equals("1001", version)) {
                    return auth1001NotOpenThread(publicKey);
                }
            } catch (IOException iex) {
                loginResultListener.onLoginResult(LoginCAS.LOGIN_ERROR, "获取公钥失败：" + iex.toString());
                return false;
            } catch (JSONException jex) {
                loginResultListener.onLoginResult(LoginCAS.LOGIN_ERROR, "获取公钥json解析失敗：" + jex.toString() + "\n" + body);
                return false;
            }
        } catch (Exception e) {
            loginResultListener.onLoginResult(LoginCAS.LOGIN_ERROR, "登录遇到未知错误，登录失败：" + e.toString());
            return false;
        }
        return false;
    }

    /**
     * Sync twin of `auth1001`. A malformed key JSON is reported with the raw key text appended.
     * Otherwise the chain continues and its boolean is passed back up.
     */
    private boolean auth1001NotOpenThread(String publicKey) {
        try {
            JSONObject object = new JSONObject(publicKey);
            module = object.getString("module");
            empoent = object.getString("empoent");
        } catch (JSONException e) {
            e.printStackTrace();
            loginResultListener.onLoginResult(LOGIN_ERROR, "公钥json解析失敗：" + e.toString() + "\n" + publicKey);
            return false;
        }
        String str = encryptPwd(pwd, module, empoent);
        return loginByEncryptionPasswordNotOpenThread(user, str);
    }

    //去掉返回内容两端的引号及转义的引号，从第一个"{"开始解析为json
    private JSONObject getLoginJson(String json) throws JSONException {
        json.trim();
        if (json.startsWith("\"")) {
            json = json.substring(1);
        }
        // Cuts at the last quote, which strips the closing quote of a quoted body.
        if (json.endsWith("\"")) {
            json = json.substring(0, json.lastIndexOf("\""));
        }
        json = json.replaceAll("\\\\\"", "\"");
        // Drops any prefix before the first "{". A body with no "{" makes `substring(-1)` throw
        // `StringIndexOutOfBoundsException`, not `JSONException`.
        json = json.substring(json.indexOf("{"));
        return new JSONObject(json);
    }

    /**
     * 使用 加密的密码登录
     *
     * @param user                 用户名
     * @param encryptionPassword   加密密码
     * @param loginResultListener  重新设置登录结果回调
     */
    private void loginByEncryptionPassword(String user, String encryptionPassword, LoginResultListener
            loginResultListener) {
        try {
            MzLog.logInfo("验证用户名和密码的有效性。");
            // Kept so the handler can persist the encrypted password after a successful,
            // non-automatic app login.
            this.encryptionPassword = encryptionPassword;
            this.loginResultListener = loginResultListener;
            //登录Action设置
            ProjectRequest.Builder2 builder = new ProjectRequest.Builder2();
            builder.setToken(service + "auth.do");
            builder.setActionVersion(actionVersion);//action版本
            builder.setProjectVersion(projectParamVersion);//项目参数版本
            builder.setProjectId(projectId);//projectid
            builder.setBeputyId(beputyId);//用户id
            builder.addActionParam("name", user);
            builder.addActionParam("password", encryptionPassword);
            builder.setListener(this);

            ProjectRequest request = builder.build();
            request.setAttachListener(this);
            request.setVersion(version);//版本号
            // The enqueue result is ignored. The reply continues as "auth~..." in
            // `onActionResponse`.
            HttpManager.getInstance().enqueueProject(request, getUIOkHttpClient());
        } catch (Exception e) {
            onResult(LOGIN_ERROR, "登录失败:" + Log.getStackTraceString(e));
        }
    }

    /**
     * 使用 加密的密码登录
     *
     * @param etipname           用户名
     * @param password           加密密码
     * @return 是否登录成功(true成功，false失败)
     */
    private boolean loginByEncryptionPasswordNotOpenThread(String etipname, String password) {
        //登录Action设置
        ProjectRequest.Builder2 builder = new ProjectRequest.Builder2();
        builder.setToken(service + "auth.do");
        builder.setActionVersion(actionVersion);//action版本
        builder.setProjectVersion(projectParamVersion);//项目参数版本
        builder.setProjectId(projectId);//projectid
        builder.setBeputyId(beputyId);//用户id
        builder.addActionParam("name", etipname);
        builder.addActionParam("password", password);
        builder.setListener(this);

        ProjectRequest request = builder.build();
        request.setAttachListener(this);
        request.setVersion(version);//版本号
        Response response = HttpManager.getInstance().executeProject(request, getUIOkHttpClient());
        if (response == null) {
            loginResultListener.onLoginResult(LOGIN_ERROR, "登录验证失败：response=null");
            return false;
        }
        if (response.code() != 200) {
            loginResultListener.onLoginResult(LOGIN_ERROR, "登录验证失败：code=" + response.code());
            return false;
        }
        String body = "";
        try {
            body = response.body().string();
            JSONObject json = getLoginJson(body);
            String status = json.getString("status");
            String msg = json.has("msg") ? json.getString("msg") : "";
            if (!"1".equals(status)) {
                if (TextUtils.equals("-1", status)) {
                    loginResultListener.onLoginResult(LOGIN_ERROR_USER_PASSWORD, "服务器返回错误 msg: " + msg);
                } else {
                    loginResultListener.onLoginResult(LoginCAS.LOGIN_ERROR, "服务器返回错误 msg: " + msg);
                }
                return false;
            }
            String actionData = json.getString("actionData");
            JSONObject obj2 = new JSONObject(actionData);
            String statusNote = obj2.getString("status");

            msg = "";
            if (obj2.has("msg")) {
                msg = obj2.getString("msg");
            }
            if (!"1".equals(statusNote)) {
                loginResultListener.onLoginResult(LoginCAS.LOGIN_ERROR, msg);
                return false;
            }
            String version = obj2.getString("version");
            String token = obj2.getString("token");
            // Creates the `LoginInfo` that `getUserInfo1001NotOpenThread` fills. The password
            // stored is the plain `pwd` field, not the encrypted one passed in.
            loginInfo = new LoginInfo();
            loginInfo.setUser(etipname);
            loginInfo.setPwd(pwd);
            loginInfo.setToken(token);
            // Only version "1001" proceeds; otherwise the method ends at `return false` with no
            // listener call.
            if ("1001".equals(version)) {
                return getUserInfo1001NotOpenThread(token);
            }
        } catch (IOException iex) {
            loginResultListener.onLoginResult(LoginCAS.LOGIN_ERROR, "登录验证失败：" + iex.toString());
            return false;
        } catch (JSONException jex) {
            loginResultListener.onLoginResult(LoginCAS.LOGIN_ERROR, "解析登录返回json失败：" + jex.toString() + "\n" + body);
            return false;
        }
        return false;
    }


    /**
     * 获取用户信息
     */
    public boolean getUserInfo1001NotOpenThread(String token) {
        ProjectRequest.Builder2 getUserInfo = new ProjectRequest.Builder2();
        getUserInfo.setToken(service + "getUserInfo.do");
        getUserInfo.setActionVersion(actionVersion);//action版本
        getUserInfo.setProjectVersion(projectParamVersion);//项目参数版本
        getUserInfo.setProjectId(projectId);//projectid
        getUserInfo.setBeputyId(beputyId);//用户id
        getUserInfo.addActionParam("token", token);
        getUserInfo.setListener(this);
        ProjectRequest request = getUserInfo.build();
        request.setAttachListener(this);
        request.setVersion(version);//版本号
        Response response = HttpManager.getInstance().executeProject(request, getUIOkHttpClient());
        if (response == null) {
            loginResultListener.onLoginResult(LoginCAS.LOGIN_ERROR, "获取用户信息失败：response=null");
            return false;
        }
        if (response.code() != 200) {
            loginResultListener.onLoginResult(LoginCAS.LOGIN_ERROR, "获取用户信息：code=" + response.code());
            return false;
        }
        String body = "";
        try {
            body = response.body().string();
            JSONObject json = getLoginJson(body);
            String status = json.getString("status");
            String msg = json.has("msg") ? json.getString("msg") : "";
            if (!"1".equals(status)) {
                loginResultListener.onLoginResult(LoginCAS.LOGIN_ERROR, "服务器返回错误 msg: " + msg);
                return false;
            }
            String actionData = json.getString("actionData");
            JSONObject obj2 = new JSONObject(actionData);
            String statusNote = obj2.getString("status");
            msg = obj2.has("msg") ? obj2.getString("msg") : "";
            if (!"1".equals(statusNote)) {
                loginResultListener.onLoginResult(LoginCAS.LOGIN_ERROR, msg);
                return false;
            }
            // These four keys are required, so a missing one throws `JSONException` and the method
            // reports failure with the raw body attached.
            loginInfo.setZqcode(obj2.getString("zqCode"));
            loginInfo.setZqInfo(obj2.getString("zqName"));
            loginInfo.setUserName(obj2.getString("userName"));
            loginInfo.setUserID(obj2.getString("userId"));
            if (json.has("userTel")) {
                loginInfo.setUserTel(json.getString("userTel"));
            }
            loginInfo.setActionData(obj2.toString());
            loginInfo.setLastLoginTime(System.currentTimeMillis());
            // Unlike the async success path, the sync path never saves the plain or encrypted
            // password; it saves only the login name and the encrypted info.
            if (isAppLogin()) {
                MapSettings.getInstanceNoContext().saveLoginName(user);
            }
            MapSettings.getInstanceNoContext().saveString(LOGININFO_ENCRYPT_JSON, loginInfo.infoDes3Json());
            loginResultListener.onLoginResult(LoginCAS.LOGIN_SUCCESS, "");
        } catch (IOException iex) {
            loginResultListener.onLoginResult(LoginCAS.LOGIN_ERROR, "获取用户信息失败：" + iex.toString());
            return false;
        } catch (JSONException jex) {
            loginResultListener.onLoginResult(LoginCAS.LOGIN_ERROR, "解析用户信息json失败：" + jex.toString() + "\n" + body);
            return false;
        }
        return true;
    }

    /**
     * 获取用户信息回调
     *
     * @param actionName 方案编码名称
     * @param file       附件文件
     */
    @Override
    public void onNetAttachListener(String actionName, String file) throws IOException {
        // Only the attachment of the "getUserInfo" action is kept, stored as the project data of
        // the current `loginInfo`.
        if ("getUserInfo".equals(actionName)) {
            loginInfo.setProjectData(file);
        }
    }

    @Override
    public void onFailure(String error) {
        MzLog.logInfo("登录失败：" + error);
        // Transport failures whose text contains the server's username-or-password error phrase
        // map to `LOGIN_ERROR_USER_PASSWORD`; all others map to `LOGIN_ERROR`.
        if (error.contains("用户名或者密码出错")) {
            onResult(LOGIN_ERROR_USER_PASSWORD, error);
        } else
            onResult(LOGIN_ERROR, error);
    }


    /**
     * @param user     用户ID
     * @param password 用户密码
     * @return int
     */
    public int register(String user, String password) {
        return 0;
    }

    /**
     * 是否已登录（登录信息存在且token不为空）
     *
     * @return 是否已登录
     */
    public boolean isLogin() {
        // Reads the field through the getter, so info supplied through `setLoginInfo` counts as
        // logged in whenever its token is non-empty.
        LoginInfo loginInfoTemp = getLoginInfo();
        if (loginInfoTemp != null && !TextUtils.isEmpty(loginInfoTemp.getToken()))
            return true;
        else
            return false;
    }

    /**
     * 设置用户id
     */
    public void setBeputyId(String beputyId) {
        this.beputyId = beputyId;
    }

    /**
     * 登录初始化设置
     *
     * @param service             设置login及项目服务地址
     */
    public void init(String service, String version, int actionVersion, int
            projectParamVersion, String projectId) {
        // Must run before any login call, since every request builder reads these fields. They
        // stay unchanged until `init` is called again.
        this.service = service;
        this.version = version;
        this.actionVersion = actionVersion;
        this.projectParamVersion = projectParamVersion;
        this.projectId = projectId;
    }


    public void setLoginInfo(LoginInfo mLoginInfo) {
        this.loginInfo = mLoginInfo;
    }

    /**
     * Set true by `autoLogin` and false by both `getPublicKey` variants; `onResult` reads it to
     * choose where results go.
     */
    private boolean isAutoLogin;
    private AutoLoginListen autoLoginListen;

    /**
     * 自动登录,结果通过autoLoginListen回调
     *
     * @param autoLoginListen
     */

    public void autoLogin(String user, String pwd, AutoLoginListen autoLoginListen) {
        try {
            this.autoLoginListen = autoLoginListen;
            // From here on, `onResult` sends every result of this attempt to `autoLoginListen`
            // instead of the handler.
            isAutoLogin = true;
            this.user = user;
            this.pwd = pwd;
            ProjectRequest.Builder2 builder = new ProjectRequest.Builder2();
            builder.setToken(service + "getPublicKey.do");
            builder.setActionVersion(actionVersion);//action版本
            builder.setProjectVersion(projectParamVersion);//项目参数版本
            builder.setProjectId(projectId);//projectid
            builder.setBeputyId(beputyId);//用户id
            builder.setListener(this);

            ProjectRequest request = builder.build();
            request.setAttachListener(this);
            request.setVersion(version);//版本号

            // Follows the same async chain as `getPublicKey`, starting with "publicKey", but the
            // enqueue result is not returned.
            HttpManager.getInstance().enqueueProject(request, getUIOkHttpClient());
        } catch (Exception e) {
            onResult(LOGIN_ERROR, "登录失败:" + Log.getStackTraceString(e));
        }
    }


    //首次使用时创建okHttp对象
    private OkHttpClient getUIOkHttpClient() {
        // The client is built once per instance and reused by every later request, so all steps
        // share the same connect, read and write timeouts.
        if (okHttpClient == null) {
            MzLog.logInfo("登录 设置网络请求超时时间：" + LOGIN_TIME_OUT);
            okHttpClient = new OkHttpClient.Builder()
                    .connectTimeout(LOGIN_TIME_OUT, TimeUnit.SECONDS)
                    .readTimeout(LOGIN_TIME_OUT, TimeUnit.SECONDS)
                    .writeTimeout(LOGIN_TIME_OUT, TimeUnit.SECONDS).build();
        }
        return okHttpClient;
    }


    private void onResult(int what, String msg) {
        MzLog.logInfo("登录接口解析结果：code = " + what + "   msg =" + msg);
        // In auto-login mode the result goes straight to `autoLoginListen` on the current thread,
        // and nothing is persisted by the handler.
        if (isAutoLogin) {
            if (autoLoginListen != null) {
                autoLoginListen.onResult(what, msg);
            }
            return;
        }
        // Otherwise the code and message are posted as a Message, so the listener runs on the
        // handler's thread rather than the network callback thread.
        Message obtain = new Message();
        obtain.what = what;
        Bundle bundle = new Bundle();
        bundle.putString(EXCEPTION_MSG, msg);
        obtain.setData(bundle);
        handler.sendMessage(obtain);
    }

    /**
     * The no-argument `Handler` binds to the Looper of the thread that constructs this object,
     * which is where the listener calls below run.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case LOGIN_ERROR:
                    if (loginResultListener != null) {
                        Bundle bundle = msg.getData();
                        loginResultListener.onLoginResult(LoginCAS.LOGIN_ERROR, bundle.getString(EXCEPTION_MSG));
                    }
                    break;
                case LOGIN_ERROR_USER_PASSWORD:
                    if (loginResultListener != null) {
                        Bundle bundle = msg.getData();
                        loginResultListener.onLoginResult(LoginCAS.LOGIN_ERROR_USER_PASSWORD, bundle.getString(EXCEPTION_MSG));
                    }
                    break;
                case LOGIN_ERROR_UPDATE_PASSWORD:
                    if (loginResultListener != null) {
                        Bundle bundle = msg.getData();
                        loginResultListener.onLoginResult(LoginCAS.LOGIN_ERROR_UPDATE_PASSWORD, bundle.getString(EXCEPTION_MSG));
                    }
                    break;
                case LOGIN_SUCCESS:
                    // Saving the plain and encrypted password requires both a manual login and the
                    // app-login tag.
                    if (!isAutoLogin) {
                        if (isAppLogin()) {
                            MapSettings.getInstanceNoContext().saveLoginName(user);
                            MapSettings.getInstanceNoContext().setLoginPassword(pwd);
                            MapSettings.getInstanceNoContext().saveString("ENCRYPTION_PASSWORD", encryptionPassword);
                        }
                    }
                    if (isAppLogin()) {
                        MapSettings.getInstanceNoContext().saveLoginName(user);
                    }
                    // Assumes `loginInfo` was filled by the "auth" and "getUserInfo" steps before
                    // `LOGIN_SUCCESS` was posted.
                    MapSettings.getInstanceNoContext().saveString(LOGININFO_ENCRYPT_JSON, loginInfo.infoDes3Json());
                    if (loginResultListener != null) {
                        loginResultListener.onLoginResult(LoginCAS.LOGIN_SUCCESS, "");
                    }
                    break;
            }
        }
    };

    private boolean isAppLogin() {
        // True only for the exact tag "USER_LOGININFO_ENCRYPT_JSON" passed to the constructor; any
        // other tag skips the app-level login name and password saving.
        return "USER_LOGININFO_ENCRYPT_JSON".equals(LOGININFO_ENCRYPT_JSON);
    }

    /**
     * Receives every result of an `autoLogin` attempt, with the same codes as
     * `LoginResultListener`.
     */
    public interface AutoLoginListen {
        /**
         * @param code    code=1 表示成功，其他不成功。
         * @param message 返回的消息内容
         */
        void onResult(int code, String message);
    }
}
