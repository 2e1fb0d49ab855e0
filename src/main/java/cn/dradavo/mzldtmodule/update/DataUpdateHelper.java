/*
 * Runs the data update workflow for the current project. confirmUpdate asks the user to confirm
 * and checks for unuploaded data, then leads either to an upload (startUpload, uploadData,
 * startUpdate) or to a direct update. A direct update goes through checkDownloadPermission, which
 * asks the server's mission_info endpoint and, when allowed, backs up the project and hands off to
 * the mission or scheme download path. startUpdate fills the shared tableNames field, which
 * generateIncrement and openSelectIncrement later read. Login state is shared through
 * LoginSet.userLogin, and the loginResultCode and loginErrorMessage fields carry re-login outcomes
 * from the permission check to its result dialog.
 */
package cn.dradavo.mzldtmodule.update;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.text.TextUtils;
import android.view.View;

import cn.dradavo.mapzone.R;
import cn.dradavo.mapzone.activity.SelectIncrementActivity;
import cn.dradavo.mapzone.application.MapzoneApplication;
import cn.dradavo.mapzone.bean.ProgrammeFileBean;
import cn.dradavo.mapzone.config.APPConfiguration;
import cn.dradavo.mapzone.constants.MapSourceConfig;
import cn.dradavo.mapzone.helper.LoginLauncher;
import cn.dradavo.mapzone.helper2.BackupManager;
import cn.dradavo.mapzone.helper2.FileUtils;
import cn.dradavo.mapzone.helper2.ProjectSwitcher;
import cn.dradavo.mapzone.helper2.ServiceConfig;
import cn.dradavo.mapzone.helper2.SyncCallbackStub;
import cn.dradavo.mapzoneloginmodule.LoginCAS;
import cn.dradavo.mapzoneloginmodule.LoginInfo;
import cn.dradavo.mapzoneloginmodule.LoginResultListener;
import cn.dradavo.mapzoneloginmodule.LoginSet;
import cn.dradavo.mzldtmodule.activity.LDTMainActivity;

import com.draderio.layer.config.DataManager;
import com.draderio.mapzone.data.provider.DataProvider;
import com.draderio.mapzone.data.provider.RowCallback;
import com.draderio.mapzone.data.provider.UniNativeDBCursor;
import com.calvira.dradavo.task.OperationCallback;
import com.calvira.dradavo.task.OperationTask;
import com.calvira.dradavo.error.ImmediateTask;
import com.calvira.dradavo.handler.ActionHandler;
import com.calvira.dradavo.handler.HandlerRegistry;
import com.calvira.dradavo.util.MapSettings;
import com.calvira.dradavo.util.MzLog;
import com.calvira.dradavo.view.DialogClickListener;
import com.calvira.dradavo.view.DialogUtils;
import com.calvira.dradavo.view.MzDialogBuilder;
import com.tornelor.IncrementalPackager;
import com.tornelor.utils.DataConstants;
import com.tornelor.utils.DataChangeUtils;

import app.upload.DownloadProgressDialog;
import app.upload.model.AttachmentPackage;

import cn.dradavo.mapzone.helper2.CheckError;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

public class DataUpdateHelper {
    private Activity activity;
    /**
     * Supplies the mission or scheme details used in the confirmation text, in the permission
     * request body and in the handoff after permission is granted.
     */
    private ProgrammeFileBean programmeFile;
    /**
     * Taken once from the application in the constructor; when it is non-null, uploadData passes
     * the sync to it before any other upload route is tried.
     */
    private SyncCallbackStub dataManager;
    private String projectName;
    /**
     * Stays null until startUpdate fills it. generateIncrement and openSelectIncrement read it,
     * and they are only reached from startUpdate after it has been set.
     */
    private String[] tableNames = null;
    /**
     * Written by loginResultListener during an automatic re-login and returned as the error text
     * when that re-login fails; it stays empty unless the listener reports one of the two error
     * codes.
     */
    private String loginErrorMessage = "";
    /**
     * Set to 1 at the start of each permission check and overwritten by the listener.
     * resultOperate reads it to decide whether to reopen the login screen.
     */
    private int loginResultCode = 1;
    /**
     * Records every login result code. LOGIN_ERROR only sets the error text.
     * LOGIN_ERROR_USER_PASSWORD also blanks the stored encrypted login JSON and clears the login
     * info, so the rejected credentials are not offered again.
     */
    private LoginResultListener loginResultListener = new LoginResultListener() {
        @Override
        public void onLoginResult(int loginResultCode, String message) {
            DataUpdateHelper.this.loginResultCode = loginResultCode;
            if (loginResultCode == LoginCAS.LOGIN_ERROR) {
                loginErrorMessage = "token失效，自动登录失败：" + message;
            }
            if (loginResultCode == LoginCAS.LOGIN_ERROR_USER_PASSWORD) {
                MapSettings.getInstance().saveString(LoginSet.userLogin.LOGININFO_ENCRYPT_JSON, "");
                LoginSet.userLogin.setLoginInfo(null);
                loginErrorMessage = "token失效，自动登录失败：" + message;
            }
        }
    };

    public DataUpdateHelper(Activity activity, ProgrammeFileBean programmeFile, String projectName) {
        this.activity = activity;
        this.programmeFile = programmeFile;
        this.projectName = projectName;
        // Read only here, so a data manager the application swaps in later is not seen by this
        // instance.
        dataManager = MapzoneApplication.getInstance().getDataManager();
    }

    /**
     * Generates an increment package inside an OperationTask. runOperation first offers the work
     * to a registered "生成增量" handler; if the handler can execute, nothing else runs and no result
     * is shown. Otherwise it calls IncrementalPackager on the database path and returns its
     * integer code, and handleResult turns that code into a message dialog.
     */
    private void generateIncrement() {
        new OperationTask(this.activity, "生成增量中...") {
            // Shared between runOperation and handleResult, so a handler that took over suppresses
            // the result dialog.
            boolean handled;

            @Override
            protected boolean handleResult(Context context, Object result) {
                if (handled) {
                    return false;
                }
                // Only Integer results are shown. The null returned when the handler takes over
                // produces no dialog.
                if (result != null && result instanceof Integer) {
                    showResult(((Integer) result));
                }
                return false;
            }

            @Override
            protected Object runOperation() {
                handled = false;
                ActionHandler handler = HandlerRegistry.getInstance().getHandler("生成增量");
                if (handler != null && handler.canExecute(activity, "生成增量", null)) {
                    handled = true;
                    return null;
                }
                IncrementalPackager incrementalPackager = new IncrementalPackager(MapSettings.getInstance().getBaseDir());
                String dbPath = DataManager.getInstance().getDbPath();
                // -10 is this method's own code for an empty database path; showResult maps it to
                // the message saying the project path could not be obtained.
                if (TextUtils.isEmpty(dbPath)) {
                    return -10;
                } else {
                    int result = incrementalPackager.generate(dbPath, tableNames, ServiceConfig.serviceType);
                    // A handler that exists but could not execute is still called after
                    // generation, with the same action name.
                    if (handler != null) {
                        handler.execute(activity, "生成增量", null);
                    }
                    return result;
                }
            }

            // Maps each generator code to a message. Codes not listed, such as -5 or any positive
            // value, leave report as an empty string, so the dialog shows no text. For example, -3
            // shows DataConstants.MSG_NO_CHANGES_ALT.
            private void showResult(int result) {
                // 显示结果
                String report = "";
                if (result == 0) {
                    report = "增量生成成功!";
                } else if (result == -1) {
                    report = DataConstants.ERR_DB_NOT_FOUND_MSG;
                } else if (result == -2) {
                    report = DataConstants.ERR_DB_CONNECT_ALT;
                } else if (result == -3) {
                    report = DataConstants.MSG_NO_CHANGES_ALT;
                } else if (result == -4) {
                    report = DataConstants.ERR_INCREMENT_INFO_ALT;
                } else if (result == -6) {
                    report = DataConstants.ERR_NO_INCREMENT_SUPPORT;
                } else if (result == -10) {
                    report = "获取工程路径失败。";
                }

                DialogUtils.getInstance();
                DialogUtils.showMessageWithTitle(activity, MapSourceConfig.appName,
                        report);
            }
        }.execute();
    }

    private boolean isLoggedIn() {
        // Checks for null first, so no exception is thrown when no login object exists; that case
        // counts as logged out.
        return LoginSet.userLogin != null && LoginSet.userLogin.isLogin();
    }


    /**
     * Entry point for updating. When the user is not logged in it only opens the login screen.
     * Otherwise it shows a confirmation that names the project together with either the mission
     * (mission-download type) or the scheme name and scope.
     */
    public void confirmUpdate() {
        if (!isLoggedIn()) {
            LoginLauncher.openLogin(activity);
            return;
        }

        String message = "";
        // The constant is compared first, so a null download type falls through to the
        // scheme-style message.
        if ("选择任务下载".equals(programmeFile.getDownLoadType())) {
            message = "注意！数据更新会关闭当前工程并且在更新过程中无法打开\n\n确认更新工程\n" +
                    "工程名称：" +
                    projectName +
                    "\n" +
                    "任务名称：" +
                    programmeFile.getMissionName();
        } else {
            message = "注意！数据更新会关闭当前工程并且在更新过程中无法打开\n\n确认更新工程\n" +
                    "工程名称：" +
                    projectName +
                    "\n" +
                    "方案名称：" +
                    programmeFile.getSchemeName() +
                    "\n" +
                    "方案范围：" +
                    programmeFile.getScopeMessage();
        }

        DialogUtils.getInstance();
        DialogUtils.showMessageDialogOptional(activity, MapSourceConfig.appName, message, false, new DialogUtils.ClickHandler() {
            @Override
            public void onClickListener_try(View view, Dialog dialog) {
                dialog.dismiss();
                // The cancel button ends the flow; any other view id continues.
                if (view.getId() == R.id.dialog_cancel) {
                    return;
                }

                dialog.dismiss();
                // Unuploaded data leads to a second dialog in which cancel means "update directly"
                // and sure means "upload first". Without such data the flow goes straight to the
                // final confirmation.
                if (hasUnuploadedData()) {
                    MzDialogBuilder builder = new MzDialogBuilder(activity, MapSourceConfig.appName, 0);
                    builder.setMessageText("检测到当前工程有未上传的数据，是否先上传数据\n如果选择直接更新，未上传的数据将会被删除");
                    builder.setCancelable(true);
                    builder.setCancelText("直接更新");
                    builder.setSureText("上传数据");

                    // The dialog is created before the listeners are attached because
                    // DialogClickListener needs the dialog instance.
                    AlertDialog dialog2 = builder.create();
                    builder.setButtonListeners(new DialogClickListener(new DialogUtils.ClickHandler() {
                        @Override
                        public void onClickListener_try(View view, Dialog dialog) {
                            dialog.dismiss();
                            // Here the cancel id means direct update, not abort; every other
                            // button starts the upload.
                            if (view.getId() == R.id.dialog_cancel) {
                                showDirectUpdateConfirm();
                            } else {
                                startUpload();
                            }
                        }
                    }, dialog2, true));
                    dialog2.show();
                    return;
                } else {
                    showDirectUpdateConfirm();
                }
            }
        });
    }

    /**
     * Final confirmation warning that unuploaded data will be deleted. Only the confirm button
     * continues, to the server permission check.
     */
    private void showDirectUpdateConfirm() {
        // 显示确认取消对话框
        MzDialogBuilder builder = new MzDialogBuilder(activity, MapSourceConfig.appName, 0);
        builder.setMessageText("是否确认直接更新，直接更新后未上传的数据将会被删除");
        builder.setCancelable(true);
        builder.setCancelText("取消");
        builder.setSureText("确认");

        AlertDialog dialog2 = builder.create();
        builder.setButtonListeners(new DialogClickListener(new DialogUtils.ClickHandler() {
            @Override
            public void onClickListener_try(View view, Dialog dialog) {
                dialog.dismiss();
                if (view.getId() == R.id.dialog_cancel) {
                    return;
                }
                checkDownloadPermission();
            }
        }, dialog2, true));
        dialog2.show();
    }

    @SuppressLint("StaticFieldLeak")
    public void startUpload() {
        if (!isLoggedIn()) {
            LoginLauncher.openLogin(activity);
            return;
        }
        new ImmediateTask(this.activity) {
            @Override
            public void performTask(Context context) throws Exception {
                setActionInfo("数据上传");

                final ActionHandler handler = HandlerRegistry.getInstance().getHandler("数据上传");
                if (handler != null) {
                    new OperationTask(activity, "执行数据上传前的业务……") {
                        boolean handled = false;

                        @Override
                        protected boolean handleResult(Context context, Object result) {
                            // handled is set in runOperation, so handleResult can tell whether the
                            // handler claimed the upload.
                            if (!handled) {
                                uploadData();
                            }
                            return false;
                        }

                        @Override
                        protected Object runOperation() {
                            handled = false;
                            if (handler.canExecute(activity, "数据上传", null)) {
                                handled = true;
                            }
                            return null;
                        }
                    }.execute();
                    // Returning here keeps uploadData from running a second time alongside the
                    // OperationTask path.
                    return;
                }

                uploadData();
            }
        };
    }

    /**
     * Picks one upload route in order of priority: the application data store, which gets the
     * database's parent directory; then dataManager, which gets the database file's absolute path;
     * and otherwise startUpdate with type 2.
     */
    private void uploadData() {
        if (MapzoneApplication.getInstance().getDataStore() != null) {
            MapzoneApplication.getInstance().getDataStore().onMessage(new File(DataManager.getInstance().getDbPath()).getParent(), activity);
        }
        // 上传数据
        else if (dataManager != null) {
            String syncPath = new File(DataManager.getInstance().getDbPath()).getAbsolutePath();
            dataManager.onStart(syncPath, activity);
        } else {
            startUpdate("选择数据上传", 2);
        }
    }

    /**
     * Opens the increment selection screen, passing the title, the type and the current tableNames
     * as extras.
     */
    private void openSelectIncrement(String incrementMsg, int incrementType) {
        Intent intent = new Intent(activity, SelectIncrementActivity.class);
        intent.putExtra("title", incrementMsg);
        intent.putExtra("type", incrementType);
        intent.putExtra("tables", tableNames);
        activity.startActivity(intent);
    }

    /**
     * Passes a one-element array to CheckTask as a mutable holder. The method returns whatever
     * hasData[0] holds once the CheckTask constructor returns, and that value starts as false.
     */
    public boolean hasUnuploadedData() {
        final boolean[] hasData = {false};
        new CheckTask(this, this.activity, hasData);
        return hasData[0];
    }

    @SuppressLint("StaticFieldLeak")
    public void startUpdate(String incrementMsg, int incrementType) {
        String tableNameValue = DataManager.getInstance().getTableConfig().getIncrementTable();
        final DataProvider dataProvider = DataManager.getInstance().getMetaDb();
        boolean isIncrementUp = false;
        if (!TextUtils.isEmpty(tableNameValue)) {
            tableNames = tableNameValue.split(";");
        } else {
            final List<String> tables = new ArrayList<>();
            dataProvider.fillRows(new RowCallback() {
                @Override
                public void readCursor(Cursor cursor) {

                }

                @Override
                public void readNativeCursor(UniNativeDBCursor cursor) {
                    if (cursor.isClosed()) {
                        return;
                    }
                    String[] names = cursor.getColumnNames();
                    // This return leaves only the callback. tables stays empty, so the check after
                    // fillRows also shows its own "no update content" message.
                    if (names == null || names.length == 0) {
                        MzLog.logDebug("未检测到上传的表名");
                        DialogUtils.showMessageWithTitle(activity,
                                MapSourceConfig.appName, "未检测到更新内容");
                        return;
                    }
                    int len = names.length;
                    // Adds every column value of every row, with null stored as "". The query
                    // selects one column, so this gives one entry per row.
                    while (cursor.moveToNext()) {
                        for (int idx = 0; idx < len; idx++) {
                            names[idx].toLowerCase();
                            String value = cursor.getValue(idx);
                            if (value == null) {
                                value = "";
                            }
                            tables.add(value);
                        }
                    }
                }
            }, "select " + DataConstants.TABLE_NAME_COLUMN + " from " + DataConstants.GEODATASET_TABLE);

            // With no table names found the method stops here, and tableNames keeps whatever it
            // held before.
            if (tables.size() == 0) {
                DialogUtils.showMessageWithTitle(activity, MapSourceConfig.appName,
                        "未检测到更新内容");
                return;
            }

            tableNames = new String[tables.size()];
            for (int i = 0; i < tables.size(); i++) {
                tableNames[i] = tables.get(i);
            }
        }
        //上传前重置 _M 表的 RecordState
        for (String tableName : tableNames) {
            // Builds an UPDATE statement and passes it to dataProvider.dropTable. For table ROAD
            // the text is "UPDATE [ROAD_M] SET RecordState = 0"; the brackets quote the name.
            dataProvider.dropTable("UPDATE" + " [" + tableName + "_M]" + " SET " + "RecordState" + " = " + "0");
        }

        //读取增量标识
        if (ServiceConfig.state == 1) {
            // In state 1 only tables whose layer is editable are kept. A table whose layer lookup
            // throws is skipped without notice.
            isIncrementUp = true;
            List<String> featureTableList = new ArrayList<>();
            for (String tableName : tableNames) {
                try {
                    if (DataManager.getInstance().getLayerByName(tableName).getLayerInfo().isEditable()) {
                        featureTableList.add(tableName);
                    }
                } catch (Exception e) {
                }
            }
            if (featureTableList.size() > 0) {
                // Example: {A, B, C} with only B editable becomes {B}. When none are editable,
                // isIncrementUp turns false, tableNames stays unchanged, and the full-mode branch
                // below runs instead.
                tableNames = featureTableList.toArray(new String[featureTableList.size()]);
            } else {
                isIncrementUp = false;
            }
        }

        //全量模式，或增量模式下没有要素增量
        if (ServiceConfig.state == 0 || !isIncrementUp) {
            // Counts as data either records in the tables or at least one entry in the attachment
            // folder under the base directory. A folder that cannot be listed, such as a missing
            // one, stops with a message.
            boolean hasData = DataChangeUtils.tablesHaveRecords(tableNames);
            if (!hasData) {
                // 判断附件中是否有照片
                String attachmentPath = MapSettings.getInstance().getBaseDir() + "/DataUpZip/附件";
                File file = new File(attachmentPath);
                if (file.list() == null) {
                    MzLog.logDebug("上传数据失败，附件中没有照片，路径：" + file);
                    DialogUtils.showMessageWithTitle(activity, MapSourceConfig.appName,
                            "未检测到更新内容");
                    return;
                } else {
                    hasData = file.list().length > 0;
                }
            }
            if (!hasData) {
                DialogUtils.getInstance();
                DialogUtils.showMessageWithTitle(activity, MapSourceConfig.appName,
                        "未检测到更新内容");
                return;
            }
            // Type 1 generates an increment and type 2 uploads the programme. Any other type
            // passes every check and then does nothing.
            switch (incrementType) {
                case 1:
                    generateIncrement();
                    break;
                case 2:
                    // 上传数据
                    String syncPath = new File(DataManager.getInstance().getDbPath()).getAbsolutePath();
                    MapzoneApplication.getInstance().getDbHelper().uploadProgramme(syncPath, activity, programmeFile);
                    break;
            }

        }
        //增量模式
        else {
            boolean isContainAttachemt = false;
            // Attachments count as present when FS_DOCUMENT has records or the attachment folder
            // lists at least one entry. Here a folder that cannot be listed is only logged and
            // does not stop the flow.
            boolean isContainsAttachment = DataChangeUtils.tablesHaveRecords(new String[]{"FS_DOCUMENT"});
            if (!isContainsAttachment) {
                // 判断附件中是否有照片
                String attachmentPath = MapSettings.getInstance().getBaseDir() + "/DataUpZip/附件";
                File file = new File(attachmentPath);
                if (file.list() == null) {
                    MzLog.logDebug("上传数据失败，附件中没有照片，路径：" + file);
                } else {
                    //判断附件文件夹内是否有文件   有则认为有更新表数据
                    isContainAttachemt = file.list().length > 0;

                }
            } else {
                isContainAttachemt = true;
            }
            boolean isContainWorkfine = false;
            // Feature changes are judged by records found through
            // DataChangeUtils.hasRecordsInHierarchy over the chosen tables.
            isContainWorkfine = DataChangeUtils.hasRecordsInHierarchy(tableNames);

            // Attachments without feature changes: the user is asked whether to upload the
            // attachments only. Confirming re-reads the programme file from the project config
            // that sits beside the export directory and passes it, shadowing the field, to
            // checkAndUpload with an empty list.
            if (isContainAttachemt && !isContainWorkfine) {
                DialogUtils.getInstance();
                DialogUtils.showMessageDialogWithCallback(activity, MapSourceConfig.appName, "检测到数据未修改，是否进行附件上传?", new DialogUtils.ClickHandler() {
                    @Override
                    public void onClickListener_try(View view1, Dialog dialog1) throws Exception {
                        dialog1.dismiss();
                        if (view1.getId() == R.id.dialog_cancel) {
                            return;
                        }
                        // 读取方案配置文件
                        ProgrammeFileBean programmeFile = FileUtils.parseProgrammeFile(new File(new File(MapSettings.getInstance().getExportDir()).getParent() + "/" + DataConstants.PROJECT_CONFIG_FILE_NAME));

                        MapzoneApplication.getInstance().getDbHelper().checkAndUpload(new File(DataManager.getInstance().getDbPath()).getAbsolutePath(), activity, programmeFile, new ArrayList<>());
                    }
                });
                return;
            }

            // Neither attachments nor feature changes means nothing to send, so only a message is
            // shown.
            if (!isContainAttachemt && !isContainWorkfine) {
                DialogUtils.getInstance();
                DialogUtils.showMessageWithTitle(activity, MapSourceConfig.appName,
                        "未检测到更新内容");
                return;
            }

            // Feature changes are present, with or without attachments, so the user picks the
            // increments on the selection screen.
            openSelectIncrement(incrementMsg, incrementType);
        }
    }

    /**
     * Asks the server whether the current user may download this mission. doingOperate returns
     * null when allowed, or a String message when denied or failed. resultOperate then either
     * starts the update handoff or shows that message.
     */
    protected void checkDownloadPermission() {
        new OperationTask(activity, "正在检查下载权限", new OperationCallback() {
            @Override
            public Object doingOperate() {
                // Reset on each run so a code left from an earlier attempt cannot trigger the
                // login redirect in resultOperate.
                loginResultCode = 1;
                //访问服务器
                OkHttpClient mOkHttpClient = new OkHttpClient.Builder()
                        .connectTimeout(3600L, TimeUnit.SECONDS)
                        .readTimeout(3600L, TimeUnit.SECONDS)
                        .writeTimeout(3600L, TimeUnit.SECONDS)
                        .build();

                // Address is built from the stored transport protocol, the service IP and the
                // default service name, ending in /v1/mission_info.do. It is sent as a form POST
                // with token, user_id and mission_id plus an appCode header.
                String url = MapSettings.getInstanceNoContext().getStoredString("USER_SERVICE_TRANSPORT_PROTOCOL") + "://" + ServiceConfig.getServiceIp() + "/" + ServiceConfig.defaultServiceName + "/v1/mission_info.do";
                FormBody formBody = new FormBody.Builder()
                        .add("token", LoginSet.userLogin.getLoginInfo().getToken())
                        .add("user_id", LoginSet.userLogin.getLoginInfo().getUserID())
                        .add("mission_id", programmeFile.getMissionID())
                        .build();
                //增加http请求头 appCode
                Request request = new Request.Builder()
                        .addHeader("appCode", activity.getResources().getString(R.string.secondary_mapzone_id))
                        .url(url)
                        .post(formBody)
                        .build();
                try {
                    Response response = mOkHttpClient.newCall(request).execute();
                    // Any status other than 200 returns an error that includes the status code and
                    // the address.
                    if (response != null && response.code() == 200) {
                        JSONObject jsonObject = new JSONObject(response.body().string());
                        String code = jsonObject.getString("code");
                        // Code "100" means success. A missing enableDownload defaults to 1, which
                        // allows the update; only an explicit 0 denies it.
                        if ("100".equals(code)) {
                            jsonObject = jsonObject.getJSONObject("data");
                            int enableDownload = 1;
                            if (jsonObject.has("enableDownload")) {
                                enableDownload = jsonObject.getInt("enableDownload");
                            }
                            if (enableDownload == 0) {
                                return "当前用户不允许更新数据";
                            }
                        } else if (code.equals("106") || code.equals("1055")) {
                            // token失效
                            LoginInfo loginInfo = LoginSet.userLogin.getLoginInfo();
                            // On codes 106 or 1055 it logs in again with the stored user and
                            // password, reporting through loginResultListener. A false result
                            // returns loginErrorMessage, which is empty unless the listener saw
                            // one of its two error codes.
                            boolean loginResult = LoginSet.userLogin.getPublicKeyNotOpenThread(loginInfo.getUser(),
                                    loginInfo.getPwd(), loginResultListener);
                            // 登陆失败
                            if (!loginResult) {
                                return loginErrorMessage;
                            } else {
                                // Rebuilds the same request, keeping its address and header but
                                // using the refreshed token, and retries once. The retry's outcome
                                // is final.
                                request = request.newBuilder().post(new FormBody.Builder()
                                        .add("token", LoginSet.userLogin.getLoginInfo().getToken())
                                        .add("user_id", LoginSet.userLogin.getLoginInfo().getUserID())
                                        .add("mission_id", programmeFile.getMissionID()).build()).build();
                                response = mOkHttpClient.newCall(request).execute();
                                if (response.code() == 200) {
                                    jsonObject = new JSONObject(response.body().string());
                                    code = jsonObject.getString("code");
                                    // A non-100 code on the retry returns an error that carries
                                    // the code, the address and the server's message.
                                    if (!"100".equals(code)) {
                                        return "服务器：获取任务详情失败：" + "code：" + code +
                                                " 地址：" + url + " message：" + jsonObject.getString("message");
                                    }
                                    jsonObject = jsonObject.getJSONObject("data");
                                    int enableDownload = 1;
                                    if (jsonObject.has("enableDownload")) {
                                        enableDownload = jsonObject.getInt("enableDownload");
                                    }
                                    if (enableDownload == 0) {
                                        return "当前用户不允许更新数据";
                                    }
                                } else {
                                    return "获取方案详情失败 code=" + response.code();
                                }
                            }
                        } else {
                            // Any other first-response code returns an error with the server's
                            // message.
                            return "服务器：获取任务详情失败：" + "code：" + code + " 地址：" + url
                                    + " message：" + jsonObject.getString("message");
                        }
                    } else {
                        return "检查下载权限失败 code：" + response.code() + " 地址：" + url;
                    }
                } catch (IOException e) {
                    // Network failures and malformed JSON each become a String result, so the task
                    // always finishes with either null or a message.
                    return "检查下载权限失败 ：" + e.toString() + " 地址：" + url;
                } catch (JSONException e) {
                    e.printStackTrace();
                    return "解析任务详情json信息失败 ：" + e.toString() + " 地址：" + url;
                }

                // Reaching this line means the server allowed the update.
                return null;
            }

            @Override
            public boolean resultOperate(Context context, Object o) {
                // A null result means permission was granted. Both download types first refuse
                // while a download progress dialog is showing, then save the export directory
                // under DELETE_PROJECT_PATH_KEY, run a manual backup and collect project errors.
                if (o == null) {

                    if ("选择任务下载".equals(programmeFile.getDownLoadType())) {

                        //如果有正在下载的数据
                        if (DownloadProgressDialog.getInstance().isShowing()) {
                            DialogUtils.getInstance().showMessageWithTitle(context,
                                    MapSourceConfig.appName, "已经有正在下载的数据，请等待数据下载完成后再进行数据更新");
                            return false;
                        }
                        // 填充任务下载模式下的任务实体类
                        AttachmentPackage attachmentPackage = new AttachmentPackage(programmeFile.getCreateTime(),
                                programmeFile.getCreateUserID(), programmeFile.isEnableDownload(),
                                programmeFile.isEnableUpload(), programmeFile.getMissionID(), programmeFile.getMissionName(),
                                programmeFile.getProjectCount(), programmeFile.getSchemeID());
                        // 记录更新前的工程路径
                        MapSettings.getInstance().saveString(DataConstants.DELETE_PROJECT_PATH_KEY,
                                MapSettings.getInstance().getExportDir());

                        BackupManager backupManager = new BackupManager("",
                                "", context);
                        ArrayList<CheckError> errorList = new ArrayList<>();
                        try {
                            // A backup IOException is only printed, so the update goes ahead
                            // without a backup.
                            backupManager.manualBackup("BACKUP_TO_UPDATABEFORE", errorList);
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                        ProjectSwitcher.collectProjectErrors(context, MapzoneApplication.getInstance().getMapControl());

                        Intent mIntent = new Intent();
                        mIntent.putExtra("RESULT_KEY_MISSION", attachmentPackage);
                        // Returns the mission package under RESULT_KEY_MISSION with result code
                        // 4488, then applies the payload and finishes the activity, so the caller
                        // continues the mission download.
                        activity.setResult(4488, mIntent);
                        MapzoneApplication.getInstance().applyPayload(activity);
                        activity.finish();
                    } else {
                        //如果有正在下载的数据
                        if (DownloadProgressDialog.getInstance().isShowing()) {
                            DialogUtils.getInstance().showMessageWithTitle(context,
                                    MapSourceConfig.appName, "已经有正在下载的数据，请等待数据下载完成后再进行数据更新");
                            return false;
                        }

                        // 记录更新前的工程路径
                        MapSettings.getInstance().saveString(DataConstants.DELETE_PROJECT_PATH_KEY,
                                MapSettings.getInstance().getExportDir());

                        BackupManager backupManager = new BackupManager("",
                                "", context);
                        ArrayList<CheckError> errorList = new ArrayList<>();
                        try {
                            backupManager.manualBackup("BACKUP_TO_UPDATABEFORE", errorList);
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                        ProjectSwitcher.collectProjectErrors(context, MapzoneApplication.getInstance().getMapControl());

                        // The scheme path requires the activity to be an LDTMainActivity; any
                        // other activity type throws ClassCastException here.
                        LDTMainActivity mapActivity = (LDTMainActivity) activity;
                        // 显示bar条
                        mapActivity.setBarsVisibility(View.VISIBLE);
                        // 清除所有地图
                        mapActivity.clearLayers();
                        // 刷新地图
                        mapActivity.refreshMapView();

                        // Clears the map layers and the cache before handing the saved scheme
                        // scope to uploadFile.
                        MapzoneApplication.getInstance().getDbHelper().clearCache(mapActivity);

                        // 保存范围
                        String scopeMessage = programmeFile.getScopeMessage();
                        String schemeID = programmeFile.getSchemeID();
                        String schemeName = programmeFile.getSchemeName();
                        String scopeJson = programmeFile.getScopeJson();
                        String projcetName = programmeFile.getProjcetName();
                        // Passes the scope message, scheme id and name, scope JSON and project
                        // name from programmeFile.
                        MapzoneApplication.getInstance().getDbHelper().uploadFile(scopeMessage, schemeID, schemeName, scopeJson, projcetName);
                    }
                } else {
                    // A non-null result is always the error text from doingOperate. Only after a
                    // password rejection during re-login, and only with login verification
                    // enabled, does closing the dialog open the login screen.
                    String message = (String) o;
                    DialogUtils.getInstance();
                    DialogUtils.showMessageDialogOptional(activity, MapSourceConfig.appName,
                            message, true, new DialogUtils.ClickHandler() {
                                @Override
                                public void onClickListener_try(View view, Dialog dialog) {
                                    //对话框按钮点击事件
                                    dialog.dismiss();
                                    if (loginResultCode == LoginCAS.LOGIN_ERROR_USER_PASSWORD) { // token失效
                                        if (APPConfiguration.MainPager.isLoginVerification) {
                                            LoginLauncher.getInstance();
                                            LoginLauncher.openLoginActivity(activity, false);
                                        }
                                    }
                                }
                            });
                }
                // Returns false on every path.
                return false;
            }

            @Override
            public void resultCancel(Context context) {

            }
        }).execute();
    }
}
