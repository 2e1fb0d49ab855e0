/*
 * Runs the update and upload flows for the open project from a host activity. confirmUpdate is the
 * entry point: it confirms with the user, checks for unuploaded data, and then either offers an
 * upload first or goes through showDirectUpdateDialog to checkDownloadPermission.
 * checkDownloadPermission asks the server whether the mission may be downloaded; if it may, it
 * backs up the project, sets a result on the activity and finishes it. The upload path ends in
 * startUpdate, which loads the increment table names into the shared tableNames field, resets
 * their record state and decides whether anything changed. From there it generates an increment,
 * uploads the programme or opens SelectIncrementActivity. loginCode and loginMessage carry a login
 * failure from the server check to the dialog that reports it.
 */
package cn.dradavo.mapzone.fragment.update;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.text.TextUtils;
import android.view.View;

import androidx.fragment.app.FragmentActivity;

import app.upload.DownloadProgressDialog;
import app.upload.model.AttachmentPackage;
import cn.dradavo.mapzone.R;
import cn.dradavo.mapzone.activity.SelectIncrementActivity;
import cn.dradavo.mapzone.application.MapzoneApplication;
import cn.dradavo.mapzone.bean.ProgrammeFileBean;
import cn.dradavo.mapzone.config.APPConfiguration;
import cn.dradavo.mapzone.constants.MapSourceConfig;
import cn.dradavo.mapzone.dialog.DownloadTipDialog;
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

import com.draderio.layer.config.DataManager;
import com.draderio.mapzone.data.provider.DataProvider;
import com.draderio.mapzone.data.provider.RowCallback;
import com.draderio.mapzone.data.provider.UniNativeDBCursor;
import com.calvira.dradavo.error.ImmediateTask;
import com.calvira.dradavo.handler.ActionHandler;
import com.calvira.dradavo.handler.HandlerRegistry;
import com.calvira.dradavo.task.OperationCallback;
import com.calvira.dradavo.task.OperationTask;
import com.calvira.dradavo.util.MapSettings;
import com.calvira.dradavo.util.MzLog;
import com.calvira.dradavo.view.DialogClickListener;
import com.calvira.dradavo.view.DialogUtils;
import com.calvira.dradavo.view.MzDialogBuilder;
import com.tornelor.IncrementalPackager;
import com.tornelor.utils.DataChangeUtils;
import com.tornelor.utils.DataConstants;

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

/**
 * Each instance serves one activity and one programme file. When the download tip dialog is shown,
 * the activity must also be a FragmentActivity, because it is cast to one there.
 */
public class SchemeUpdater {
    private Activity activity;
    private ProgrammeFileBean programmeFile;
    private SyncCallbackStub dataService;
    private String projectName;
    /**
     * Stays null until startUpdate fills it. generateIncrement and launchSelectIncrement both read
     * it, so they are only reached after startUpdate has set it.
     */
    private String[] tableNames = null;
    /**
     * Written by loginListener and returned as the failure text when the automatic re-login in
     * checkDownloadPermission returns false.
     */
    private String loginMessage = "";
    /**
     * Reset to 1 at the start of each permission check and overwritten by loginListener. The
     * result dialog reads it to decide whether to open the login screen.
     */
    private int loginCode = 1;
    /**
     * Every login result code is stored in loginCode. Only LOGIN_ERROR and
     * LOGIN_ERROR_USER_PASSWORD also set loginMessage, so after any other code the message keeps
     * its earlier value.
     */
    private LoginResultListener loginListener = new LoginResultListener() {
        public void onLoginResult(int code, String message) {
            loginCode = code;
            if (code == LoginCAS.LOGIN_ERROR) {
                loginMessage = "token失效，自动登录失败：" + message;
            }

            if (code == LoginCAS.LOGIN_ERROR_USER_PASSWORD) {
                // A wrong user or password clears the stored encrypted login JSON and the
                // in-memory login info, so automatic login cannot reuse those credentials.
                MapSettings.getInstanceNoContext().saveString(LoginSet.userLogin.LOGININFO_ENCRYPT_JSON, "");
                LoginSet.userLogin.setLoginInfo((LoginInfo) null);
                loginMessage = "token失效，自动登录失败：" + message;
            }

        }
    };

    public SchemeUpdater(Activity activity, ProgrammeFileBean programmeFile, String projectName) {
        this.activity = activity;
        this.programmeFile = programmeFile;
        this.projectName = projectName;
        // May be null; uploadSelectedData checks for that and falls back to the next upload route.
        dataService = MapzoneApplication.getInstance().getDataManager();
    }

    /**
     * Builds the increment package in the background and shows a message for the returned status
     * code. A registered "生成增量" handler can take the job over: if its canExecute returns true,
     * generation is skipped and no dialog appears. If it returns false, generation runs and then
     * handler.execute is called.
     */
    private void generateIncrement() {
        (new OperationTask(activity, "生成增量中...") {
            // Set in runOperation and read in handleResult, so the result step knows the
            // registered handler has already taken over.
            boolean handled;

            @Override
            protected boolean handleResult(Context context, Object result) {
                if (handled){
                    return false;
                }
                // The result is null only when the handler took over. Otherwise it is the Integer
                // status from generate, or -10.
                if (result != null && result instanceof Integer) {
                    this.showResult((Integer) result);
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

                IncrementalPackager ip = new IncrementalPackager(MapSettings.getInstanceNoContext().getBaseDir());
                String dbFolderPath = DataManager.getInstance().getDbPath();
                // -10 is a status code defined in this class for a missing database path;
                // showResult maps it to the project-path failure message.
                if (TextUtils.isEmpty(dbFolderPath)) {
                    return -10;
                }

                // Returns 0 on success or a negative status. For example, -3 becomes the
                // no-changes message in showResult.
                int res = ip.generate(dbFolderPath, tableNames, ServiceConfig.serviceType);

                if (handler != null) {
                    handler.execute(activity, "生成增量", null);
                }

                return res;
            }

            // Maps each known status to a message. Any other code, such as -5, leaves the message
            // empty, but the dialog is still shown.
            private void showResult(int res) {
                String msg = "";
                if (res == 0) {
                    msg = "增量生成成功!";
                } else if (res == -1) {
                    msg = DataConstants.ERR_DB_NOT_FOUND_MSG;
                } else if (res == -2) {
                    msg = DataConstants.ERR_DB_CONNECT_ALT;
                } else if (res == -3) {
                    msg = DataConstants.MSG_NO_CHANGES_ALT;
                } else if (res == -4) {
                    msg = DataConstants.ERR_INCREMENT_INFO_ALT;
                } else if (res == -6) {
                    msg = DataConstants.ERR_NO_INCREMENT_SUPPORT;
                } else if (res == -10) {
                    msg = "获取工程路径失败。";
                }
                DialogUtils.getInstance();
                DialogUtils.showMessageWithTitle(activity, MapSourceConfig.appName, msg);
            }
        }).execute(new Void[0]);
    }

    /**
     * Treats a missing global login object the same as being logged out.
     */
    private boolean isLoggedIn() {
        LoginCAS loginService = LoginSet.userLogin;
        return loginService != null && loginService.isLogin();
    }

    /**
     * The last warning before a direct update: unuploaded data will be deleted. Only the confirm
     * button continues to checkDownloadPermission; cancel just closes the dialog.
     */
    private void showDirectUpdateDialog() {
        MzDialogBuilder builder = new MzDialogBuilder(activity, MapSourceConfig.appName, 0);
        builder.setMessage("是否确认直接更新，直接更新后未上传的数据将会被删除");
        builder.setCancelable(true);
        builder.setCancelText("取消");
        builder.setSureText("确认");
        AlertDialog dialog = builder.create();
        // The listener needs the dialog instance, which is why create() is called before the
        // listeners are attached.
        builder.setButtonListeners(new DialogClickListener(new DialogUtils.ClickHandler() {
            @Override
            public void onClickListener_try(View view, Dialog dialog) {
                dialog.dismiss();
                if (view.getId() == R.id.dialog_cancel) {
                    return;
                }
                checkDownloadPermission();
            }
        }, dialog, true));
        dialog.show();
    }

    /**
     * Picks the first upload route that is available. The application data store gets the database
     * file's parent folder. Otherwise dataService gets the database file's absolute path.
     * Otherwise startUpdate runs with type 2, which uploads the programme.
     */
    private void uploadSelectedData() {
        if (MapzoneApplication.getInstance().getDataStore() != null) {
            MapzoneApplication.getInstance().getDataStore().onMessage(
                    new File(DataManager.getInstance().getDbPath()).getParent(), activity);
        } else if (dataService != null) {
            dataService.onStart(new File(DataManager.getInstance().getDbPath()).getAbsolutePath(), activity);
        } else {
            startUpdate("选择数据上传", 2);
        }
    }

    /**
     * The background step posts token, user_id and mission_id to the mission_info endpoint. It
     * returns null when download is allowed, or a message string describing the refusal or
     * failure. resultOperate then continues the update or shows that message.
     */
    protected void checkDownloadPermission() {
        (new OperationTask(activity, "正在检查下载权限", new OperationCallback() {
            public Object doingOperate() {
                // Resetting here ensures that only a login failure in this run can make the result
                // dialog open the login screen.
                loginCode = 1;
                // Connect, read and write timeouts are each 3600 seconds, one hour apiece.
                OkHttpClient okHttpClient = (new OkHttpClient.Builder()).connectTimeout(3600L, TimeUnit.SECONDS).readTimeout(3600L, TimeUnit.SECONDS).writeTimeout(3600L, TimeUnit.SECONDS).build();
                // The URL has the form <stored protocol>://<service ip>/<default service
                // name>/v1/mission_info.do.
                String missionInfoUrl = MapSettings.getInstanceNoContext().getStoredString(
                        "USER_SERVICE_TRANSPORT_PROTOCOL") +
                        "://" + ServiceConfig.getServiceIp() + "/" + ServiceConfig.defaultServiceName
                        + "/v1/mission_info.do";
                FormBody formBody = (new FormBody.Builder()).add("token", LoginSet.userLogin.getLoginInfo().getToken()).add("user_id", LoginSet.userLogin.getLoginInfo().getUserID()).add("mission_id", programmeFile.getMissionID()).build();
                Request request = (new Request.Builder()).addHeader("appCode", activity.getResources().getString(R.string.secondary_mapzone_id)).url(missionInfoUrl).post(formBody).build();

                try {
                    Response response = okHttpClient.newCall(request).execute();
                    // Any HTTP status other than 200 goes to the last else branch, which reports
                    // that status with the URL. A 200 response continues to the JSON "code" check.
                    if (response != null && response.code() == 200) {
                        JSONObject json = new JSONObject(response.body().string());
                        // "100" is the success code. If the "code" key is missing, getString
                        // throws a JSONException, which is reported by the catch at the end.
                        String code = json.getString("code");
                        if (!"100".equals(code)) {
                            String message;
                            // Codes 106 and 1055 are treated as an expired token. The user is
                            // logged in again with the stored credentials and the request is sent
                            // exactly once more, with the new token. Any other non-100 code is
                            // reported straight away.
                            if (!code.equals("106") && !code.equals("1055")) {
                                message = "服务器：获取任务详情失败：code：" + code + " 地址：" + missionInfoUrl + " message：" + json.getString("message");
                                return message;
                            } else {
                                LoginInfo loginInfo = LoginSet.userLogin.getLoginInfo();
                                // If the re-login returns false, the check stops and returns
                                // whatever loginListener last stored in loginMessage.
                                if (!LoginSet.userLogin.getPublicKeyNotOpenThread(loginInfo.getUser(), loginInfo.getPwd(), loginListener)) {
                                    message = loginMessage;
                                    return message;
                                }

                                // The rebuilt request keeps the same URL and appCode header but
                                // sends a new body built from the refreshed login info.
                                request = request.newBuilder().post((new FormBody.Builder()).add("token", LoginSet.userLogin.getLoginInfo().getToken()).add("user_id", LoginSet.userLogin.getLoginInfo().getUserID()).add("mission_id", programmeFile.getMissionID()).build()).build();
                                Response retryResponse = okHttpClient.newCall(request).execute();
                                // The retried response is checked for HTTP 200 and then for the
                                // "100" code in the same way. A second failure is returned as a
                                // message; there is no third attempt.
                                if (retryResponse.code() != 200) {
                                    message = "获取方案详情失败 code=" + retryResponse.code();
                                    return message;
                                }

                                json = new JSONObject(retryResponse.body().string());
                                code = json.getString("code");
                                if (!"100".equals(code)) {
                                    message = "服务器：获取任务详情失败：code：" + code + " 地址：" + missionInfoUrl + " message：" + json.getString("message");
                                    return message;
                                }
                            }
                        }

                        JSONObject dataObj = json.getJSONObject("data");
                        // Defaults to 1, so only an explicit 0 refuses download. For example, data
                        // {"enableDownload":0} returns the refusal message, while data {} returns
                        // null and the update goes on.
                        int enableDownload = 1;

                        if (dataObj.has("enableDownload")) {
                            enableDownload = dataObj.getInt("enableDownload");
                        }

                        if (enableDownload == 0) {
                            return "当前用户不允许更新数据";
                        } else {
                            return null;
                        }
                    } else {
                        return "检查下载权限失败 code：" + response.code() + " 地址：" + missionInfoUrl;
                    }
                } catch (IOException e) {
                    return "检查下载权限失败 ：" + e.toString() + " 地址：" + missionInfoUrl;
                } catch (JSONException e) {
                    e.printStackTrace();
                    return "解析任务详情json信息失败 ：" + e.toString() + " 地址：" + missionInfoUrl;
                }
            }

            // Cancelling the check leaves everything as it was.
            public void resultCancel(Context context) {
            }

            public boolean resultOperate(Context context, Object result) {
                // A null result means download is allowed. Both branches below then take the same
                // steps: refuse if a download is already showing progress, store the export
                // directory, back up, collect project errors, set a result, apply the payload and
                // finish the activity.
                if (result == null) {
                    if ("选择任务下载".equals(programmeFile.getDownLoadType())) {
                        // While another download's progress dialog is showing, the update is
                        // refused and the activity stays open.
                        if (DownloadProgressDialog.getInstance().isShowing()) {
                            DialogUtils.getInstance();
                            DialogUtils.showMessageWithTitle(context, MapSourceConfig.appName, "已经有正在下载的数据，请等待数据下载完成后再进行数据更新");
                            return false;
                        }

                        AttachmentPackage mission = new AttachmentPackage(programmeFile.getCreateTime(), programmeFile.getCreateUserID(), programmeFile.isEnableDownload(), programmeFile.isEnableUpload(), programmeFile.getMissionID(), programmeFile.getMissionName(), programmeFile.getProjectCount(), programmeFile.getSchemeID());
                        // The export directory is stored under the delete-project-path key before
                        // the backup runs.
                        MapSettings.getInstanceNoContext().saveString(DataConstants.DELETE_PROJECT_PATH_KEY, MapSettings.getInstanceNoContext().getExportDir());
                        BackupManager backupManager = new BackupManager("", "", context);
                        ArrayList<CheckError> list = new ArrayList<CheckError>();
                        try {
                            // An IOException from the backup is only printed and the update
                            // continues. The error list is not read again in this method.
                            backupManager.manualBackup("BACKUP_TO_UPDATABEFORE", list);
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                        ProjectSwitcher.collectProjectErrors(context, MapzoneApplication.getInstance().getMapControl());
                        Intent intent = new Intent();
                        intent.putExtra("RESULT_KEY_MISSION", mission);
                        // Result code 4488 tells the launching activity to download the mission
                        // passed in RESULT_KEY_MISSION.
                        activity.setResult(4488, intent);
                        MapzoneApplication.getInstance().applyPayload(activity);
                        activity.finish();
                    } else {
                        if (DownloadProgressDialog.getInstance().isShowing()) {
                            DialogUtils.getInstance();
                            DialogUtils.showMessageWithTitle(context, MapSourceConfig.appName, "已经有正在下载的数据，请等待数据下载完成后再进行数据更新");
                            return false;
                        }

                        MapSettings.getInstanceNoContext().saveString(DataConstants.DELETE_PROJECT_PATH_KEY, MapSettings.getInstanceNoContext().getExportDir());
                        BackupManager backupManager = new BackupManager("", "", context);
                        ArrayList<CheckError> list = new ArrayList<CheckError>();
                        try {
                            backupManager.manualBackup("BACKUP_TO_UPDATABEFORE", list);
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                        ProjectSwitcher.collectProjectErrors(context, MapzoneApplication.getInstance().getMapControl());
                        Intent intent = new Intent();
                        intent.putExtra("SCHEME_SCOPE", programmeFile.getScopeMessage());
                        intent.putExtra("SCHEME_ID", programmeFile.getSchemeID());
                        intent.putExtra("SCHEME_NAME", programmeFile.getSchemeName());
                        intent.putExtra("SCHEME_SCOPE_JSON", programmeFile.getScopeJson());
                        intent.putExtra("SCHEME_PROJECT_NAME", programmeFile.getProjcetName());
                        // Result code 4489 marks a scheme download; its scope, ID, name, scope
                        // JSON and project name go in the extras.
                        activity.setResult(4489, intent);
                        MapzoneApplication.getInstance().applyPayload(activity);
                        activity.finish();
                    }
                } else {
                        // doingOperate returns only null or a String, so this cast holds for every
                        // non-null result.
                        String message = (String) result;
                        DialogUtils.getInstance();
                        DialogUtils.showMessageDialogOptional(activity, MapSourceConfig.appName, message, true, new DialogUtils.ClickHandler() {
                            public void onClickListener_try(View view, Dialog dialog) {
                                dialog.dismiss();
                                // The login screen opens only after a wrong user or password
                                // during re-login, and only when login verification is enabled in
                                // the configuration.
                                if (loginCode == LoginCAS.LOGIN_ERROR_USER_PASSWORD && APPConfiguration.MainPager.isLoginVerification) {
                                    LoginLauncher.getInstance();
                                    LoginLauncher.openLoginActivity(activity,false);
                                }
                            }
                        });
                }

                return false;
            }
        })).execute(new Void[0]);
    }

    /**
     * When the user is not logged in, this only opens the login screen, and the update must be
     * started again afterwards.
     */
    public void confirmUpdate() {
        if (!this.isLoggedIn()) {
            LoginLauncher.openLogin(this.activity);
        } else {
            String message;
            // Mission downloads show the mission name; other download types show the scheme name
            // and scope.
            if ("选择任务下载".equals(this.programmeFile.getDownLoadType())) {
                message = "注意！数据更新会关闭当前工程并且在更新过程中无法打开\n\n确认更新工程\n工程名称：" + this.projectName + "\n任务名称：" + this.programmeFile.getMissionName();
            } else {
                message = "注意！数据更新会关闭当前工程并且在更新过程中无法打开\n\n确认更新工程\n工程名称：" + this.projectName + "\n方案名称：" + this.programmeFile.getSchemeName() + "\n方案范围：" + this.programmeFile.getScopeMessage();
            }

            DialogUtils.getInstance();
            DialogUtils.showMessageDialogOptional(this.activity, MapSourceConfig.appName, message, false, new DialogUtils.ClickHandler() {
                public void onClickListener_try(View view, Dialog dialog) {
                    dialog.dismiss();
                    if (view.getId() == R.id.dialog_cancel) {
                        return;
                    }

                    dialog.dismiss();
                    // hasUnuploadedData runs its task inline, so its answer is ready before this
                    // dialog is chosen.
                    if (hasUnuploadedData()) {
                        MzDialogBuilder builder = new MzDialogBuilder(activity, MapSourceConfig.appName, 0);
                        builder.setMessage("检测到当前工程有未上传的数据，是否先上传数据\n如果选择直接更新，未上传的数据将会被删除");
                        builder.setCancelable(true);
                        // The cancel button is labelled as a direct update and the confirm button
                        // as an upload. That is why the cancel id below leads to
                        // showDirectUpdateDialog.
                        builder.setCancelText("直接更新");
                        builder.setSureText("上传数据");
                        AlertDialog uploadDialog = builder.create();
                        builder.setButtonListeners(new DialogClickListener(new DialogUtils.ClickHandler() {
                            public void onClickListener_try(View view, Dialog dialog) {
                                dialog.dismiss();
                                if (view.getId() == R.id.dialog_cancel) {
                                    showDirectUpdateDialog();
                                } else if (MapSettings.getInstanceNoContext().getBooleanSetting("isClickCheckBox")) {
                                    uploadDataThenUpdate();
                                } else {
                                    DownloadTipDialog tipDialog = new DownloadTipDialog();
                                    tipDialog.setCallback(new DownloadTipDialog.DownloadTipCallback() {
                                        public void cancel() {
                                        }

                                        public void onConfirm() {
                                            uploadDataThenUpdate();
                                        }
                                    });
                                    // This cast requires the host activity to be a
                                    // FragmentActivity.
                                    tipDialog.show(((FragmentActivity) activity).getSupportFragmentManager(), "settingRemindFragment");
                                }

                            }
                        }, uploadDialog, true));
                        uploadDialog.show();
                    } else {
                        showDirectUpdateDialog();
                    }

                }
            });
        }
    }

    /**
     * Checks the login, then uploads through uploadSelectedData. When a "数据上传" handler is
     * registered, its canExecute runs first in a background task, and the upload happens
     * afterwards only if that call returned false.
     */
    @SuppressLint({"StaticFieldLeak"})
    public void uploadDataThenUpdate() {
        if (!this.isLoggedIn()) {
            LoginLauncher.openLogin(this.activity);
        } else {
            new ImmediateTask(this.activity) {
                public void performTask(Context context) throws Exception {
                    this.setActionInfo("数据上传");
                    // Declared final because the anonymous task below captures it.
                    final ActionHandler handler = HandlerRegistry.getInstance().getHandler("数据上传");
                    if (handler != null) {
                        (new OperationTask(activity, "执行数据上传前的业务……") {
                            boolean handled;

                            @Override
                            protected boolean handleResult(Context context, Object result) {
                                if (!handled) {
                                    uploadSelectedData();
                                }
                                return false;
                            }

                            @Override
                            protected Object runOperation() {
                                handled = false;

                                // A true answer means the handler has taken over the upload, so
                                // handleResult skips uploadSelectedData.
                                if (handler.canExecute(activity, "数据上传", null)) {

                                    handled = true;
                                }
                                return null;
                            }
                        }).execute(new Void[0]);
                    } else {
                        uploadSelectedData();
                    }
                }
            };
        }
    }

    /**
     * Uploads the track through dataService.getLabel in the background and reports the returned
     * text.
     */
    public void uploadTrack() {
        if (!LoginSet.userLogin.isLogin()) {
            LoginLauncher.openLogin(this.activity);
        } else {
            OperationCallback operation;
            operation = new OperationCallback() {
                public Object doingOperate() {
                    return dataService.getLabel();
                }

                public boolean resultOperate(Context context, Object result) {
                    // The result must be a non-null String, because equals is called on it below.
                    String msg = (String) result;

                    // <data folder>/<project>/track.zip is deleted after the call, whatever
                    // message came back.
                    com.velreria.update2.FileUtils.deleteRecursively((new File(
                            MapSettings.getInstanceNoContext().getDataFolderPath()+"/"+
                                    MapSettings.getInstanceNoContext().getProject()+"/track.zip"
                    )).getAbsolutePath());
                    // The service's generic success text is replaced with a track-specific success
                    // message.
                    if (msg.equals("操作成功")) {
                        msg = "轨迹上传成功";
                    }
                    DialogUtils.showSingleButtonDialog(context, "提示", msg);

                    return false;
                }

                @Override
                public void resultCancel(Context context) {

                }
            };

            (new OperationTask(this.activity, R.string.get_configfile,  false, operation)).execute(new Void[0]);
        }
    }

    /**
     * Passes the title, the type code and the current tableNames to the selection screen.
     */
    private void launchSelectIncrement(String str, int n) {
        Intent intent = new Intent(activity, SelectIncrementActivity.class);
        intent.putExtra("title", str);
        intent.putExtra("type", n);
        intent.putExtra("tables", this.tableNames);
        activity.startActivity(intent);
    }

    public boolean hasUnuploadedData() {
        // A one-element array serves as an out parameter that the task can set. The result stays
        // false unless the task writes true.
        boolean[] res = new boolean[]{false};
        new UploadStatusTask(this, activity, res).run();
        return res[0];
    }

    /**
     * str is a title and n a type: 1 generates an increment and 2 uploads the programme; these
     * apply only on the unfiltered path below. Table names come from the configured increment
     * tables or, if none are configured, from the geodataset table. Each table's "_M" table then
     * gets RecordState reset to 0 before the check for changes.
     */
    @SuppressLint({"StaticFieldLeak"})
    public void startUpdate(String str, int n) {
        String allTableNames = DataManager.getInstance().getTableConfig().getIncrementTable();
        DataProvider provider = DataManager.getInstance().getMetaDb();
        if (!TextUtils.isEmpty(allTableNames)) {
            // For example, "Plot;Road" splits into {"Plot","Road"} and produces "UPDATE [Plot_M]
            // SET RecordState = 0" and the same for Road_M.
            tableNames = allTableNames.split(";");
            int length = tableNames.length;

            for (int i = 0; i < length; ++i) {
                String tableName = this.tableNames[i];
                provider.dropTable("UPDATE [" + tableName + "_M] SET RecordState = 0");
            }
        } else {
            List<String> tableNameList = new ArrayList<>();
            // fillRows runs the select and hands its native cursor to readNativeCursor. readCursor
            // is left empty.
            provider.fillRows(new RowCallback() {
                @Override
                public void readCursor(Cursor cursor) {
                }

                @Override
                public void readNativeCursor(UniNativeDBCursor cur) {
                    if (cur.isClosed()) {
                        return;
                    }

                    String[] fieldNames = cur.getColumnNames();
                    if (fieldNames == null || fieldNames.length == 0) {
                        MzLog.logDebug("未检测到上传的表名");
                        DialogUtils.showMessageWithTitle(activity, MapSourceConfig.appName, "未检测到更新内容");
                        return;
                    }

                    int colCount = fieldNames.length;
                    // Adds every column value of every row. With this single-column select that is
                    // one name per row, and a null value is added as an empty string.
                    while (cur.moveToNext()) {
                        for (int i = 0; i < colCount; i++) {
                            String fieldName = fieldNames[i];
                            fieldName = fieldName.toLowerCase();
                            String value = cur.getValue(i);
                            if (value == null) value = "";
                            tableNameList.add(value);
                        }
                    }
                }

            }, "select " + DataConstants.TABLE_NAME_COLUMN + " from " + DataConstants.GEODATASET_TABLE);

            // An empty name list ends the update with the no-changes message, before any record
            // state is reset.
            if (tableNameList.size() == 0) {
                DialogUtils.showMessageWithTitle(this.activity, MapSourceConfig.appName, "未检测到更新内容");
                return;
            }

            tableNames = new String[tableNameList.size()];
            for (int i = 0; i < tableNameList.size(); i++) {
                this.tableNames[i] = tableNameList.get(i);
            }

            for (String tableName : tableNames) {
                provider.dropTable("UPDATE [" + tableName + "_M] SET RecordState = 0");
            }
        }

        // state==1时只保留可编辑的图层
        boolean b = false;
        // b becomes true only when at least one table is editable. A lookup that throws drops that
        // table. If no table is editable, tableNames is left unchanged and the unfiltered path
        // below is taken.
        if (ServiceConfig.state == 1) {
            List<String> temp = new ArrayList<>();
            for (String tableName : tableNames) {
                try {
                    if (DataManager.getInstance().getLayerByName(tableName).getLayerInfo().isEditable()) {
                        temp.add(tableName);
                    }
                } catch (Exception e) {}
            }
            // 如果结果不是空，使用过滤后的数据
            if (temp.size() > 0) {
                tableNames = temp.toArray(new String[temp.size()]);
                b = true;
            }
        }

        // This path is taken only when state is not 0 and filtering kept some editable tables.
        if (ServiceConfig.state != 0 && b) {
            // 数据是否被编辑过
            boolean isEdited = DataChangeUtils.tablesHaveRecords(new String[] {"FS_DOCUMENT"});

            if (!isEdited) {
                // 附件是否增加过
                File attachFolder = new File(MapSettings.getInstanceNoContext().getBaseDir() + "/DataUpZip/附件");
                // list() returns null when the attachment folder does not exist, which counts as
                // no attachments; the edited tables are still checked below.
                if (attachFolder.list() == null) {
                    MzLog.logDebug("上传数据失败，附件中没有照片，路径：" + attachFolder);
                } else if (attachFolder.list().length > 0) {
                    isEdited = true;
                }
            }


            //判断里面的数据是否有修改过
            boolean isEdited2 = DataChangeUtils.hasRecordsInHierarchy(tableNames);

            // Three outcomes: documents or attachments changed but no table changed offers an
            // attachment-only upload; nothing changed shows the no-changes message; any changed
            // table opens SelectIncrementActivity, whatever isEdited is.
            if (isEdited && !isEdited2) {
                DialogUtils.getInstance();
                DialogUtils.showMessageDialogWithCallback(
                        this.activity,
                        MapSourceConfig.appName,
                        "检测到数据未修改，是否进行附件上传?",
                        new DialogUtils.ClickHandler() {
                            public void onClickListener_try(View view, Dialog dialog) throws Exception {
                                dialog.dismiss();
                                if (view.getId() == R.id.dialog_cancel) {
                                    return;
                                }
                                // 数据上传
                                ProgrammeFileBean programmeFileBean = FileUtils.parseProgrammeFile(
                                        new File(new File(MapSettings.getInstanceNoContext().getExportDir()).getParent()
                                                + "/" + DataConstants.PROJECT_CONFIG_FILE_NAME));

                                MapzoneApplication.getInstance().getDbHelper().checkAndUpload(
                                        new File(DataManager.getInstance().getDbPath()).getAbsolutePath(),
                                        activity, programmeFileBean, new ArrayList<>());
                            }
                        });
                return;
            } else if (!isEdited2) {
                DialogUtils.getInstance();
                DialogUtils.showMessageWithTitle(this.activity, MapSourceConfig.appName, "未检测到更新内容");
                return;
            }

            launchSelectIncrement(str, n);

        } else {

            // 判断数据是否被编辑
            boolean flag = DataChangeUtils.tablesHaveRecords(tableNames);
            // 附件是否增加过
            if (!flag && MapSettings.getInstanceNoContext().getStringOrDefault(
                    DataChangeUtils.uploadAttachmentFormat,"0").equals("0")
            ) {
                File attachFolder = new File(MapSettings.getInstanceNoContext().getBaseDir() + "/DataUpZip/附件");
                // Unlike the state path, a missing attachment folder ends the update here with the
                // no-changes message.
                if (attachFolder.list() == null) {
                    MzLog.logDebug("上传数据失败，附件中没有照片，路径：" + attachFolder);
                    DialogUtils.showMessageWithTitle(this.activity, MapSourceConfig.appName, "未检测到更新内容");
                    return;
                }

                if (attachFolder.list().length > 0) {
                    flag = true;
                }
            }

            if (!flag) {
                DialogUtils.getInstance();
                DialogUtils.showMessageWithTitle(this.activity, MapSourceConfig.appName, "未检测到更新内容");
                return;
            }

            // n = 1 generates an increment and n = 2 uploads the programme with the database path.
            // Any other n does nothing after the checks.
            if (n == 1) {
                generateIncrement();
            } else if (n == 2) {
                MapzoneApplication.getInstance().getDbHelper().uploadProgramme(
                        new File(DataManager.getInstance().getDbPath()).getAbsolutePath(),
                        activity, programmeFile);
            }
        }
    }

}
