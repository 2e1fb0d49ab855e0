/*
 * Singleton login client: init creates the instance with its server addresses, and login builds a
 * LoginRequest carrying the user name and password and posts it through HttpManager. The network
 * layer calls onNetAttachListener, which replaces loginInfo with a new one holding project data.
 * It also calls onActionResponse, which adds user, password and token to that loginInfo, saves the
 * credentials to MapSettings and posts success. Failures post an error instead, and both outcomes
 * travel through a Handler to the LoginResultListener.
 */
package cn.dradavo.mapzoneloginmodule;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.calvira.dradavo.util.MapSettings;

import app.net.ActionListener;
import app.net.AttachListener;
import app.net.HttpManager;
import app.net.LoginRequest;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

public class Login implements ActionListener, AttachListener {
    private static final String EXCEPTION_MSG = "EXCEPTION_MSG";
    /**
     * Used both as the Message.what code and as the state passed to onLoginResult.
     */
    protected static final int LOGIN_ERROR = 0;
    protected static final int LOGIN_SUCCESS = 1;
    private static final String LOGIN_ACTION = "login";
    private static final int LOGIN_VERSION = 1001;
    public final static String ROOT_PATH = "ROOT_PATH";
    public final static String SERVICE_ADDR = "SERVICE_ADDR";
    public final static String PROJECT_SERVICE = "PROJECT_SERVICE";
    public final static String SERVICE_APP = "SERVICE_APP";
    public final static String LOGIN_INFO = "LOGIN_INFO";
    public final static String MD5VERSION = "MD5VERSION";
    private static Login login;
    private String pwd;
    private String user;
    private final boolean logining = false;
    private LoginInfo loginInfo;
    private LoginResultListener loginResultListener;

    // 根地址
    private final String rootPath;
    // 服务地址
    private final String service;
    // 工程服务地址
    private final String projectService;
    // app服务地址
    private final String service_app;
    static boolean bInit = false;

    /**
     * The no-argument Handler binds to the Looper of the thread that constructs this Login.
     * Listener callbacks therefore run there, whichever thread delivers the network result.
     */
    Handler handler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case LOGIN_ERROR:
                    if (loginResultListener != null) {
                        Bundle b = msg.getData();
                        String res = b.getString(EXCEPTION_MSG);
                        loginResultListener.onLoginResult(LOGIN_ERROR, res);
                    }
                    break;
                case LOGIN_SUCCESS:
                    loginResultListener.onLoginResult(LOGIN_SUCCESS, "");
                    break;
            }
        }

    };

    private Login(String rootPath, String service, String projectService, String service_app) {
        this.rootPath = rootPath;
        this.service = service;
        this.projectService = projectService;
        this.service_app = service_app;
    }

    public static Login getInstance() {
        return login;
    }

    /**
     * Replaces any existing instance with one for the new addresses but carries over its
     * LoginInfo, so a prior login's data survives reconfiguration. getInstance returns null until
     * this has run.
     */
    public static void init(String ROOT_PATH, String SERVICE_ADDR, String PROJECT_SERVICE, String SERVICE_APP) {
        if (login == null) {
            login = new Login(ROOT_PATH, SERVICE_ADDR, PROJECT_SERVICE, SERVICE_APP);
        } else {
            LoginInfo loginInfo = login.getLoginInfo();
            login = new Login(ROOT_PATH, SERVICE_ADDR, PROJECT_SERVICE, SERVICE_APP);
            login.setLoginInfo(loginInfo);
        }
        bInit = true;
    }

    public LoginInfo getLoginInfo() {
        return loginInfo;
    }

    public String getPwd() {
        return pwd;
    }

    public String getUser() {
        return user;
    }

    public boolean islogining() {
        return logining;
    }

    /**
     * User, password and listener are stored first because the callbacks read them later. The
     * return value is whatever postLogin reports.
     */
    public int login(String user, String pwd, LoginResultListener loginResultListener) {
        this.loginResultListener = loginResultListener;
        this.user = user;
        this.pwd = pwd;
        // 登录
        LoginRequest.Builder2 builder = new LoginRequest.Builder2();
        builder.setHost(service);// 设置主机地址
        builder.setPath(projectService);// 设置工程服务地址
        builder.setAction(LOGIN_ACTION);// 设置action
        builder.setInterfaceName(service_app);// 设置接口名
        builder.setActionVersion(LOGIN_VERSION);// 设置版本
        builder.setFileName("");// 设置文件名
        builder.addActionParam("name", user);// 参数1：用户名
        builder.addActionParam("password", pwd);// 参数2：密码
        builder.setListener(this);// 设置解析接口
        LoginRequest request = builder.build();// 构建此次请求
        request.setAttachListener(this);// 设置附属信息监听

        HttpManager eshttp = new HttpManager();
        int result = eshttp.postLogin(request);

        return result;
    }

    @Override
    public void onActionResponse(String response) throws IOException {
        // loginInfo must already exist here, either created by onNetAttachListener or kept from
        // init or setLoginInfo.
        loginInfo.setUser(user);
        loginInfo.setPwd(pwd);
        try {
            JSONObject object = new JSONObject(response);
            String version = object.getString("version");
            // The token is read only for version "1"; other versions leave it as it was yet still
            // count as success.
            if (version.equals("1")) {
                // 解析登录信息
                loginInfo.setToken(object.getString("token"));
            }
        } catch (JSONException e) {
            e.printStackTrace();
            // A missing field or malformed body reports failure and returns before any credentials
            // are saved.
            onFailure(e.getMessage());
            return;
        }

        MapSettings.getInstanceNoContext().saveLoginName(user);
        MapSettings.getInstanceNoContext().setLoginPassword(pwd);

        // 返回登录信息
        Message msg = new Message();
        msg.what = LOGIN_SUCCESS;
        handler.sendMessage(msg);
    }

    @Override
    public void onFailure(String ex) {
        // 显示登录失败信息
        Bundle b = new Bundle();
        b.putString(EXCEPTION_MSG, ex);
        // 返回登录信息
        Message msg = new Message();
        msg.what = LOGIN_ERROR;
        msg.setData(b);
        handler.sendMessage(msg);
    }

    @Override
    public void onNetAttachListener(String action, String response) throws IOException {
        // A fresh LoginInfo replaces the old one on every call, even for other actions or
        // unparsable responses, so earlier fields are dropped.
        loginInfo = new LoginInfo();
        // 解析登录的附属信息，比如得到工程信息
        if (action.equals(LOGIN_ACTION)) {
            try {
                JSONObject object = new JSONObject(response);
                String version = object.getString("version");
                if (version.equals("1")) {
                    // 解析登录信息
                    loginInfo.setZqcode(object.getString("zqcode"));
                    loginInfo.setZqInfo(object.getString("zqInfo"));
                    // The whole raw response is kept as project data alongside the parsed fields.
                    loginInfo.setProjectData(response);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

    }

    public void setLoginInfo(LoginInfo loginInfo) {
        this.loginInfo = loginInfo;
    }

    public void setPwd(String pwd) {
        this.pwd = pwd;
    }

    public void setUser(String user) {
        this.user = user;
    }

    public int register(String user, String pwd) {
        return 0;
    }

}
