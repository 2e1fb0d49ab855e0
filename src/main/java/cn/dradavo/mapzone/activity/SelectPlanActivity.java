/*
 * Loads the logged-in user's schemes on a background OperationTask, fetches each scheme's scopes,
 * and writes two JSON cache files in the user directory. When the device is offline or the
 * download fails, loadLocalSchemes rebuilds the list from those files instead. Either way the list
 * is sorted by getTotal, largest first, and passed to SelectPlanFragment. SelectPlanListFragment
 * shows scheme contents: beside the list in landscape (displayMode 2), or swapped into the same
 * container in portrait (displayMode 1). In portrait, pageState records which page is showing so
 * the back key can return to the list.
 */
package cn.dradavo.mapzone.activity;

import android.app.Dialog;
import android.content.Context;
import android.content.res.Configuration;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;

import androidx.fragment.app.FragmentTransaction;

import cn.dradavo.mapzone.R;
import cn.dradavo.mapzone.config.APPConfiguration;
import cn.dradavo.mapzone.constants.MapSourceConfig;
import cn.dradavo.mapzone.fragment.SelectPlanFragment;
import cn.dradavo.mapzone.fragment.SelectPlanListFragment;
import cn.dradavo.mapzone.helper.LoginLauncher;
import cn.dradavo.mapzone.helper2.AppStartup;
import cn.dradavo.mapzone.helper2.FileUtils;
import cn.dradavo.mapzone.helper2.ServiceRequests;
import cn.dradavo.mapzoneloginmodule.LoginCAS;
import cn.dradavo.mapzoneloginmodule.LoginInfo;
import cn.dradavo.mapzoneloginmodule.LoginResultListener;
import cn.dradavo.mapzoneloginmodule.LoginSet;

import app.upload.model.AttachmentItem;
import app.upload.model.UploadBatch;

import com.dradavo.update.bean.UpdateManager;
import com.calvira.dradavo.task.OperationCallback;
import com.calvira.dradavo.task.OperationTask;
import com.calvira.dradavo.base.MzTitleBarActivity;
import com.calvira.dradavo.util.HttpUtil;
import com.calvira.dradavo.util.ListUtils;
import com.calvira.dradavo.util.MapSettings;
import com.calvira.dradavo.view.DialogUtils;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.Executor;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SelectPlanActivity extends MzTitleBarActivity {
    /**
     * Passed unchanged as an argument to ServiceRequests.getSchemes by requestSchemeList.
     */
    public static String deputyIdKey = "deputyId";
    public static String selectSchemeIdKey = "SELECT_SCHEME_ID";
    private LoginInfo loginInfo;
    private List<UploadBatch> schemes = new ArrayList<>();
    private SelectPlanListFragment schemeDataFragment;
    private SelectPlanFragment schemeListFragment;
    /**
     * displayMode is 1 in portrait and 2 in landscape, set in initView. loadResult is -1 until a
     * download finishes, then 1 on success or 0 on failure. resultOperate switches on it and does
     * nothing while it is -1.
     */
    private int displayMode, loadResult = -1;
    private String loginErrorMessage = "";
    private View backButton;
    /**
     * initData resets this to 1 before each download, and the login listener overwrites it.
     * showMessage compares it with LOGIN_ERROR_USER_PASSWORD to decide whether to open the login
     * screen.
     */
    private int loginResultCode = 1;

    /**
     * Records the re-login outcome for showMessage and the error text for initData. On a bad user
     * or password it also blanks the saved encrypted login JSON and the in-memory LoginInfo.
     */
    private LoginResultListener loginResultListener = new LoginResultListener() {
        @Override
        public void onLoginResult(int resultCode, String resultMessage) {
            String message = "";
            loginResultCode = resultCode;
            if (resultCode == LoginCAS.LOGIN_ERROR) {
                message = "token失效，自动登录失败：" + resultMessage;
                loginErrorMessage = message;
            }
            if (resultCode == LoginCAS.LOGIN_ERROR_USER_PASSWORD) {
                MapSettings.getInstanceNoContext().saveString(LoginSet.userLogin.LOGININFO_ENCRYPT_JSON, "");
                LoginSet.userLogin.setLoginInfo(null);
                message = "token失效，自动登录失败：" + resultMessage;
                loginErrorMessage = message;
            }
        }
    };


    /**
     * Connect, read and write timeouts are each 3600 seconds, one hour. Only the scheme-list
     * request uses this client; detail requests go through HttpUtil.getClient().
     */
    private OkHttpClient httpClient = new OkHttpClient.Builder()
            .connectTimeout(3600, TimeUnit.SECONDS)
            .readTimeout(3600, TimeUnit.SECONDS).writeTimeout(3600, TimeUnit.SECONDS).build();

    /**
     * Does nothing when no one is logged in. Otherwise doingOperate runs off the UI thread and
     * returns either an error text or null, and resultOperate then acts on loadResult.
     */
    private void initData() {
        loginInfo = LoginSet.userLogin.getLoginInfo();
        if (loginInfo == null) return;
        OperationTask downTask = new OperationTask(this, "请稍等", new OperationCallback() {
            @Override
            public Object doingOperate() {
                // Cleared first so that a repeated load replaces the list instead of appending to
                // it.
                schemes.clear();
                Response response = null;
                String info = "";
                // Cleared so that a bad-password result from an earlier attempt cannot open the
                // login screen after this one.
                loginResultCode = 1;
                try {
                    response = requestSchemeList();
                    int state = response.code();
                    if (state != 200) {
                        loadResult = 0;
                        return "获取方案列表失败 code=" + response.code();
                    }
                    info = response.body().string();
                    JSONObject resultObject = new JSONObject(info);
                    // "100" means success. "106" or "1055" trigger one re-login with the stored
                    // user and password, followed by a single retry. Any other code returns the
                    // raw body as the error text.
                    String resultCode = resultObject.getString("code");
                    if (!resultCode.equals("100")) {
                        if (resultCode.equals("106") || resultCode.equals("1055")) {
                            LoginInfo loginInfoLoc = LoginSet.userLogin.getLoginInfo();
                            boolean isSuccess = LoginSet.userLogin.getPublicKeyNotOpenThread(loginInfoLoc.getUser(), loginInfoLoc.getPwd(),
                                    loginResultListener);
                            if (isSuccess) {
                                response = requestSchemeList();
                                if (response.code() != 200) {
                                    loadResult = 0;
                                    return "获取方案列表失败 code=" + response.code();
                                }
                                info = response.body().string();
                                resultObject = new JSONObject(info);

                                if (!resultObject.getString("code").equals("100")) {
                                    loadResult = 0;
                                    return info;
                                }
                            } else {
                                loadResult = 0;
                                // Holds whatever the listener last stored. It stays at its
                                // previous value if the listener reported a code other than the
                                // two error codes it handles.
                                return loginErrorMessage;
                            }
                        } else {
                            loadResult = 0;
                            return info;
                        }
                    }
                    JSONArray jsonArray = resultObject.getJSONArray("data");
                    // The raw array is cached before parsing, so loadLocalSchemes reads exactly
                    // what the server sent.
                    saveSchemeCache(jsonArray);
                    for (int i = 0; i < jsonArray.length(); i++) {
                        JSONObject schemeJson = jsonArray.getJSONObject(i);
                        String createTime = schemeJson.getString("createTime");
                        // A scheme without an "enable" field counts as enabled (1).
                        int enable = 1;
                        if (schemeJson.has("enable")) {
                            enable = schemeJson.getInt("enable");
                        }
                        String schemeId = schemeJson.getString("schemeID");
                        String schemeName = schemeJson.getString("schemeName");
                        UploadBatch batch = new UploadBatch(createTime, enable, schemeId, schemeName);
                        schemes.add(batch);
                    }
                    // Sends one detail request per scheme, in sequence, and keys the scope cache
                    // by batch.getName(). When fetchSchemeScopes returns null, an empty array is
                    // stored and the batch's items are set to null.
                    JSONObject jsonObject = new JSONObject();
                    for (UploadBatch batch : schemes) {
                        List<AttachmentItem> scopes = fetchSchemeScopes(batch);
                        jsonObject.put(batch.getName(), scopesToJson(scopes));
                        batch.setItems(scopes);
                    }
                    // The scope cache goes to <user>_scheme_info.json (underscore), separate from
                    // the <user>-scheme.json list cache.
                    FileUtils.writeString(jsonObject.toString(), getSchemeInfoFile(), false);
                    // Sorts in descending order of getTotal. For example, totals 3, 7, 5 become 7,
                    // 5, 3.
                    Comparator comparator = new SchemeComparator();
                    Collections.sort(schemes, comparator);
                    loadResult = 1;
                } catch (IOException e) {
                    e.printStackTrace();
                    loadResult = 0;
                    return "" + e.toString();
                } catch (JSONException e) {
                    e.printStackTrace();
                    loadResult = 0;
                    Log.e("TAG", info);
                    return "" + e.toString();
                }
                return null;
            }

            @Override
            public boolean resultOperate(Context context, Object success) {

                // Runs after doingOperate with its return value. On failure it shows the message
                // first, then falls back to the cached schemes.
                switch (loadResult) {
                    case 1:
                        schemeListFragment.setPlans(schemes);
                        break;
                    case 0:
                        String msg = (String) success;
                        showMessage(msg);
                        loadLocalSchemes();
                        break;
                }
                return false;
            }

            @Override
            public void resultCancel(Context context) {

            }
        });
        downTask.execute();
    }

    /**
     * Raw-typed comparator that orders UploadBatch by getTotal, highest first. Equal totals return
     * 0, so Collections.sort keeps their server order.
     */
    class SchemeComparator implements Comparator {
        @Override
        public int compare(Object a, Object b) {
            int score1 = ((UploadBatch) a).getTotal();
            int score2 = ((UploadBatch) b).getTotal();
            return score1 > score2 ? -1 : score1 == score2 ? 0 : 1;
        }
    }

    /**
     * In portrait only the list fragment is added, and the data fragment is swapped in later by
     * showPlanList or openScheme. In landscape both fragments are added to their own containers in
     * one transaction.
     */
    private void initView() {
        setTitle(getResources().getString(R.string.scheme_title_name));
        backButton = findViewById(R.id.tool_bar_back);
        backButton.setVisibility(View.VISIBLE);
        schemeListFragment = new SelectPlanFragment();
        schemeDataFragment = new SelectPlanListFragment();
        int orientation = getResources().getConfiguration().orientation;
        FragmentTransaction mFragmentTransaction;
        if (orientation == Configuration.ORIENTATION_PORTRAIT) {
            setDisplayMode(1);
            mFragmentTransaction = getSupportFragmentManager().beginTransaction();
            mFragmentTransaction.add(R.id.download_data_framelayout, schemeListFragment);
            mFragmentTransaction.commitAllowingStateLoss();
        } else {
            setDisplayMode(2);
            mFragmentTransaction = getSupportFragmentManager().beginTransaction();
            mFragmentTransaction.add(R.id.download_data_framelayout, schemeListFragment);
            mFragmentTransaction.add(R.id.fragment_data_list_plan, schemeDataFragment);
            mFragmentTransaction.commitAllowingStateLoss();
        }
        setDisplayMode(displayMode);
        if (displayMode == 1) {
            String xmlPath = MapSettings.getInstanceNoContext().getXmlPath();
            TextUtils.isEmpty(xmlPath);
        }
    }

    /**
     * getUserDir already ends in "<user>/", so for user "u1" this is
     * <userDir>/u1/u1_scheme_info.json. loginInfo must be non-null.
     */
    private File getSchemeInfoFile() {
        File file = new File(getUserDir() + loginInfo.getUser() + "_scheme_info.json");
        return file;
    }

    private Response requestSchemeList() throws IOException {
        return ServiceRequests.getSchemes(loginInfo, deputyIdKey, this, httpClient);
    }

    private String getUserDir() {
        return MapSettings.getInstanceNoContext().getUserDir() + "/" + loginInfo.getUser() + "/";
    }

    /**
     * Runs on AsyncTask's shared pool. It returns silently if no one is logged in or the list
     * cache is missing. It parses the same fields as the online path, attaches scopes from the
     * info file, sorts, and posts the result to the UI thread. A JSON error is only printed, so
     * the fragment is not updated.
     */
    private void loadLocalSchemes() {
        Executor pool = AsyncTask.THREAD_POOL_EXECUTOR;
        pool.execute(new Runnable() {
            @Override
            public void run() {
                schemes.clear();
                localLoadState = 1;
                loginInfo = LoginSet.userLogin.getLoginInfo();
                if (loginInfo == null) return;
                File file = new File(getUserDir() + loginInfo.getUser() + "-scheme.json");
                if (!file.exists()) return;
                String info = FileUtils.readFileToString(file);
                try {
                    JSONArray jsonArray = new JSONArray(info);
                    for (int i = 0; i < jsonArray.length(); i++) {
                        JSONObject schemeJson = jsonArray.getJSONObject(i);
                        String createTime = schemeJson.getString("createTime");
                        int enable = 1;
                        if (schemeJson.has("enable")) {
                            enable = schemeJson.getInt("enable");
                        }
                        String schemeId = schemeJson.getString("schemeID");
                        String schemeName = schemeJson.getString("schemeName");
                        UploadBatch batch = new UploadBatch(createTime, enable, schemeId, schemeName);
                        schemes.add(batch);
                    }

                    // Scopes are attached before sorting; getTotal may depend on them.
                    loadSchemeScopes(schemes);
                    Comparator comparator = new SchemeComparator();
                    Collections.sort(schemes, comparator);

                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            schemeListFragment.setPlans(schemes);
                        }
                    });

                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    private int localLoadState;

    /**
     * Consumes the back key only in portrait while the data page is showing (pageState 1). It puts
     * the list fragment back, resets pageState to 0 and restores the title. In every other case it
     * returns false.
     */
    @Override
    protected boolean keycodeBack() {
        if (displayMode == 1) {
            int screenHeight = getRealScreenHeight();
            if (screenHeight == 1) {
                FragmentTransaction mFragmentTransaction = getSupportFragmentManager().beginTransaction();
                mFragmentTransaction.replace(R.id.download_data_framelayout, schemeListFragment);
                mFragmentTransaction.commitAllowingStateLoss();
                setPageState(0);
                backButton.setVisibility(View.VISIBLE);
                setTitle(getResources().getString(R.string.scheme_title_name));
                return true;
            } else {
                return false;
            }
        } else
            return false;
    }

    /**
     * 0 while the scheme list fills the portrait container, 1 while SelectPlanListFragment does.
     */
    private int pageState = 0;

    /**
     * Returns pageState, not a screen height; keycodeBack reads it.
     */
    public int getRealScreenHeight() {
        return pageState;
    }

    /**
     * Returns displayMode; openScheme branches on it.
     */
    public int refreshMenu() {
        return displayMode;
    }

    @Override
    protected void onCreate_try(Bundle savedInstanceState) {
        super.onCreate_try(savedInstanceState);
        super.setContentView(R.layout.activity_select_plan);
        initView();
    }

    @Override
    protected void onPause_try() throws Exception {
        super.onPause_try();
        UpdateManager.getInstance().release(this);
    }

    @Override
    protected void onResume_try() throws Exception {
        super.onResume_try();
        UpdateManager.getInstance().checkUpdate(this);
        // With no schemes yet, it downloads when the network is available and reads the cache
        // otherwise. A failed download also falls back to the cache through resultOperate.
        if (schemes.size() == 0) {
            if (AppStartup.isNetworkAvailable(context)) {
                initData();
            } else {
                loadLocalSchemes();
            }
        } else {
            refresh();
        }
    }

    /**
     * Downloads again only if the list fragment holds no plans, but always re-binds the data
     * fragment to this activity.
     */
    public void refresh() {
        if (schemeListFragment.hasNoPlans()) {
            initData();
        }
        schemeDataFragment.bindActivity(this);
    }

    /**
     * In portrait it replaces the list with the data fragment in show-all mode and sets pageState
     * to 1 so back returns. In landscape the data fragment is already visible and is just told to
     * show all projects.
     */
    public void showPlanList() {
        if (displayMode == 1) {
            schemeDataFragment.setShowAll(true);
            FragmentTransaction mFragmentTransaction = getSupportFragmentManager().beginTransaction();
            mFragmentTransaction.replace(R.id.download_data_framelayout, schemeDataFragment);
            mFragmentTransaction.commitAllowingStateLoss();
            setPageState(1);
            backButton.setVisibility(View.VISIBLE);
        } else {
            schemeDataFragment.showAllProjects();
        }
    }

    public void setDisplayMode(int newMode) {
        this.displayMode = newMode;
    }

    public void setPageState(int newState) {
        this.pageState = newState;
    }

    /**
     * Returns an empty array for a null or empty list. loadSchemeScopes later expects each element
     * to be an object with scopeCode, scopeID and scopeName.
     */
    private JSONArray scopesToJson(List<AttachmentItem> scopes) {
        JSONArray jsonArray = new JSONArray();
        if (!ListUtils.isEmpty(scopes)) {
            for (AttachmentItem item : scopes) {
                jsonArray.put(item.getExtra());
            }
        }
        return jsonArray;
    }

    /**
     * A missing or empty info file leaves every batch's items unchanged. If a scheme name is
     * absent from the file, getJSONArray throws. The loop then stops, and only the batches before
     * it have their items set.
     */
    private void loadSchemeScopes(List<UploadBatch> schemes) {
        File file = getSchemeInfoFile();
        if (!file.exists()) return;
        String schemeScopes = FileUtils.readFileToString(file);
        if (TextUtils.isEmpty(schemeScopes)) return;
        try {
            JSONObject jsonObject = new JSONObject(schemeScopes);
            for (UploadBatch batch : schemes) {
                JSONArray array = jsonObject.getJSONArray(batch.getName());
                List<AttachmentItem> planItems = new ArrayList<>();
                if (array != null) {
                    for (int i = 0; i < array.length(); i++) {
                        JSONObject object = array.getJSONObject(i);
                        if (object == null) continue;
                        String scopeCode = object.getString("scopeCode");
                        String scopeId = object.getString("scopeID");
                        String scopeName = object.getString("scopeName");
                        AttachmentItem item = new AttachmentItem(0, scopeCode, scopeId, scopeName, object);
                        planItems.add(item);
                    }
                }
                batch.setItems(planItems);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns null, not an empty list, on any failure: a non-100 code, a failed re-login, a
     * non-200 retry, or an IO or JSON exception. The first response's body is parsed whatever its
     * HTTP status, so a non-JSON body ends in the catch.
     */
    private List<AttachmentItem> fetchSchemeScopes(UploadBatch batch) {
        List<AttachmentItem> items = new ArrayList<>();
        try {
            String info = requestSchemeDetail(context, batch.getName()).body().string();
            JSONObject resultObject = new JSONObject(info);
            String resultCode = resultObject.getString("code");
            String msg = "";
            if (!resultCode.equals("100")) {
                if (resultCode.equals("106") || resultCode.equals("1055")) {
                    LoginInfo loginInfoLoc = LoginSet.userLogin.getLoginInfo();
                    boolean isSuccess = LoginSet.userLogin.getPublicKeyNotOpenThread(loginInfoLoc.getUser(), loginInfoLoc.getPwd(),
                            loginResultListener);
                    if (isSuccess) {
                        Response response = requestSchemeDetail(context, batch.getName());
                        if (response.code() != 200) {
                            msg = "获取方案详情失败 code=" + response.code();
                            return null;
                        }
                        info = response.body().string();
                        resultObject = new JSONObject(info);
                        if (!resultObject.getString("code").equals("100")) {
                            return null;
                        }
                    } else {
                        return null;
                    }
                } else {
                    return null;
                }
            }
            // Flattens data.topScopeCodes[i].subScopes[k] into one list in order. For example, two
            // top codes with 2 and 3 sub-scopes yield 5 items.
            JSONObject dataObject = resultObject.getJSONObject("data");
            String schemeName = dataObject.getString("schemeName");
            JSONArray topScopeCodes = dataObject.getJSONArray("topScopeCodes");
            for (int j = 0; j < topScopeCodes.length(); j++) {
                JSONObject scopeCodeObject = topScopeCodes.getJSONObject(j);
                JSONArray scopeCodeArray = scopeCodeObject.getJSONArray("subScopes");
                for (int k = 0; k < scopeCodeArray.length(); k++) {
                    JSONObject object = scopeCodeArray.getJSONObject(k);
                    String scopeCode = object.getString("scopeCode");
                    String scopeId = object.getString("scopeID");
                    String scopeName = object.getString("scopeName");
                    AttachmentItem item = new AttachmentItem(0, scopeCode, scopeId, scopeName, object);
                    items.add(item);
                }
            }
            return items;
        } catch (IOException | JSONException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * In landscape it selects the scheme in the side fragment and keeps pageState at 0. In
     * portrait it swaps in the data fragment limited to this scheme, sets pageState to 1 for
     * keycodeBack, and titles the screen with batch.getPath().
     */
    public void openScheme(UploadBatch batch) {
        int menu = refreshMenu();
        if (menu == 2) {
            schemeDataFragment.selectScheme(batch);
            setPageState(0);
        } else {
            schemeDataFragment.setShowAll(false);
            FragmentTransaction mFragmentTransaction = getSupportFragmentManager().beginTransaction();
            mFragmentTransaction.replace(R.id.download_data_framelayout, schemeDataFragment);
            mFragmentTransaction.commitAllowingStateLoss();
            setPageState(1);
            schemeDataFragment.setScheme(batch, false);
            setTitle(batch.getPath());
            backButton.setVisibility(View.VISIBLE);
        }
    }

    /**
     * The button always dismisses the dialog. Beforehand it opens the login screen, but only when
     * the last re-login failed on user or password and APPConfiguration requires login
     * verification.
     */
    public void showMessage(String text) {
        DialogUtils.getInstance().showMessageDialogOptional(this, MapSourceConfig.appName, text, true, new DialogUtils.ClickHandler() {
            @Override
            public void onClickListener_try(View view, Dialog dialogInterface) {
                if (loginResultCode == LoginCAS.LOGIN_ERROR_USER_PASSWORD && APPConfiguration.MainPager.isLoginVerification) {
                    LoginLauncher.getInstance().openLoginActivity(SelectPlanActivity.this, false);
                }
                dialogInterface.dismiss();
            }
        });
    }

    private void saveSchemeCache(JSONArray jsonArray) {
        String content = jsonArray.toString();
        File file = new File(getUserDir() + loginInfo.getUser() + "-scheme.json");
        // The per-user directory may not exist yet. This call happens before the scope cache is
        // written into the same directory, so it creates the folder for both files.
        File divFile = file.getParentFile();
        if (!divFile.exists()) {
            divFile.mkdirs();
        }
        FileUtils.writeString(content, file, false);
    }

    /**
     * Reads LoginSet's current LoginInfo rather than the activity's field, so a retry after
     * re-login uses the refreshed login.
     */
    public Response requestSchemeDetail(Context context, String schemeID) throws IOException {
        return ServiceRequests.getSchemeInfo(schemeID, LoginSet.userLogin.getLoginInfo(),
                HttpUtil.getClient(), context);
    }
}
