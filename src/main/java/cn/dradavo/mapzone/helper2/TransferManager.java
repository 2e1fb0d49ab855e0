/*
 * Drives the sync screens' upload and download of project data: starting a transfer, building
 * region-tree helpers, checking upload rights, and reacting to the results the helpers report
 * back. A caller sets a Context through one of the entry methods, and then a RegionTreeDialog
 * helper is built from that context and the server settings. Each helper is an anonymous subclass
 * whose hooks call back into this manager's shared fields: extraParams, currentPath, listener and
 * filter. The helpers then report back through the UploadListener methods onInfo and onError. From
 * there the manager opens, backs up or replaces projects, or hands control to the optional
 * SyncCallback listener.
 */
package cn.dradavo.mapzone.helper2;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.view.View;

import cn.dradavo.mapzone.R;
import cn.dradavo.mapzone.activity.DownLoadDataActivity;
import cn.dradavo.mapzone.activity.ProjectPropertyActivity;
import cn.dradavo.mapzone.activity.SelectIncrementActivity;
import cn.dradavo.mapzone.application.MapzoneApplication;
import cn.dradavo.mapzone.bean.ProgrammeFileBean;
import cn.dradavo.mapzone.config.APPConfiguration;
import cn.dradavo.mapzone.constants.MapSourceConfig;
import cn.dradavo.mapzone.district.DistrictService;
import cn.dradavo.mapzone.helper.LoginLauncher;
import cn.dradavo.mapzoneloginmodule.LoginCAS;
import cn.dradavo.mapzoneloginmodule.LoginInfo;
import cn.dradavo.mapzoneloginmodule.LoginResultListener;
import cn.dradavo.mapzoneloginmodule.LoginSet;

import app.upload.DataUploadDialog;
import app.upload.DownloadProgressDialog;
import app.upload.RegionTreeDialog;
import app.upload.UploadListener;
import app.upload.model.AttachmentPackage;
import app.upload.model.UploadFileList;

import cn.dradavo.mapzone.helper2.CheckError;
import app.session.SessionCache;
import com.draderio.layer.config.DataManager;
import com.draderio.screen.view.tree.TreeNode;
import com.calvira.dradavo.config.AppConfig;
import com.calvira.dradavo.task.OperationCallback;
import com.calvira.dradavo.task.OperationTask;
import com.calvira.dradavo.util.MapSettings;
import com.calvira.dradavo.util.MzLog;
import com.calvira.dradavo.view.DialogUtils;
import com.tornelor.utils.DataConstants;
import main.java.com.mz_map_adjunct.AdjunctManager;
import main.java.com.mz_map_adjunct.AdjunctOption;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Serves as the UploadListener that every helper built here is given. The progress and result
 * callbacks therefore arrive on this object, which reads syncHelper and currentPath from the most
 * recent helper and the parameters it built.
 */
public class TransferManager implements UploadListener {

    /**
     * Holds optional product hooks; every use in this class is null-checked. When no listener is
     * set, the default tree dialog and project-opening behaviour run.
     */
    private SyncCallback listener;

    /**
     * Computed once in the constructor and passed to every helper built afterwards.
     */
    private String mapzoneId;

    /**
     * Holds the increment table name in effect for the current upload. It is reset in
     * checkAndUpload, so it is null when no increment table is configured.
     */
    private String sourceIds = null;
    /**
     * Consulted only by the download helper's isSelectableRegion; when this is null, only the
     * level permission decides.
     */
    private FilterCallback filter;

    private Context context;

    /**
     * Holds the last region code passed to buildParamMap. onInfo later hands it to the listener as
     * the path of the finished transfer.
     */
    private String currentPath;
    /**
     * Points to the helper for the current operation; each start method replaces it. onInfo reads
     * its nodes after a transfer, so it must still refer to the helper that reported.
     */
    private RegionTreeDialog syncHelper;
    /**
     * Holds extra request parameters supplied by the listener. buildParamMap copies them into
     * every request map before adding region keys.
     */
    private Map<String, Object> extraParams;

    /**
     * The constructor stores no context; the screen that starts a transfer sets it (startTransfer,
     * setContext, startSession, configureServerUrl or checkAndUpload) before a helper is built, since
     * createHelper passes the current field.
     */
    public TransferManager(Context context) {
        // Reads the ID from resources right away, so the Context passed here must be able to
        // resolve resources even though it is not kept.
        this.mapzoneId = getMapzoneId(context);
    }

    /**
     * 获取套内ID
     *
     * @param context
     * @return
     */
    public static String getMapzoneId(Context context) {
        // 读取ID
        String secondaryId = context.getResources().getString(R.string.secondary_mapzone_id);
        String main_mapzone = context.getResources().getString(R.string.mapzone_id);
        // An empty secondary ID yields the main ID alone; otherwise the two are joined with a
        // hyphen, for example main "A" and secondary "B" give "A-B".
        if (TextUtils.isEmpty(secondaryId)) {
            return main_mapzone;
        } else {
            return main_mapzone + "-" + secondaryId;
        }
    }

    /**
     * Builds the server URL from the stored protocol and the adjunct options, then asks a fresh
     * upload helper to upload to it. If the user is not logged in, only the login screen opens and
     * nothing else changes.
     */
    public void configureServerUrl(Context context) {
        // 判断是否登录
        if (!isLoggedIn()) {
            LoginLauncher.openLogin(context);
            return;
        }

        this.context = context;

        AdjunctOption options = AdjunctManager.getInstance().getOptions();
        String str = MapSettings.getInstanceNoContext()
                .getStoredString("USER_SERVICE_TRANSPORT_PROTOCOL");
        // The protocol comes from settings and the host part from the option's text; a trailing
        // separator is added if neither slash kind ends it.
        String url = str + "://" + options.getText();
        if (!url.endsWith("/") && !url.endsWith("\\")) {
            url = url + File.separator;
        }
        String projectPath = options.getValue().trim();
        if (!projectPath.isEmpty()) {
            while (projectPath.startsWith("/") || projectPath.startsWith("\\")) {
                projectPath = projectPath.substring(1);
            }
            if (!projectPath.endsWith("/") && !projectPath.endsWith("\\")) {
                projectPath = projectPath + File.separator;
            }
            url = url + projectPath;
        }

        // The context field was set a few lines above, so this helper is built with the caller's
        // context.
        syncHelper = createHelper();
        syncHelper.uploadFile(url);
    }

    public SyncCallback getListener() {
        return listener;
    }

    public String getSourceIds() {
        return sourceIds;
    }

    /**
     * Passed as the overwrite flag to buildParams and showTreeDialog; it starts as false.
     */
    private boolean overwrite = false;

    /**
     * 启动会话
     *
     * @param context
     */
    public void startTransfer(Context context) {
        MzLog.logDebug("");
        this.context = context;
        // 加载工程组
        int pollInterval = AppConfig.getInstance().getPollInterval();
        // Branches on the configured poll-interval value: 1 builds the upload tree, 2 builds the
        // download tree after refreshing district levels, and 3 launches the download screen. Any
        // other value does nothing after storing the context.
        if (pollInterval == 1) {
            syncHelper = createHelper();
            if (listener != null) {
                // Cleared before the listener runs because the helper's buildParamMap copies
                // extraParams. Without clearing, a map left from an earlier session could leak
                // into requests made while the listener builds new parameters.
                extraParams = null;
                extraParams = listener.buildParams(syncHelper, overwrite);

                // A non-null map means the listener took over and the tree dialog is not shown
                // here. A null map falls back to the default dialog.
                if (extraParams == null) {
                    syncHelper.showTreeDialog(overwrite);
                }
            } else {
                syncHelper.showTreeDialog(overwrite);
            }

        } else if (pollInterval == 2) {
            // Uses the download helper, whose tree loads children from DistrictService and whose
            // regions are gated by level permission.
            syncHelper = createDownloadHelper();

            // Levels load asynchronously, so the dialog is opened only inside the callback. This
            // guarantees that isSelectableRegion sees fresh level permissions.
            DistrictService.getInstance().refreshLevels(new DistrictService.LoadCallback() {
                @Override
                public void onLoaded(List<String> levels) {
                    // When levels exist, the first one is shown in a message titled with the user
                    // ID before the tree opens. An empty list skips the message but still opens
                    // the tree.
                    if (!levels.isEmpty()) {
                        String userId = MapSettings.getInstanceNoContext().getUserId();
                        DialogUtils.getInstance();
                        DialogUtils.showMessageWithTitle(TransferManager.this.context, userId, levels.get(0));
                    }
                    if (listener != null) {
                        extraParams = null;
                        extraParams = listener.buildParams(syncHelper, overwrite);

                        if (extraParams == null) {
                            syncHelper.showTreeDialog(overwrite);

                        }
                    } else {
                        syncHelper.showTreeDialog(overwrite);
                    }
                }
            });

        } else if (pollInterval == 3) {
            // Only one download at a time is allowed: while the progress dialog is visible, a
            // message is shown and nothing starts. Otherwise the delete-project-path key is
            // cleared so that onInfo does not replace a project chosen in an earlier run.
            if (DownloadProgressDialog.getInstance().isShowing()) {
                DialogUtils.getInstance();
                DialogUtils.showMessageWithTitle(context, MapSourceConfig.appName, "已经有正在下载的数据，请等待数据下载完成后再下载新的数据");
                return;
            }
            // 清除工程路径的key
            MapSettings.getInstanceNoContext().saveString(DataConstants.DELETE_PROJECT_PATH_KEY, "");
            syncHelper = createHelper();

            // The context must be an Activity, because the screen is started for a result with
            // request code 455.
            Intent intent = new Intent(context, DownLoadDataActivity.class);
            ((Activity) context).startActivityForResult(intent, 455);
        }
    }

    /**
     * Lets callers of uploadData and uploadFile supply the context that the lazily built helper
     * and the service calls need.
     */
    public void setContext(Context context) {
        this.context = context;
    }

    /**
     * 启动会话
     *
     * @param context
     */
    public void startSession(Context context) {
        MzLog.logDebug("");
        // Checks login first; when logged out, only the login screen opens and startTransfer is
        // not reached.
        if (!isLoggedIn()) {
            LoginLauncher.openLogin(context);
            return;
        }

        this.context = context;
        startTransfer(context);
    }

    private boolean isLoggedIn() {
        return LoginSet.userLogin.isLogin();
    }


    public void uploadData(AttachmentPackage attachmentPackage) {
        // Builds a helper only if none exists yet, so a helper left from an earlier transfer,
        // along with its context, is reused.
        if (syncHelper == null) {
            syncHelper = createHelper();
        }
        // Passes the package's own URL, the service root "ip/defaultServiceName" and the data
        // project to the helper's service, using the stored context.
        syncHelper.getService().downloadData(
                attachmentPackage.getUploadUrl(),
                ServiceConfig.getServiceIp() + "/" + ServiceConfig.defaultServiceName,
                ServiceConfig.getDataProject(),
                context,
                attachmentPackage
        );
    }

    public void uploadFile(String zqCode, String suffix, String userId, String fileName, String url) {
        if (syncHelper == null) {
            syncHelper = createHelper();
        }
        // Sends the same service root together with the region code, suffix, user ID, file name
        // and URL; the context field must already be set.
        syncHelper.getService().downloadWithFields(
                ServiceConfig.getServiceIp() + "/" + ServiceConfig.defaultServiceName,
                context,
                zqCode,
                suffix,
                userId,
                fileName,
                url);
    }

    /**
     * 工程上传
     *
     * @param missionId
     * @param context
     * @param programme
     */
    public void uploadProgramme(String missionId, Context context, ProgrammeFileBean programme) {
        // Delegates with no attachment list.
        checkAndUpload(missionId, context, programme, null);
    }

    public void checkAndUpload(String missionId, Context context,
                               ProgrammeFileBean programme,
                               List<UploadFileList> attachments) {
        MzLog.logDebug("");
        // 判断是否登录
        if (!isLoggedIn()) {
            LoginLauncher.openLogin(context);
            return;
        }
        // The context, a fresh helper and sourceIds are all reset on every call. The
        // permission-check callbacks below therefore work with this call's state.
        this.context = context;
        syncHelper = createHelper();
        sourceIds = null;

        // 获取当前选中的图层数据
        String activeName = DataManager.getInstance().getTableConfig().getIncrementTable();
        if (!TextUtils.isEmpty(activeName)) {
            // The field is set afresh on each call from the current increment table.
            sourceIds = activeName;
        }

        // Only when the poll-interval value is 3 is upload permission checked on the server first;
        // other values upload attachments directly.
        if (AppConfig.getInstance().getPollInterval() == 3) {
            new OperationTask(context, "正在检查上传权限", new OperationCallback() {
                @Override
                public Object doingOperate() {
                    // Reset so that the error dialog opens the login screen only if this run's
                    // auto-login reported a wrong user or password.
                    loginResult = 1;
                    if (programme == null) {
                        return "数据目录下没有" + DataConstants.PROJECT_CONFIG_FILE_NAME + "文件无法上传";
                    }
                    // Uses one-hour connect, read and write timeouts on a client built for this
                    // check alone.
                    OkHttpClient mOkHttpClient = new OkHttpClient.Builder().connectTimeout(3600, TimeUnit.SECONDS)
                            .readTimeout(3600, TimeUnit.SECONDS)
                            .writeTimeout(3600, TimeUnit.SECONDS)
                            .build();
                    MapSettings instance = MapSettings.getInstanceNoContext();
                    String nativeModule = instance.getStoredString("USER_SERVICE_TRANSPORT_PROTOCOL");
                    String url = nativeModule + "://" + ServiceConfig.getServiceIp() + "/" + ServiceConfig.defaultServiceName + "/v1/mission_info.do";

                    // Sends the current token, user ID and the programme's mission ID as form
                    // fields; programme is known to be non-null here.
                    FormBody requestBody = new FormBody.Builder()
                            .add("token", LoginSet.userLogin.getLoginInfo().getToken())
                            .add("user_id", LoginSet.userLogin.getLoginInfo().getUserID())
                            .add("mission_id", programme.getMissionID())
                            .build();

                    Request request = new Request.Builder()
                            .url(url)
                            .post(requestBody)
                            .build();
                    try {
                        Response execute = mOkHttpClient.newCall(request).execute();
                        // Any HTTP status other than 200 ends the check with a message that
                        // carries the status and the URL.
                        if (execute == null || execute.code() != 200) {
                            return "检查上传权限失败 code：" + execute.code() + " 地址：" + url;
                        }
                        JSONObject json = new JSONObject(execute.body().string());
                        String code = json.getString("code");
                        // Codes 106 and 1055 trigger one automatic re-login followed by a single
                        // retry with the new token; other non-100 codes fail at once.
                        if (!"100".equals(code)) {
                            if (code.equals("106")
                                    || code.equals("1055")) {
                                LoginInfo info = LoginSet.userLogin.getLoginInfo();
                                // The re-login blocks and reports through loginListener, which
                                // fills loginResult and loginError. On success, the form is
                                // rebuilt because the token field must carry the new token.
                                if (LoginSet.userLogin.getPublicKeyNotOpenThread(info.getUser(), info.getPwd(), loginListener)) {
                                    request = request.newBuilder().post(new FormBody.Builder()
                                            .add("token", LoginSet.userLogin.getLoginInfo().getToken())
                                            .add("user_id", LoginSet.userLogin.getLoginInfo().getUserID())
                                            .add("mission_id", programme.getMissionID())
                                            .build()).build();
                                    // The retry happens once only; a second non-100 code is
                                    // reported with the server's message rather than retried.
                                    execute = mOkHttpClient.newCall(request).execute();
                                    if (execute == null || execute.code() != 200) {
                                        return "检查上传权限失败 code：" + execute.code() + " 地址：" + url;
                                    }
                                    json = new JSONObject(execute.body().string());
                                    code = json.getString("code");
                                    if (!"100".equals(code)) {
                                        return "服务器：获取任务详情失败：code：" + code + " 地址：" + url + " message：" + json.getString("message");
                                    }
                                } else {
                                    // Returns the message loginListener stored for the failed
                                    // login.
                                    return loginError;
                                }
                            } else {
                                return "服务器：获取任务详情失败：code：" + code + " 地址：" + url + " message：" + json.getString("message");
                            }
                        }
                        JSONObject data = json.getJSONObject("data");

                        // A missing enableUpload field counts as allowed (1); only an explicit 0
                        // refuses the upload.
                        int enableUpload = data.has("enableUpload") ? data.getInt("enableUpload") : 1;
                        // 当前用户是否允许上传
                        if (enableUpload == 0) {
                            return "当前用户不允许上传数据";
                        }

                    } catch (IOException ex) {
                        return "检查上传权限失败 ：" + ex.toString() + " 地址：" + url;
                    } catch (JSONException e) {
                        e.printStackTrace();
                        return "解析任务详情json信息失败 ：" + e.toString() + " 地址：" + url;
                    }

                    // Null signals success to resultOperate; any other return value is an error
                    // message to show.
                    return null;
                }

                @Override
                public boolean resultOperate(Context context, Object result) {
                    // A null result means the check passed. programme was non-null on that path,
                    // because a null programme returns an error string earlier.
                    if (result == null) {
                        syncHelper.setModule(ServiceConfig.getServiceIp() + "/" + ServiceConfig.defaultServiceName);
                        // The module is set to the service root before the upload, so the helper
                        // posts to the same server that granted permission.
                        syncHelper.uploadAttachmentsWithUrl(missionId, sourceIds, programme.getProjectId(), null, attachments);
                    } else {
                        String msg = (String) result;
                        DialogUtils.getInstance();
                        // Shows the error message. When the dialog is dismissed, it opens the
                        // login activity only if auto-login failed on the password and login
                        // verification is enabled.
                        DialogUtils.showMessageDialogOptional(context, MapSourceConfig.appName, msg, true, new DialogUtils.ClickHandler() {
                            @Override
                            public void onClickListener_try(View view, Dialog dialog) {
                                dialog.dismiss();
                                if (loginResult == LoginCAS.LOGIN_ERROR_USER_PASSWORD) {
                                    if (APPConfiguration.MainPager.isLoginVerification) {
                                        LoginLauncher.getInstance();
                                        LoginLauncher.openLoginActivity(context, false);
                                    }
                                }
                            }
                        });
                    }
                    // Returns false whether the check passed or failed.
                    return false;
                }

                @Override
                public void resultCancel(Context context) {

                }
            }).execute();


        } else {
            // Uploads without a server-side permission check, using the increment table chosen
            // above.
            syncHelper.uploadAttachments(missionId, sourceIds, attachments);
        }
    }

    /**
     * Builds a region-tree helper for downloads, whose tree and selectability come from
     * DistrictService. It copies the upload helper's parameter building and adds node-based
     * parameters, a root node and permission checks.
     */
    private RegionTreeDialog createDownloadHelper() {


        return new RegionTreeDialog(this,
                context, mapzoneId,
                ServiceConfig.getProjectServiceUrl(),
                ServiceConfig.getServiceIp(),
                ServiceConfig.getDataProject()) {

            @Override
            public Map<String, Object> buildParamMap(String locationRegionCode) {
                // A new map is built for each request, so keys added here or by the listener do
                // not persist between regions.
                Map<String, Object> map = new HashMap<>();

                // Extra parameters are copied first, so the region keys and user ID written
                // afterwards replace any listener keys with the same names.
                if (extraParams != null) {
                    for (String key : extraParams.keySet()) {
                        map.put(key, extraParams.get(key));
                    }
                }

                // Records the region for onInfo, which reports it as the transfer path once the
                // transfer ends.
                currentPath = locationRegionCode;
                // Adds only the levels the code contains. For example, "110101" gives 省 "11", 市
                // "1101" and 县 "110101", while 乡 and 村 stay absent.
                String[] strings = splitRegionCodes(locationRegionCode);
                // 筛选数据时加入
                if (!strings[0].equals("-1")) {
                    map.put("省", strings[0]);
                }
                if (!strings[1].equals("-1")) {
                    map.put("市", strings[1]);
                }
                if (!strings[2].equals("-1")) {
                    map.put("县", strings[2]);
                }
                if (!strings[3].equals("-1")) {
                    map.put("乡", strings[3]);
                }
                if (!strings[4].equals("-1")) {
                    map.put("村", strings[4]);
                }

                // Written unconditionally, so the login info must be present when a request is
                // built.
                map.put("用户ID", LoginSet.userLogin.getLoginInfo().getUserID());

                // The listener may add to or change the map before it is returned to the helper.
                if (listener != null) {
                    listener.request(locationRegionCode, map);
                }

                return map;
            }

            @Override
            public Map<String, Object> buildParams(TreeNode node) {
                // The node name is used as the region code, and the code and numeric level are
                // added on top of the region map.
                String name = node.getName();
                Map<String, Object> params = buildParamMap(name);
                params.put("code", name);
                params.put("level", Integer.toString(node.getLevel()));

                return params;
            }

            @Override
            public boolean isSelectableRegion(TreeNode node) {

                // A non-null filter can veto a node before the level permission is consulted; a
                // null filter lets every node through to that check.
                if (filter != null && !filter.accept(node)) {
                    return false;
                }
                // 检验权限
                int level = node.getLevel();
                // Selectability then depends only on whether DistrictService allows downloads at
                // the node's level.
                return DistrictService.getInstance().isLevelDownloadable(level);
            }

            @Override
            public void queryChildren(TreeNode node) {
                // Passes this helper as the callback, so loaded children arrive back in the same
                // tree.
                DistrictService.getInstance().loadChildren(context, node.getName(), node.getDesc(), this);
            }

            @Override
            public List<TreeNode> addRootNode(List<TreeNode> nodes) {
                // Prefers the district DistrictService reports as current, adding a copy of it as
                // the root node.
                TreeNode district = DistrictService.getInstance().getCurrentDistrict();
                if (district != null) {
                    TreeNode node = new TreeNode(district.get_id(), district.getpId(),
                            district.getName(), district.getDesc(), district.getLevel());
                    nodes.add(node);

                } else {
                    // Without a current district, the login's region code becomes the root. Its
                    // numeric value is the node ID, or 0 if it does not parse, for example a code
                    // with letters in it.
                    String zqCode = LoginSet.userLogin.getLoginInfo().getZqcode();
                    int id = 0;
                    try {
                        id = Integer.parseInt(zqCode);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    TreeNode node = new TreeNode(id, 0L, zqCode,
                            LoginSet.userLogin.getLoginInfo().getZqInfo(), 0
                    );
                    nodes.add(node);
                }
                return nodes;
            }

            @Override
            public boolean canDownload(Context context, TreeNode nodes) {
                // Defers to canTransfer, so a subclass of this manager can decide download
                // permission for every node.
                return canTransfer(context, this, nodes);
            }

            @Override
            public boolean shouldInterceptDownload(AlertDialog treeDialog, RegionTreeDialog helper, Map<String, Object> params, String downloadPath, Context context) {
                if (listener != null) {
                    // The listener can take over the download step by returning true; with no
                    // listener, the helper's own handling proceeds.
                    return listener.handleDialog(treeDialog, helper, params, downloadPath, context);
                }
                return false;
            }

            @Override
            public String resolveTitle(String path) {
                // Titles are the path unchanged.
                return path;
            }
        };
    }

    /****************
     * 通知回调
     ****************/

    // 自动登录结果
    private LoginResultListener loginListener = new LoginResultListener() {
        @Override
        public void onLoginResult(int code, String message) {
            // Records the code for the dialog in checkAndUpload, which opens the login screen only
            // for LOGIN_ERROR_USER_PASSWORD.
            loginResult = code;
            if (code == LoginCAS.LOGIN_ERROR) {
                loginError = "token失效，自动登录失败：" + message;
            }
            // A wrong user or password also clears the stored encrypted login JSON and the
            // in-memory login info, so the saved credentials are not used again.
            if (code == LoginCAS.LOGIN_ERROR_USER_PASSWORD) {
                MapSettings.getInstanceNoContext().saveString(LoginSet.userLogin.LOGININFO_ENCRYPT_JSON, "");
                LoginSet.userLogin.setLoginInfo(null);
                loginError = "token失效，自动登录失败：" + message;
            }
        }
    };
    /**
     * Starts at 1 and is reset to 1 at each permission check; only loginListener assigns it other
     * codes.
     */
    private int loginResult = 1;
    /**
     * Holds the message returned by checkAndUpload when the automatic re-login fails.
     */
    private String loginError = "";

    @Override
    public void onInfo(String path, Object message) {
        // The first argument is both a status text and a path. An existing file is treated as a
        // downloaded project, and other values are matched as status messages.
        File root = new File(path);
        if (root.exists()) {
            // The listener can consume the finished download by returning true; otherwise the
            // project at that path is opened.
            if (listener != null && listener.upload(currentPath, syncHelper.getNodes(), context)) {
                return;
            }
            String projectFile = root.getAbsolutePath();
            MzLog.logDebug("打开工程");
            ProjectSwitcher.verifyProject(context, projectFile);
        } else if (path.equals("数据增量上传完成")) {
            if (listener != null) {
                listener.onStart(context);
            }
        } else if (path.contains("下载成功")) {
            // A download-success text is expected to hold the new project folder after "%%". The
            // delete path is read and then cleared at once, so a replacement chosen by the user
            // applies to one download only.
            String deleteProjectPath = MapSettings.getInstanceNoContext().getStringOrDefault(DataConstants.DELETE_PROJECT_PATH_KEY, "");
            MapSettings.getInstanceNoContext().saveString(DataConstants.DELETE_PROJECT_PATH_KEY, "");
            if (!TextUtils.isEmpty(deleteProjectPath)) {
                // 备份当前工程
                BackupManager backupManager = new BackupManager("", "", context);
                ArrayList<CheckError> list = new ArrayList<>();
                boolean backedUp = true;
                try {
                    // A failed backup is logged; copying still proceeds but the old folder is kept.
                    backupManager.manualBackup("BACKUP_TO_UPDATABEFORE", list);
                } catch (IOException e) {
                    backedUp = false;
                    e.printStackTrace();
                }

                // The old project's layer.config lives in the parent folder of the stored path and
                // is copied into the new folder, so the layer settings carry over.
                File beforeProject = new File(deleteProjectPath);
                // 要复制的layer.config文件
                File beforeCopyLayerConfig = new File(beforeProject.getParent() + "/layer.config");

                // 新的layer.config所在目录
                String[] split = path.split("%%");
                // Takes the text after the first "%%"; a success message without that separator
                // has no second part.
                String afterFolderName = split[1];
                // 粘贴复制文件
                // 复制的新路径
                File newLayerConfigPath = new File(afterFolderName + "/layer.config");
                FileUtils.copyFile(beforeCopyLayerConfig.getAbsolutePath(), newLayerConfigPath.getAbsolutePath());

                // Compares folder names, not full paths, to decide whether the map being replaced
                // is the one open now.
                String openMapFolderName = new File(MapSettings.getInstanceNoContext().getExportDir()).getName();
                String deleteProjectName = new File(deleteProjectPath).getName();
                File deleteFile = new File(deleteProjectPath).getParentFile();

                // 要删除的地图正在打开时，先打开其他地图，再删除文件
                if (backedUp && deleteProjectName.equals(openMapFolderName)) {
                    // Switches to the map control's project before the deletion below, so the open
                    // map is not deleted from under the app.
                    ProjectSwitcher.verifyProject(context, MapzoneApplication.getInstance().getMapControl());
                }
                //删除原地图文件夹
                if (backedUp) {
                    // Deletes the parent folder of the old project path, which is the same folder
                    // layer.config was copied from.
                    FileUtils.deleteFolder(deleteFile.getAbsolutePath());
                }

                // Refreshes the project property screen if it is on top, so it reflects the new
                // project.
                Activity activity = MapzoneApplication.getInstance().getCurrentActivity();
                if (activity instanceof ProjectPropertyActivity) {
                    ((ProjectPropertyActivity) activity)
                            .initView();
                }

                // Informs the listener; unlike the existing-file branch, its return value is
                // ignored and the new project opens anyway.
                if (listener != null) {
                    listener.upload(currentPath, syncHelper.getNodes(), context);
                }
                ProjectSwitcher.verifyProject(MapzoneApplication.getInstance().getCurrentActivity(), afterFolderName);
            } else {
                Activity activity = MapzoneApplication.getInstance().getCurrentActivity();
                if (activity instanceof ProjectPropertyActivity) {
                    ((ProjectPropertyActivity) activity)
                            .initView();
                }

                if (listener != null) {
                    listener.upload(currentPath, syncHelper.getNodes(), context);
                }
                // 直接打开下载的地图
                String[] split = path.split("%%");
                // Without a stored delete path, nothing is backed up or removed, and the
                // downloaded folder opens directly.
                String afterFolderName = split[1];
                ProjectSwitcher.verifyProject(MapzoneApplication.getInstance().getCurrentActivity(), afterFolderName);
            }
        } else {
            // 关闭弹窗
            Activity ca = MapzoneApplication.getInstance().getCurrentActivity();
            // Any other status ends the session: the increment selection screen is closed if it is
            // on top, and the listener is told to stop.
            if (ca instanceof SelectIncrementActivity) {
                ca.finish();
            }
            if (listener != null) {
                listener.onStop(context);
            }
        }
    }

    @Override
    public void onProgress(int value, String type, Object message) {
    }

    @Override
    public void onError(String str, Object message) {
        // Only a String message equal to the wrong user-or-password text reacts, opening the login
        // activity when login verification is enabled; other errors are ignored here.
        if (message instanceof String) {
            if (message.equals("用户名或密码错误")) {
                if (APPConfiguration.MainPager.isLoginVerification) {
                    LoginLauncher.getInstance();
                    LoginLauncher.openLoginActivity(context, false);
                }
            }
        }
    }

    /**
     * Builds the upload helper, which uses the same region parameters and the same listener
     * interception as the download helper. Its tree, root and selectability come from
     * RegionTreeDialog's own behaviour.
     */
    public RegionTreeDialog createHelper() {
        return new RegionTreeDialog(this,
                context, mapzoneId,
                ServiceConfig.getProjectServiceUrl(),
                ServiceConfig.getServiceIp(),
                ServiceConfig.getDataProject()
        ) {

            @Override
            public Map<String, Object> buildParamMap(String locationRegionCode) {
                Map<String, Object> map = new HashMap<>();

                // Mirrors the download helper: extra parameters first, then region keys and user
                // ID, with currentPath updated for onInfo.
                if (extraParams != null) {
                    for (String key : extraParams.keySet()) {
                        map.put(key, extraParams.get(key));
                    }
                }

                currentPath = locationRegionCode;
                String[] strings = splitRegionCodes(locationRegionCode);
                // 筛选数据时加入
                if (!strings[0].equals("-1")) {
                    map.put("省", strings[0]);
                }
                if (!strings[1].equals("-1")) {
                    map.put("市", strings[1]);
                }
                if (!strings[2].equals("-1")) {
                    map.put("县", strings[2]);
                }
                if (!strings[3].equals("-1")) {
                    map.put("乡", strings[3]);
                }
                if (!strings[4].equals("-1")) {
                    map.put("村", strings[4]);
                }

                map.put("用户ID", LoginSet.userLogin.getLoginInfo().getUserID());

                if (listener != null) {
                    listener.request(locationRegionCode, map);
                }

                return map;
            }

            @Override
            public boolean shouldInterceptDownload(AlertDialog treeDialog, RegionTreeDialog helper, Map<String, Object> params, String downloadPath, Context context) {
                if (listener != null) {
                    return listener.handleDialog(treeDialog, helper, params, downloadPath, context);
                }
                return false;
            }

            @Override
            public String resolveTitle(String path) {
                return path;
            }
        };
    }

    /**
     * Lets any node be downloaded; as a public method on a non-final class, a subclass can
     * override it to restrict downloads.
     */
    public boolean canTransfer(Context context, RegionTreeDialog helper, TreeNode nodes) {
        return true;
    }


    /**
     * Splits an administrative code into five cumulative prefixes of 2, 4, 6, 9 and 12 characters,
     * with "-1" marking absent levels. For example, "110101001001" gives "11", "1101", "110101",
     * "110101001" and the full code.
     */
    private String[] splitRegionCodes(String param) {
        MzLog.logDebug("");
        // 按顺序添加管理区编号，没有以-1代替占位
        String[] strings = new String[]{"-1", "-1", "-1", "-1", "-1"};

        // A code whose length is not covered below, such as 5, 7, 8, 10, 11 or more than 12
        // characters, leaves all five entries as "-1". In that case no region key is added to the
        // request map.
        if (param.length() <= 2) {
            strings[0] = param.substring(0, 2);
        } else if (param.length() <= 4) {
            strings[0] = param.substring(0, 2);
            strings[1] = param.substring(0, 4);
        } else if (param.length() == 6) {
            strings[0] = param.substring(0, 2);
            strings[1] = param.substring(0, 4);
            strings[2] = param.substring(0, 6);
        } else if (param.length() == 9) {
            strings[0] = param.substring(0, 2);
            strings[1] = param.substring(0, 4);
            strings[2] = param.substring(0, 6);
            strings[3] = param;
        } else if (param.length() == 12) {
            strings[0] = param.substring(0, 2);
            strings[1] = param.substring(0, 4);
            strings[2] = param.substring(0, 6);
            strings[3] = param.substring(0, 9);
            strings[4] = param;
        }
        return strings;
    }

    /**
     * 工程项目增量下载
     *
     * @param context the context
     */
    public void startProgrammeLoad(Activity context) {
        // Hands this manager to the dialog as its listener, together with the base data directory
        // from settings.
        new DataUploadDialog(this, MapSettings.getInstanceNoContext().getBaseDir());
    }

    /**
     * 接口回调
     */
    public interface FilterCallback {
        /**
         * Returns false to make a node unselectable in the download tree.
         */
        boolean accept(TreeNode node);
    }

    /**
     * 更新数据前清除会话缓存（打开的数据源与缓存对象）
     */
    public void clearCache(Activity activity) {
        // Stores the activity as the context for later helpers, then clears the session cache.
        this.context = activity;
        SessionCache.getInstance().clear();
    }

}
