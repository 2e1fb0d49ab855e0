/*
 * Drives a data-download picker. On creation it fetches either a mission list (when
 * ServiceConfig.projectName is not "") or a scheme list over one shared OkHttpClient, parses the
 * JSON into local objects, sorts them and swaps a list fragment into a single frame layout. A
 * server code other than "100" fails the fetch, except "106" or "1055", which trigger one
 * synchronous re-login through LoginSet.userLogin and a single retry. The resultCode field carries
 * each fetch's outcome to resultOperate, which either shows an error dialog or shows the fragment.
 * When exactly one scheme comes back, its scope details are loaded at once into a scope fragment.
 * The back key returns from the mission or scope fragment to the scheme list, and
 * finishWithMission or finishWithScheme hand the choice back to the caller.
 */
package cn.dradavo.mapzone.activity;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import app.upload.model.AttachmentItem;
import app.upload.model.AttachmentPackage;
import app.upload.model.UploadBatch;

import cn.dradavo.mapzone.R;
import cn.dradavo.mapzone.config.APPConfiguration;
import cn.dradavo.mapzone.constants.MapSourceConfig;
import cn.dradavo.mapzone.fragment.DownloadScopeFragment;
import cn.dradavo.mapzone.fragment.MissionListFragment;
import cn.dradavo.mapzone.fragment.SchemeListFragment;
import cn.dradavo.mapzone.helper.LoginLauncher;
import cn.dradavo.mapzone.helper2.ServiceConfig;
import cn.dradavo.mapzone.helper2.ServiceRequests;
import cn.dradavo.mapzoneloginmodule.LoginCAS;
import cn.dradavo.mapzoneloginmodule.LoginInfo;
import cn.dradavo.mapzoneloginmodule.LoginResultListener;
import cn.dradavo.mapzoneloginmodule.LoginSet;

import com.calvira.dradavo.base.MzTitleBarActivity;
import com.calvira.dradavo.task.OperationCallback;
import com.calvira.dradavo.task.OperationTask;
import com.calvira.dradavo.util.MapSettings;
import com.calvira.dradavo.view.DialogUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DownLoadDataActivity extends MzTitleBarActivity {
    /**
     * Passed unchanged as the second argument of ServiceRequests.getSchemes in refreshMenu; it is
     * public static and not final, so any code can reassign it before a fetch.
     */
    public static String DEPUTY_ID_KEY = "deputyId";
    /**
     * Stays null until the scheme list loads successfully; keycodeBack intercepts the back key
     * only when it is non-null, so in project mode back is never handled here.
     */
    private SchemeListFragment schemeFragment;
    /**
     * Set only through setScopeFragment from loadSchemeScopes and read back through
     * getRealScreenHeight when the scope view is shown.
     */
    private DownloadScopeFragment scopeFragment;
    private MissionListFragment missionFragment;
    /**
     * 1 * 60 * 60 = 3600 seconds, so connect, read and write each wait up to one hour; this same
     * client is used for every request here and is also handed to the scheme fragment.
     */
    private OkHttpClient httpClient = new OkHttpClient.Builder()
            .connectTimeout(1 * 60 * 60, TimeUnit.SECONDS)
            .readTimeout(1 * 60 * 60, TimeUnit.SECONDS)
            .writeTimeout(1 * 60 * 60, TimeUnit.SECONDS).build();

    /**
     * Read once when the activity object is built; the request helpers send this reference, while
     * the re-login branches read LoginSet.userLogin.getLoginInfo() again into a local to get the
     * user and password.
     */
    private LoginInfo loginInfo = LoginSet.userLogin.getLoginInfo();
    /**
     * Filled only by the scheme parse loop in onCreate_try and never cleared; its size decides
     * whether the list is shown or the single scheme's scopes are loaded directly.
     */
    private List<UploadBatch> schemeList = new ArrayList<UploadBatch>();
    // -1:初始化；0：error；1：方案列表成功；2：任务列表成功
    private int resultCode = -1;
    /**
     * Filled by the login listener below and returned as the error text when re-login reports
     * failure; if the listener reports neither error code it keeps its previous value, initially
     * "".
     */
    private String loginErrorMessage = "";
    // 登录结果
    // -1:验证失败，自动登录失败
    // 0:token失效，自动登录失败
    // 1：（token有效），或自动登录成功
    private int loginStatus = 1;
    //自动登录结果监听
    private LoginResultListener loginResultListener = new LoginResultListener() {
        // Stores the login result code in loginStatus, which both error dialogs check for
        // LOGIN_ERROR_USER_PASSWORD to decide whether to open the login screen.
        @Override
        public void onLoginResult(int i, String s) {
            loginStatus = i;
            if (i == LoginCAS.LOGIN_ERROR) {
                loginErrorMessage = "token失效，自动登录失败：" + s;
            }
            // On a user/password rejection both the saved encrypted login JSON and the in-memory
            // LoginInfo are wiped, besides recording the message.
            if (i == LoginCAS.LOGIN_ERROR_USER_PASSWORD) {
                //清除保存的登录信息
                MapSettings.getInstanceNoContext().saveString(LoginSet.userLogin.LOGININFO_ENCRYPT_JSON, "");
                LoginSet.userLogin.setLoginInfo(null);
                loginErrorMessage = "token失效，自动登录失败：" + s;
            }
        }
    };

    /**
     * Returns true when the key was consumed by swapping fragments, false to leave it to the base
     * activity.
     */
    @Override
    protected boolean keycodeBack() {

        // 如果方案列表为null，不处理返回键
        if (schemeFragment != null) {
            // 获取当前所处的fragment
            Fragment currentFragment = getSupportFragmentManager().findFragmentById(
                    R.id.download_data_framelayout);

            // Both the mission list and the scope view go back to the scheme list, so a scope view
            // reached from the single-scheme shortcut returns to a list holding that one scheme.
            if (currentFragment != null
                    && currentFragment instanceof MissionListFragment) {
                setTitle("数据下载（选择方案）");
                // 开启事务
                FragmentTransaction transaction = getSupportFragmentManager()
                        .beginTransaction();

                // 显示方案列表
                transaction.replace(R.id.download_data_framelayout, schemeFragment);

                // 提交事务
                transaction.commit();
            } else if (currentFragment != null
                    && currentFragment instanceof DownloadScopeFragment) {
                setTitle("数据下载（选择方案）");
                // 开启事务
                FragmentTransaction transaction = getSupportFragmentManager()
                        .beginTransaction();

                // 显示方案列表
                transaction.replace(R.id.download_data_framelayout, schemeFragment);

                // 提交事务
                transaction.commit();
            } else {
                // The scheme list itself or an empty frame is showing, so the back key falls
                // through to the base activity.
                return false;
            }
            return true;
        } else {
            return false;
        }
    }

    /**
     * Returns the scope fragment stored by setScopeFragment, or null before any scheme's scopes
     * have loaded.
     */
    public DownloadScopeFragment getRealScreenHeight() {
        return scopeFragment;
    }

    /**
     * Sets the layout and titles, then runs one OperationTask whose doingOperate fetches and
     * parses the list and whose resultOperate receives that return value as obj together with the
     * resultCode field.
     */
    @Override
    protected void onCreate_try(Bundle savedInstanceState) {
        super.onCreate_try(savedInstanceState);
        super.setContentView(R.layout.download_data_activity);
        setTitle("数据下载");
        setActionInfo("数据下载");
        // 获取方案列表或任务列表
        OperationTask task = new OperationTask(this, "请稍等", new OperationCallback() {

            @Override
            public void resultCancel(Context context) {

            }

            @Override
            public Object doingOperate() {
                // 状态重置
                loginStatus = 1;
                // A null projectName also takes this branch, since "".equals(null) is false.
                if (!"".equals(ServiceConfig.projectName)) {
                    //项目模式
                    List<AttachmentPackage> missions = new ArrayList<>();
                    try {
                        Response mir = requestMissions(ServiceConfig.projectName);
                        // A non-200 HTTP status fails at once with no re-login attempt; this
                        // assignment reaches the int field because the String resultCode local is
                        // only declared in the else block.
                        if (mir.code() != 200)// 返回异常
                        {
                            resultCode = 0;
                            return "获取任务列表失败 code=" + mir.code();
                        } else {
                            String result = mir.body().string();
                            JSONObject json = new JSONObject(result);
                            // 获取响应code 100 表示成功
                            String resultCode = json.getString("code");

                            // "100" continues to parsing; "106" or "1055" re-login and retry once;
                            // any other code returns the raw response body as the error text.
                            if (!resultCode.equals("100")) {
                                // token失效也需要取自动登录重试
                                if (resultCode.equals("106")
                                        || resultCode.equals("1055")) {
                                    // token失效或者多次登录时，自动登录
                                    LoginInfo loginInfo = LoginSet.userLogin
                                            .getLoginInfo();
                                    // Logs in synchronously with the stored user and password;
                                    // false returns whatever message loginResultListener wrote
                                    // into loginErrorMessage.
                                    if (!LoginSet.userLogin
                                            .getPublicKeyNotOpenThread(
                                                    loginInfo.getUser(),
                                                    loginInfo.getPwd(), loginResultListener)) {
                                        DownLoadDataActivity.this.resultCode = 0;
                                        // 自动登录失败
                                        return loginErrorMessage;
                                    } else {
                                        // Only one retry: a second non-"100" code, including
                                        // "106", ends with the raw body as the error and no
                                        // further login.
                                        mir = requestMissions(
                                                ServiceConfig.projectName);
                                        if (mir.code() != 200) {
                                            DownLoadDataActivity.this.resultCode = 0;
                                            return "获取方案列表失败 code=" + mir.code();
                                        } else {
                                            result = mir.body().string();
                                            json = new JSONObject(result);
                                            resultCode = json.getString("code");
                                            if (!resultCode.equals("100")) {
                                                DownLoadDataActivity.this.resultCode = 0;
                                                return result;
                                            }
                                        }
                                    }
                                } else {
                                    DownLoadDataActivity.this.resultCode = 0;
                                    return result;
                                }
                            }

                            // 获取任务列表
                            JSONArray array = json.getJSONArray("data");

                            // 反序列化数据，转成本地的任务类
                            for (int i = 0; i < array.length(); i++) {
                                // Every field is optional with a default, e.g. {"missionID":"a"}
                                // yields createTime "", createUserId "", both enable flags 1,
                                // missionName "" and downloadCount 0; downloadCount is read with
                                // getInt and widened to long.
                                JSONObject obj = array.getJSONObject(i);
                                String createTime = "";
                                String createUserId = "";
                                int enableDownload = 1;
                                int enableUpload = 1;
                                String missionId = "";
                                String missionName = "";
                                long downloadCount = 0;
                                if (obj.has("createTime")) {
                                    createTime = obj.getString("createTime");
                                }
                                if (obj.has("createUserID")) {
                                    createUserId = obj.getString("createUserID");
                                }
                                if (obj.has("enableDownload")) {
                                    enableDownload = obj.getInt("enableDownload");
                                }
                                if (obj.has("enableUpload")) {
                                    enableUpload = obj.getInt("enableUpload");
                                }
                                if (obj.has("missionID")) {
                                    missionId = obj.getString("missionID");
                                }
                                if (obj.has("missionName")) {
                                    missionName = obj.getString("missionName");
                                }
                                if (obj.has("downloadCount")) {
                                    downloadCount = obj.getInt("downloadCount");
                                }
                                // The project name is stored in each mission as its last
                                // constructor argument.
                                AttachmentPackage b = new AttachmentPackage(createTime, createUserId,
                                        enableDownload, enableUpload, missionId, missionName, downloadCount,
                                        ServiceConfig.projectName);
                                missions.add(b);
                            }
                        }
                    } catch (IOException e) {
                        // Any read or network failure aborts the whole list; the message appends
                        // ServiceConfig.getServiceIp() plus "/v1/missions.do".
                        DownLoadDataActivity.this.resultCode = 0;
                        return "获取任务列表失败" + e.toString() + " " + "地址："
                                + ServiceConfig.getServiceIp() + "/v1/missions.do";
                    } catch (JSONException e) {
                        DownLoadDataActivity.this.resultCode = 0;
                        return "解析任务列表json失败：" + e.toString();
                    }
                    // MissionComparator orders by getStatus descending; Collections.sort is
                    // stable, so missions with equal status keep the server's order.
                    Collections.sort(missions, new MissionComparator());

                    // 列表UI
                    missionFragment = new MissionListFragment();
                    missionFragment.setMissions(missions);
                    missionFragment.setSchemeUrl(ServiceConfig.projectName);
                    // Marks the mission-list outcome; the returned 0 is ignored because
                    // resultOperate reads obj only when resultCode is 0.
                    resultCode = 2;
                    return 0;
                }


                // Scheme mode, reached only when projectName is "".
                Response r;
                try {
                    r = refreshMenu();
                    if (r.code() != 200)// 返回异常
                    {
                        DownLoadDataActivity.this.resultCode = 0;
                        return "获取方案列表失败 code=" + r.code();
                    } else {
                        String result = r.body().string();
                        JSONObject json = new JSONObject(result);
                        // 获取响应code 100 表示成功
                        String resultCode = json.getString("code");

                        if (!resultCode.equals("100")) {
                            // token失效也需要取自动登录重试
                            if (resultCode.equals("106")
                                    || resultCode.equals("1055")) {
                                // token失效或者多次登录时，自动登录
                                LoginInfo loginInfo = LoginSet.userLogin
                                        .getLoginInfo();
                                if (!LoginSet.userLogin
                                        .getPublicKeyNotOpenThread(
                                                loginInfo.getUser(),
                                                loginInfo.getPwd(), loginResultListener)) {
                                    DownLoadDataActivity.this.resultCode = 0;
                                    // 自动登录失败
                                    return loginErrorMessage;
                                } else {
                                    r = refreshMenu();
                                    if (r.code() != 200) {
                                        DownLoadDataActivity.this.resultCode = 0;
                                        return "获取方案列表失败 code=" + r.code();
                                    } else {
                                        result = r.body().string();
                                        json = new JSONObject(result);
                                        resultCode = json.getString("code");
                                        if (!resultCode.equals("100")) {
                                            DownLoadDataActivity.this.resultCode = 0;
                                            return result;
                                        }
                                    }
                                }
                            } else {
                                DownLoadDataActivity.this.resultCode = 0;
                                return result;
                            }
                        }

                        // 获取方案列表
                        JSONArray array = json.getJSONArray("data");

                        // 反序列化数据，转成本地的方案类
                        for (int i = 0; i < array.length(); i++) {
                            // createTime, schemeID and schemeName are required: a missing key
                            // throws JSONException and fails the whole list with that exception's
                            // text, while a missing "enable" defaults to 1.
                            JSONObject obj = array.getJSONObject(i);
                            String createTime = obj.getString("createTime");
                            int enable = 1;
                            if (obj.has("enable")) {
                                enable = obj.getInt("enable");
                            }
                            String schemeId = obj.getString("schemeID");
                            String schemeName = obj.getString("schemeName");
                            UploadBatch b = new UploadBatch(createTime, enable,
                                    schemeId, schemeName);
                            schemeList.add(b);
                        }

                        // 排序
                        Comparator comparator = new SchemeComparator();
                        Collections.sort(schemeList, comparator);

                        // 列表UI
                        schemeFragment = new SchemeListFragment();
                        // The fragment is built even when only one scheme exists, so keycodeBack
                        // always has a list to return to after the scope view.
                        schemeFragment.setHttpClient(httpClient);
                        schemeFragment.setSchemes(schemeList);
                        DownLoadDataActivity.this.resultCode = 1;
                    }
                } catch (IOException e) {
                    DownLoadDataActivity.this.resultCode = 0;
                    return e.toString();
                } catch (JSONException e) {
                    DownLoadDataActivity.this.resultCode = 0;
                    return e.toString();
                }
                // Success is signalled by resultCode 1 set above; the null return is ignored in
                // that case.
                return null;
            }

            @Override
            public boolean resultOperate(Context context, Object obj) {
                // Every return path of doingOperate sets resultCode to 0, 1 or 2 before returning,
                // and on 0 obj is always the error String.
                if (resultCode == 0) {

                    String errorString = (String) obj;
                    // 需要弹出对话框
                    showErrorDialog(errorString);
                } else if (resultCode == 1) {
                    // 如果只有一个方案，直接读取该方案的范围数据
                    if (schemeList.size() == 1) {
                        // With exactly one scheme the list is skipped and a second task loads that
                        // scheme's scopes; with zero schemes the empty list is shown.
                        loadSchemeScopes(schemeList.get(0));
                    } else {
                        // 更改标题
                        setTitle("数据下载（选择方案）");
                        // 开启事务
                        FragmentTransaction transaction = getSupportFragmentManager()
                                .beginTransaction();
                        // 显示方案列表
                        transaction.replace(R.id.download_data_framelayout,
                                schemeFragment);
                        // 提交事务
                        transaction.commit();
                    }
                } else if (resultCode == 2) {
                    setTitle("数据下载（选择任务）");
                    // 开启事务
                    FragmentTransaction transaction = getSupportFragmentManager()
                            .beginTransaction();
                    // 显示任务列表
                    transaction.replace(R.id.download_data_framelayout,
                            missionFragment);
                    // 提交事务
                    transaction.commit();
                }
                return false;
            }
        });
        task.execute();
    }

    /**
     * Delegates to ServiceRequests.getMissions with the project name, this activity and the shared
     * client; IOException propagates to the caller's catch.
     */
    public Response requestMissions(String missionUrl) throws IOException {
        return ServiceRequests.getMissions(missionUrl, this, this.httpClient);
    }

    /**
     * Raw Comparator that casts both arguments to AttachmentPackage and sorts by status
     * descending, e.g. statuses 1, 3, 2 become 3, 2, 1.
     */
    class MissionComparator implements Comparator {

        @Override
        public int compare(Object lhs, Object rhs) {
            AttachmentPackage l = (AttachmentPackage) lhs;
            AttachmentPackage r = (AttachmentPackage) rhs;
            if (l.getStatus() > r.getStatus()) {
                return -1;
            } else if (l.getStatus() == r.getStatus()) {
                return 0;
            } else {
                return 1;
            }
        }

    }

    // 刷新方案列表，返回最新的方案列表
    private Response refreshMenu() throws IOException {
        // Sends the loginInfo captured at construction and DEPUTY_ID_KEY's current value.
        return ServiceRequests.getSchemes(loginInfo, DEPUTY_ID_KEY, this, httpClient);
    }

    /**
     * Raw Comparator that casts to UploadBatch and sorts by getTotal descending, e.g. totals 5, 9,
     * 5 become 9, 5, 5.
     */
    class SchemeComparator implements Comparator {

        @Override
        public int compare(Object lhs, Object rhs) {
            UploadBatch l = (UploadBatch) lhs;
            UploadBatch r = (UploadBatch) rhs;
            if (l.getTotal() > r.getTotal()) {
                return -1;
            } else if (l.getTotal() == r.getTotal()) {
                return 0;
            } else {
                return 1;
            }
        }

    }

    // 展示错误对话框
    public void showErrorDialog(String errorMessage) {
        // 需要弹出对话框
        DialogUtils.getInstance().showMessageDialogOptional(
                DownLoadDataActivity.this, MapSourceConfig.appName,
                errorMessage, true, new DialogUtils.ClickHandler() {

                    @Override
                    public void onClickListener_try(View arg0, Dialog dialog) {
                        // The activity closes on any dismissal of this dialog; the login screen is
                        // opened afterwards only for a user/password failure with login
                        // verification enabled.
                        finish();
                        if (loginStatus == LoginCAS.LOGIN_ERROR_USER_PASSWORD) {
                            if (APPConfiguration.MainPager.isLoginVerification) {
                                // 打开登录界面
                                LoginLauncher.getInstance().openLoginActivity(
                                        DownLoadDataActivity.this, false);
                            }
                        }
                    }
                });
    }

    /**
     * Fetches one scheme's detail and builds, per top scope label, a list of its sub-scopes in
     * server order plus a map of the same items keyed by getMd5(); success is signalled by
     * returning null and failure by returning the error text, and resultCode is not touched.
     */
    private void loadSchemeScopes(final UploadBatch scheme) {
        // 获取方案详情
        OperationTask task = new OperationTask(this, "请稍等",
                new OperationCallback() {

                    @Override
                    public void resultCancel(Context context) {

                    }

                    @Override
                    public Object doingOperate() {
                        // 状态重置
                        loginStatus = 1;
                        Response r;
                        try {
                            // 定义变量
                            // 范围列表：每一个选择范围中字典
                            Map<String, List<AttachmentItem>> scopes = new HashMap<String, List<AttachmentItem>>();
                            Map<String, Map<String, AttachmentItem>> childScopes = new HashMap<String, Map<String, AttachmentItem>>();
                            String sn = "";
                            // The first response's HTTP status is not checked; its body goes
                            // straight to the JSON parser, so a non-JSON body surfaces through the
                            // JSONException branch.
                            r = requestSchemeDetail(scheme.getName());
                            String result = r.body().string();
                            JSONObject json = new JSONObject(result);
                            // 获取响应code 100 表示成功
                            String resultCode = json.getString("code");

                            if (!resultCode.equals("100")) {
                                // token失效也需要取自动登录重试
                                if (resultCode.equals("106")
                                        || resultCode.equals("1055")) {
                                    // token失效或者多次登录时，自动登录
                                    LoginInfo loginInfo = LoginSet.userLogin
                                            .getLoginInfo();
                                    if (!LoginSet.userLogin
                                            .getPublicKeyNotOpenThread(
                                                    loginInfo.getUser(),
                                                    loginInfo.getPwd(), loginResultListener)) {
                                        // 自动登录失败
                                        return loginErrorMessage;
                                    } else {
                                        // The retried response, unlike the first, is checked for
                                        // status 200 before parsing.
                                        r = requestSchemeDetail(scheme.getName());
                                        if (r.code() != 200) {
                                            return "获取方案详情失败 code=" + r.code();
                                        } else {
                                            result = r.body().string();
                                            json = new JSONObject(result);
                                            resultCode = json.getString("code");
                                            if (!resultCode.equals("100")) {
                                                return result;
                                            }
                                        }
                                    }
                                } else {
                                    return result;
                                }
                            }

                            // 反序列化范围对象
                            json = json.getJSONObject("data");
                            // The display name comes from the detail response, while the
                            // fragment's scheme code is the name passed in.
                            sn = json.getString("schemeName");
                            JSONArray tcArray = json.getJSONArray("topScopeCodes");
                            // A repeated "lableName" replaces the earlier group in both maps; a
                            // repeated md5 within a group keeps both items in the list but only
                            // the later one in the map.
                            for (int i = 0; i < tcArray.length(); i++) {
                                List<AttachmentItem> listItem = new ArrayList<>();
                                Map<String, AttachmentItem> mapItem = new HashMap<>();
                                JSONObject obj = tcArray.getJSONObject(i);
                                String topSName = obj.getString("lableName");
                                JSONArray scopeArray = obj.getJSONArray("subScopes");
                                for (int j = 0; j < scopeArray.length(); j++) {
                                    JSONObject scopeObj = scopeArray.getJSONObject(j);
                                    // The raw scope JSON object is passed into the item along with
                                    // scopeCode, scopeID and scopeName, all three required.
                                    AttachmentItem sm = new AttachmentItem(0,
                                            scopeObj.getString("scopeCode"), scopeObj.getString("scopeID"),
                                            scopeObj.getString("scopeName"), scopeObj);
                                    // The "download" flag presets the selection; any exception
                                    // while reading it is swallowed and the item keeps its default
                                    // selection.
                                    try {
                                        if (scopeObj.has("download"))
                                            sm.setSelected(scopeObj.getBoolean("download"));
                                    } catch (Exception e) {
                                    }
                                    listItem.add(sm);
                                    mapItem.put(sm.getMd5(), sm);
                                }
                                scopes.put(topSName, listItem);
                                childScopes.put(topSName, mapItem);
                            }
                            // 选择范围列表UI
                            DownloadScopeFragment fragment = new DownloadScopeFragment();
                            fragment.setSchemeCode(scheme.getName());
                            fragment.setSchemeName(sn);
                            fragment.setScopeMap(scopes);
                            fragment.getScopeMapByScheme(childScopes);
                            // Stored before resultOperate runs, since resultOperate fetches it
                            // back through getRealScreenHeight.
                            setScopeFragment(fragment);
                        } catch (IOException e) {
                            // 返回异常信息
                            return "获取方案详情失败" + e.toString() + " " + "地址："
                                    + ServiceConfig.getServiceIp() + "/"
                                    + ServiceConfig.defaultServiceName
                                    + "/v1/scheme_info.do";
                        } catch (JSONException e) {
                            return "解析方案详情json失败：" + e.toString();
                        }
                        return null;
                    }

                    @Override
                    public boolean resultOperate(Context context, Object obj) {
                        // 获取范围失败
                        if (obj != null) {
                            String errorString = (String) obj;
                            // 需要弹出对话框
                            DialogUtils.getInstance().showMessageDialogOptional(
                                    DownLoadDataActivity.this, MapSourceConfig.appName,
                                    errorString, true, new DialogUtils.ClickHandler() {

                                        @Override
                                        public void onClickListener_try(View arg0,
                                                                        Dialog dialog) {
                                            // Unlike the list-load dialog, the screen stays open
                                            // unless the failure was a user/password rejection;
                                            // then the login screen opens if verification is
                                            // enabled and the activity finishes.
                                            dialog.dismiss();
                                            if (loginStatus == LoginCAS.LOGIN_ERROR_USER_PASSWORD) {
                                                if (APPConfiguration.MainPager.isLoginVerification) {
                                                    // 打开登录界面
                                                    LoginLauncher.getInstance().openLoginActivity(
                                                            DownLoadDataActivity.this, false);
                                                }
                                                finish();
                                            }
                                        }
                                    });
                        } else {
                            // 开启事务
                            FragmentTransaction transaction2 = getSupportFragmentManager()
                                    .beginTransaction();
                            // 显示数据下载的范围
                            transaction2.replace(R.id.download_data_framelayout,
                                    getRealScreenHeight());
                            // 提交事务
                            transaction2.commit();
                            setTitle("数据下载（选择范围）");
                        }
                        return false;
                    }
                });
        task.execute();
    }

    /**
     * Delegates to ServiceRequests.getSchemeInfo with the activity's loginInfo and shared client;
     * loadSchemeScopes passes scheme.getName() here.
     */
    public Response requestSchemeDetail(String schemeId) throws IOException {
        return ServiceRequests.getSchemeInfo(schemeId, this.loginInfo,
                this.httpClient, this);
    }

    /**
     * Delegates to ServiceRequests.getMissionIdBySchemeAndScopes with the mission id, top scope,
     * loginInfo, this activity and the shared client.
     */
    public Response requestSchemeDetailForProject(String missionID, String topScope) throws IOException {
        return ServiceRequests.getMissionIdBySchemeAndScopes(missionID, topScope, this.loginInfo, this, this.httpClient);
    }

    /**
     * Delegates to ServiceRequests.getScopeInfo with the scope item, the URL, loginInfo, this
     * activity and the shared client.
     */
    public Response requestScopeDownload(AttachmentItem scope, String url)
            throws IOException {
        return ServiceRequests.getScopeInfo(scope, url, this.loginInfo,
                this, this.httpClient);

    }

    // 回传结果给上一层方法
    public void finishWithMission(AttachmentPackage mission) {
        // Returns result code 4863 with the mission under "KEY_MISSION"; putExtra requires
        // AttachmentPackage to be Parcelable or Serializable.
        Intent i = new Intent();
        i.putExtra("KEY_MISSION", mission);
        setResult(4863, i);
        finish();
    }

    /**
     * Parameters map to keys crosswise: fileName to SCHEME_SCOPE, schemeMD5 to SCHEME_ID,
     * sourceName to SCHEME_NAME, schemeName to SCHEME_SCOPE_JSON and fileMD5 to
     * SCHEME_PROJECT_NAME, all under result code 4864; callers must pass arguments in this order.
     */
    public void finishWithScheme(String fileName, String schemeName, String schemeMD5, String sourceName, String fileMD5) {
        Intent i = new Intent();
        i.putExtra("SCHEME_SCOPE", fileName);
        i.putExtra("SCHEME_ID", schemeMD5);
        i.putExtra("SCHEME_NAME", sourceName);
        i.putExtra("SCHEME_SCOPE_JSON", schemeName);
        i.putExtra("SCHEME_PROJECT_NAME", fileMD5);
        setResult(4864, i);
        finish();
    }

    /**
     * Called from loadSchemeScopes before the fragment is shown; a later call replaces the stored
     * fragment without touching the one already displayed.
     */
    public void setScopeFragment(DownloadScopeFragment scopeFragment) {
        this.scopeFragment = scopeFragment;
    }

}
