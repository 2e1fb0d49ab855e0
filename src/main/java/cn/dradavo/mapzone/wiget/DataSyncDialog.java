/*
 * A modal dialog that runs one project sync end to end on an RxJava io thread and reports each
 * step on the main thread. startSync chains these steps in order: an optional pre-upload handler,
 * the upload permission check, an optional incremental upload, the download permission check, a
 * backup of the open project, the download that builds a new project, and applyUpdate, which moves
 * the layer config across and deletes the old project folder. Each step emits SyncStatus objects.
 * The observer turns these into label text and log lines, and any negative code switches the
 * dialog to its error panel. Static fields keep the map scale and center so that refindMap can
 * restore the view once after a successful sync.
 */
package cn.dradavo.mapzone.wiget;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import cn.dradavo.mapzone.R;
import cn.dradavo.mapzone.activity.ProjectPropertyActivity;
import cn.dradavo.mapzone.application.MapzoneApplication;
import cn.dradavo.mapzone.bean.ProgrammeFileBean;
import cn.dradavo.mapzone.helper.LoginLauncher;
import cn.dradavo.mapzone.helper2.BackupManager;
import cn.dradavo.mapzone.helper2.FileUtils;
import cn.dradavo.mapzone.helper2.ProjectSwitcher;
import cn.dradavo.mapzone.helper2.ServiceConfig;
import cn.dradavo.mapzone.helper2.SyncCallback;
import cn.dradavo.mapzone.helper2.TransferManager;
import cn.dradavo.mapzoneloginmodule.LoginCAS;
import cn.dradavo.mapzoneloginmodule.LoginInfo;
import cn.dradavo.mapzoneloginmodule.LoginResultListener;
import cn.dradavo.mapzoneloginmodule.LoginSet;

import com.draderio.layer.config.DataManager;
import com.calvira.dradavo.common.MainThreadExecutor;
import com.calvira.dradavo.common.SafeJsonObject;
import com.calvira.dradavo.handler.ActionHandler;
import com.calvira.dradavo.handler.HandlerRegistry;
import com.calvira.dradavo.util.ChecksumUtil;
import com.calvira.dradavo.util.HttpUtil;
import com.calvira.dradavo.util.MapSettings;
import com.calvira.dradavo.util.MzLog;
import com.tornelor.UploadConfig;
import com.tornelor.utils.DataConstants;

import cn.dradavo.mapzone.helper2.CheckError;
import app.dataset.geometry.PointGeometry;
import app.map.geo.render.GeoMapView;
import app.upload.ProjectDataSync;
import app.upload.UploadListener;
import app.upload.model.AttachmentPackage;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableOnSubscribe;
import io.reactivex.Observer;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.UUID;

import main.cn.dradavo.mapzone.map_controls.mapcontrol.views.MapControl;

import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The dialog's layout and mission data are set up in the constructor. The sync itself starts from
 * onStart, and the host context must be an Activity because the keep-screen helpers cast it to
 * one.
 */
public class DataSyncDialog extends Dialog {

    /**
     * Static, so it outlives the dialog. It is cleared at the start of each sync and set to true
     * only after applyUpdate succeeds. refindMap then consumes it.
     */
    private static boolean refindMapAfterDownloadData = false;
    private static double mapScale;
    private static PointGeometry mapCenter;

    /**
     * Returns true at most once per successful sync. It applies the saved scale first and then
     * moves to the saved center, and it clears the flag so later calls return false. Both values
     * come from backupProject.
     */
    public static boolean refindMap(MapControl control) {
        if (refindMapAfterDownloadData) {
            control.setMapScale(mapScale);
            control.translateMap(mapCenter.getX(), mapCenter.getY());
            refindMapAfterDownloadData = false;
            return true;
        }
        return false;
    }

    private ImageView syncStateIcon;
    /**
     * Fetched in onStart from the TransferManager. uploadAdjunct calls its onStart when the
     * incremental upload reports that it has finished.
     */
    private SyncCallback syncCallback;
    private final Context context;
    /**
     * Parsed from the project config file in createContentView, and left null when that file is
     * missing. The permission checks and downloadData all read it.
     */
    private ProgrammeFileBean missionBean;

    /**
     * The database path that was open when the sync began. exportProjectFile uses it to reopen
     * that project's folder.
     */
    private String filePath;

    /**
     * When false, startSync skips uploadAdjunct and goes straight from the upload permission check
     * to the download permission check.
     */
    private boolean uploadEnabled;

    /**
     * A checksum of the database file, taken at the start of each sync before anything changes.
     */
    private String fileHash;

    /**
     * The path of the newly built project. downloadData resets it to an empty string and then
     * fills it from a progress message. applyUpdate copies into it, and the completion close
     * button opens it.
     */
    private String zdbPath;
    /**
     * Set to null when a sync starts and to zdbPath only when the whole chain completes, so a
     * non-null value means the last sync finished.
     */
    private String syncedZdbPath;
    private TextView scopeView;
    /**
     * Kept so bindViews can show it. bindViews runs inside the constructor, before setScopeText
     * can be called, so the view starts with null text until setScopeText runs.
     */
    private String scopeText;
    private ProgressBar progressBar;
    private TextView progressPercent;
    private LinearLayout progressLayout;
    private LinearLayout syncStateLayout;
    private TextView syncStateText;
    private TextView actionText;
    private TextView logConsole;
    private ScrollView logScroll;

    private LinearLayout progressToggle;
    private TextView closeButton;
    private ImageView arrowIcon;
    private TextView errorLogButton;

    /**
     * Toggled by the progress row. true shows the log scroll view, false hides it.
     */
    private boolean logExpanded = false;

    /**
     * Builds and binds the layout at once, so every view field is set before show or setScopeText.
     * Back presses and outside touches cannot close the dialog, so only the close button dismisses
     * it.
     */
    public DataSyncDialog(Context context, boolean uploadEnabled) {
        super(context, R.style.custom_dialog);
        this.context = context;
        this.uploadEnabled = uploadEnabled;
        View rootView = createContentView(context);
        setContentView(rootView);
        this.setCanceledOnTouchOutside(false);
        this.setCancelable(false);
    }

    /**
     * Same as the other constructor, with uploadEnabled set to true so the incremental upload step
     * runs.
     */
    public DataSyncDialog(Context context) {
        super(context, R.style.custom_dialog);
        this.context = context;
        this.uploadEnabled = true;
        View rootView = createContentView(context);
        setContentView(rootView);
        this.setCanceledOnTouchOutside(false);
        this.setCancelable(false);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    /**
     * The callback is read before the sync starts because uploadAdjunct uses it. Posting to
     * actionText queues startSync behind the current main-thread work, so the dialog is on screen
     * before the sync begins.
     */
    @Override
    protected void onStart() {
        super.onStart();
        MzLog.logInfo("onStart  开始");
        this.syncCallback = MapzoneApplication.getInstance().getDbHelper().getListener();
        actionText.post(new Runnable() {
            @Override
            public void run() {
                startSync(context);
            }
        });
        MzLog.logInfo("onStart  结束");
    }

    /**
     * The size is set after super.show because the window attributes are applied to the window
     * that show has just set up. The width is 4/5 of the screen, divided first in integer
     * arithmetic: 1080 px gives 1080 / 5 = 216, and 216 * 4 = 864.
     */
    @Override
    public void show() {
        super.show();
        DisplayMetrics displayMetrics = new DisplayMetrics();
        this.getWindow().getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        WindowManager.LayoutParams params = this.getWindow().getAttributes();
        params.gravity = Gravity.CENTER;
        params.height = WindowManager.LayoutParams.WRAP_CONTENT;
        params.width = context.getResources().getDisplayMetrics().widthPixels / 5 * 4;
        this.getWindow().setAttributes(params);
        // Keeps the host Activity's screen on during the sync. showSyncError, onComplete and the
        // not-logged-in path in startSync clear the flag again.
        keepScreenOn();
    }

    /**
     * Used by the first close-button listener, which stays in place after an error. When no
     * database is open, for example after the old project was closed during backup, it reopens the
     * folder that held the database recorded at sync start.
     */
    private void exportProjectFile() {
        if (!DataManager.getInstance().hasDbPath()) {
            File zdbFile = new File(filePath);
            File parentDir = zdbFile.getParentFile();
            if (parentDir != null) {
                ProjectSwitcher.openMapPath(MapzoneApplication.getInstance().getCurrentActivity(), parentDir.getAbsolutePath());
            }
        }
    }

    /**
     * Posts token, user_id and mission_id to mission_info.do over the protocol stored in settings.
     * It returns true only when the code is "100", either at once or after one re-login retry, and
     * the data allows downloads. Every failure emits -CHECK_UPDATE_PERMISSION (-5) with a message,
     * which the observer logs before showing the error panel. IO and JSON errors are caught and
     * reported the same way.
     */
    private boolean checkDownloadPermission(final ObservableEmitter<SyncStatus> emitter) {
        // CHECK_UPDATE_PERMISSION sets the progress label before the request.
        emitter.onNext(SyncStatus.ofCode(SyncStatus.CHECK_UPDATE_PERMISSION));
        SyncStatus status = new SyncStatus(0);
        OkHttpClient okHttpClient = HttpUtil.getClient();
        String url = MapSettings.getInstanceNoContext().getStoredString("USER_SERVICE_TRANSPORT_PROTOCOL") + "://" + ServiceConfig.getServiceIp() + "/" + ServiceConfig.defaultServiceName + "/v1/mission_info.do";
        FormBody formBody = new FormBody.Builder()
                .add("token", LoginSet.userLogin.getLoginInfo().getToken())
                .add("user_id", LoginSet.userLogin.getLoginInfo().getUserID())
                .add("mission_id", missionBean.getMissionID()).build();
        Request request = new Request.Builder().addHeader("appCode", context.getResources().getString(R.string.secondary_mapzone_id))
                .url(url).post(formBody).build();
        try {
            Response response = okHttpClient.newCall(request).execute();
            // Any response other than HTTP 200 skips to the generic failure after this block and
            // reports the HTTP code.
            if (response != null && response.code() == 200) {
                JSONObject jsonObject = new JSONObject(response.body().string());
                String code = jsonObject.getString("code");
                if (!"100".equals(code)) {
                    // Codes 106 and 1055 are treated as an expired token. The code logs in again
                    // on this thread, then sends the request once more with the new token.
                    if (code.equals("106") || code.equals("1055")) {
                        LoginInfo loginInfo = LoginSet.userLogin.getLoginInfo();
                        /// 调用登录方法
                        boolean getPublicKeyResult = LoginSet.userLogin.getPublicKeyNotOpenThread(loginInfo.getUser(), loginInfo.getPwd(),
                                loginListener);
                        // The login call runs on this io thread and returns its result directly.
                        // On failure, loginError holds the text that loginListener wrote during
                        // that call.
                        if (getPublicKeyResult) {
                            // The request is rebuilt with the token from the re-login, then sent.
                            request = request.newBuilder().post(new FormBody.Builder()
                                    .add("token", LoginSet.userLogin.getLoginInfo().getToken())
                                    .add("user_id", LoginSet.userLogin.getLoginInfo().getUserID())
                                    .add("mission_id", missionBean.getMissionID()).build()).build();
                            // Only the HTTP code and the JSON code of the retry are checked. On
                            // success, the retry's jsonObject replaces the first one and its data
                            // is read below.
                            Response secondResponse = okHttpClient.newCall(request).execute();
                            if (secondResponse.code() == 200) {
                                jsonObject = new JSONObject(secondResponse.body().string());
                                String secondCode = jsonObject.getString("code");
                                if (!"100".equals(secondCode)) {
                                    status.setCodeAndMessage(-SyncStatus.CHECK_UPDATE_PERMISSION, "服务器：获取任务详情失败：code：" + secondCode + " message：" + jsonObject.getString("message"));
                                    emitter.onNext(status);
                                    return false;
                                }
                            } else {
                                status.setCodeAndMessage(-SyncStatus.CHECK_UPDATE_PERMISSION, "检查下载权限失败 code：" + secondResponse.code());
                                emitter.onNext(status);
                                return false;
                            }
                        } else {
                            status.setCodeAndMessage(-SyncStatus.CHECK_UPDATE_PERMISSION, loginError);
                            emitter.onNext(status);
                            return false;
                        }
                    } else {
                        status.setCodeAndMessage(-SyncStatus.CHECK_UPDATE_PERMISSION, "服务器：获取任务详情失败：code：" + code + " message：" + jsonObject.getString("message"));
                        emitter.onNext(status);
                        return false;
                    }
                }
                // 判断是否允许下载 如果data.enableDownload=0 则不允许下载数据
                JSONObject data = jsonObject.getJSONObject("data");
                // 如果没有enableDownload字段 则默认为可以下载数据
                boolean downloadFlag = true;
                // A missing field counts as allowed. For example, {"enableDownload":0} gives false
                // and the sync stops, while {"enableDownload":2} gives true.
                if (data.has("enableDownload")) {
                    downloadFlag = data.getInt("enableDownload") != 0;
                }
                if (!downloadFlag) {
                    status.setCodeAndMessage(-SyncStatus.CHECK_UPDATE_PERMISSION, "当前用户不允许更新数据");
                    emitter.onNext(status);
                    return false;
                }
                return true;
            }
            status.setCodeAndMessage(-SyncStatus.CHECK_UPDATE_PERMISSION, "检查下载权限失败 code：" + response.code());
            emitter.onNext(status);
        } catch (IOException e) {
            e.printStackTrace();
            status.setCodeAndMessage(-SyncStatus.CHECK_UPDATE_PERMISSION, "检查下载权限失败 ：" + e.toString());
            emitter.onNext(status);
        } catch (JSONException e) {
            e.printStackTrace();
            status.setCodeAndMessage(-SyncStatus.CHECK_UPDATE_PERMISSION, "解析任务详情json信息失败 ：" + e.toString());
            emitter.onNext(status);
        }
        return false;
    }

    /**
     * Switches the dialog to its error state. The progress row is hidden, and the log, the
     * share-log button and the close button are shown. The close button keeps the
     * exportProjectFile listener from bindViews, because only onComplete replaces it.
     */
    private void showSyncError() {
        syncStateLayout.setVisibility(View.VISIBLE);
        errorLogButton.setVisibility(View.VISIBLE);
        logScroll.setVisibility(View.VISIBLE);
        progressLayout.setVisibility(View.GONE);
        closeButton.setVisibility(View.VISIBLE);
        syncStateIcon.setImageResource(R.drawable.img_chucuo);
        syncStateText.setText("数据同步出错");
        clearKeepScreen();
    }

    /**
     * A one-element array is used because the anonymous listener must change a result that this
     * method reads after uploadIncrementData returns. The value returned is whatever the listener
     * last stored before that call returned, starting from true.
     */
    private boolean uploadAdjunct(final ObservableEmitter<SyncStatus> emitter) {
        final boolean[] uploadSuccess = new boolean[1];
        uploadSuccess[0] = true;
        emitter.onNext(SyncStatus.ofCode(SyncStatus.UPLOAD_DATA));
        final SyncStatus syncStatus = new SyncStatus(0);
        // Emits -UPLOAD_DATA (-4). The observer logs the message and shows the error panel.
        if (missionBean == null) {
            syncStatus.setCodeAndMessage(-SyncStatus.UPLOAD_DATA, "数据目录下没有" + DataConstants.PROJECT_CONFIG_FILE_NAME + "文件无法上传");
            emitter.onNext(syncStatus);
            return uploadSuccess[0];
        }
        TransferManager dbHelper = MapzoneApplication.getInstance().getDbHelper();
        File file = new File(DataManager.getInstance().getDbPath());
        String dbPath = file.getAbsolutePath();
        // The increment table name is added after a semicolon when it is present. For example,
        // source ids "src1" and table "inc" become "src1;inc".
        String ids = dbHelper.getSourceIds();
        String catalog = DataManager.getInstance().getTableConfig().getIncrementTable();
        if (!TextUtils.isEmpty(catalog)) {
            ids = ids + ";" + catalog;
        }
        String missionId = missionBean.getProjectId();
        String userId = LoginSet.userLogin.getLoginInfo().getUser();
        String token = LoginSet.userLogin.getLoginInfo().getToken();
        String baseUrl = ServiceConfig.getBaseUrl();
        String clientId = ServiceConfig.getDataProject();
        // The endpoint name is appended directly to the base URL from ServiceConfig, with no
        // separator added here.
        baseUrl += "uploadAdjunct.do";
        UploadConfig uploadConfig = new UploadConfig(MapSettings.getInstanceNoContext().getAttachmentDir(), baseUrl, missionId, userId, token);
        uploadConfig.setUploadMode(1);
        ProjectDataSync projectDataSync = new ProjectDataSync(MapSettings.getInstanceNoContext().getBaseDir());
        projectDataSync.setListener(new UploadListener() {
            @Override
            public void onProgress(int receive_message, String s, Object o) {
                logMessage("receive_message" + receive_message + " ; " + s + " ; " + o);
                // Progress arrives as WAIT_SERVER_EXCUTE (101). isFailed counts codes above 100 as
                // message-bearing, so the server text is logged as it is, without the error panel.
                emitter.onNext(syncStatus.setCodeAndMessage(SyncStatus.WAIT_SERVER_EXCUTE, s));
            }

            @Override
            public void onInfo(String s, Object o) {
                logMessage("onSuccess" + s + " ; " + o);
                emitter.onNext(syncStatus.setCodeAndMessage(SyncStatus.WAIT_SERVER_EXCUTE, s));
                // Only this exact completion message notifies syncCallback.
                if (s.equals("数据增量上传完成")) {
                    if (syncCallback != null) syncCallback.onStart(context);
                }
                uploadSuccess[0] = true;
            }

            @Override
            public void onError(String s, Object o) {
                logMessage("onFail" + s + " ; " + o);
                // A negative code both logs the message and opens the error panel in the observer.
                // It also makes this method return false, which stops startSync.
                emitter.onNext(syncStatus.setCodeAndMessage(-SyncStatus.UPLOAD_DATA, s));
                uploadSuccess[0] = false;
            }
        });
        // A new random identifier is made for each upload call.
        String identifier = UUID.randomUUID().toString();
        projectDataSync.uploadIncrementData(dbPath, ServiceConfig.getServiceIp() + "/" + ServiceConfig.defaultServiceName, clientId, identifier, ids, uploadConfig, missionId, null);
        return uploadSuccess[0];
    }

    /**
     * Uses the same mission_info.do request as the download check, but parses with SafeJsonObject,
     * whose empty result is treated as a parse failure. On codes 106 or 1055 it emits 101 and then
     * RELOGIN (3), logs in again on this thread, re-emits CHECK_UPLOAD_PERMISSION and retries once
     * with the new token. If missionBean is null, building the form throws outside the try.
     * Observable.create passes that to the observer's onError.
     */
    private boolean checkUploadPermission(final ObservableEmitter<SyncStatus> emitter) {
        emitter.onNext(SyncStatus.ofCode(SyncStatus.CHECK_UPLOAD_PERMISSION));
        final SyncStatus status = new SyncStatus(0);
        OkHttpClient okHttpClient = HttpUtil.getClient();
        String url = MapSettings.getInstanceNoContext().getStoredString("USER_SERVICE_TRANSPORT_PROTOCOL") + "://" + ServiceConfig.getServiceIp() + "/" + ServiceConfig.defaultServiceName + "/v1/mission_info.do";
        FormBody formBody = new FormBody.Builder()
                .add("token", LoginSet.userLogin.getLoginInfo().getToken())
                .add("user_id", LoginSet.userLogin.getLoginInfo().getUserID())
                .add("mission_id", missionBean.getMissionID()).build();
        Request request = new Request.Builder().addHeader("appCode", context.getResources().getString(R.string.secondary_mapzone_id))
                .url(url).post(formBody).build();
        Response response = null;
        try {
            response = okHttpClient.newCall(request).execute();
            if (response != null && response.code() == 200) {
                String string = response.body().string();
                SafeJsonObject jsonObject = new SafeJsonObject(string);
                if (jsonObject.isEmpty()) {
                    status.setCodeAndMessage(-SyncStatus.CHECK_UPLOAD_PERMISSION, "检查上传权限失败: json解析出错" + string);
                    emitter.onNext(status);
                    return false;
                }
                String code = jsonObject.optString("code");
                if (!"100".equals(code)) {
                    if (code.equals("106") || code.equals("1055")) {
                        status.setCodeAndMessage(SyncStatus.TOKEN_FAIL_CHECK_AGAIN, "token 失效");
                        emitter.onNext(status);
                        // Only the code changes, so the token message stays attached, while the
                        // observer shows the RELOGIN step description.
                        status.setCode(SyncStatus.RELOGIN);

                        emitter.onNext(status);
                        LoginInfo loginInfo = LoginSet.userLogin.getLoginInfo();
                        /// 调用登录方法
                        boolean getPublicKeyResult = LoginSet.userLogin.getPublicKeyNotOpenThread(loginInfo.getUser(), loginInfo.getPwd(),
                                loginListener);
                        if (getPublicKeyResult) {
                            status.setCode(SyncStatus.CHECK_UPLOAD_PERMISSION);

                            emitter.onNext(status);
                            request = request.newBuilder().post(new FormBody.Builder()
                                    .add("token", LoginSet.userLogin.getLoginInfo().getToken())
                                    .add("user_id", LoginSet.userLogin.getLoginInfo().getUserID())
                                    .add("mission_id", missionBean.getMissionID()).build()).build();
                            response = okHttpClient.newCall(request).execute();
                            if (response != null && response.code() == 200) {
                                String jsonString = response.body().string();
                                jsonObject = new SafeJsonObject(jsonString);
                                if (jsonObject.isEmpty()) {
                                    status.setCodeAndMessage(-SyncStatus.CHECK_UPLOAD_PERMISSION, "检查上传权限失败: json解析出错" + jsonString);
                                    emitter.onNext(status);
                                    return false;
                                }
                                if (!"100".equals(jsonObject.optString("code"))) {
                                    status.setCodeAndMessage(-SyncStatus.CHECK_UPLOAD_PERMISSION, "检查上传权限失败: message:" + jsonObject.optString("message"));
                                    emitter.onNext(status);
                                    return false;
                                }
                                //到这里才正常，跳出失败判断，继续走逻辑
                            } else {
                                status.setCodeAndMessage(-SyncStatus.CHECK_UPLOAD_PERMISSION, "检查上传权限失败: code:" + response.code());
                                emitter.onNext(status);
                                return false;
                            }
                        } else {
                            // A failed re-login is reported under -RELOGIN (-3), not the
                            // permission code, with the text set by loginListener.
                            status.setCodeAndMessage(-SyncStatus.RELOGIN, loginError);
                            emitter.onNext(status);
                            return false;
                        }
                    } else {
                        status.setCodeAndMessage(-SyncStatus.CHECK_UPLOAD_PERMISSION, "检查上传权限失败: message:" + jsonObject.optString("message"));
                        emitter.onNext(status);
                        return false;
                    }
                }
                // A missing data object or field defaults to 1, which means allowed. Only an
                // explicit 0 refuses the upload.
                if (jsonObject.optObject("data").optInt("enableUpload", 1) == 0) {
                    status.setCodeAndMessage(-SyncStatus.CHECK_UPLOAD_PERMISSION, "当前用户不允许上传数据");
                    emitter.onNext(status);
                    return false;
                }
                return true;
            }
            // Reached for any non-200 first response, and reports the HTTP code.
            status.setCodeAndMessage(-SyncStatus.CHECK_UPLOAD_PERMISSION, "检查上传权限失败: code：" + response.code());
            emitter.onNext(status);
        } catch (Exception e) {
            e.printStackTrace();
            status.setCodeAndMessage(-SyncStatus.CHECK_UPLOAD_PERMISSION, "检查上传权限失败 ：" + e.toString());
            emitter.onNext(status);
            return false;
        } finally {
            if (response != null) response.code();
        }
        return false;
    }

    /**
     * Without a login, it opens the login screen and closes the dialog before any work starts.
     * Otherwise each step in the chain either succeeds or emits a negative status and returns
     * false. subscribe then returns without onComplete, so the dialog stays in its error state and
     * nothing later runs.
     */
    private void startSync(final Context context) {
        if (!LoginLauncher.isLoggedIn()) {
            LoginLauncher.openLogin(context);
            clearKeepScreen();
            dismiss();
            return;
        }

        Observable<SyncStatus> observable = Observable.create(new ObservableOnSubscribe<SyncStatus>() {
            @Override
            public void subscribe(ObservableEmitter<SyncStatus> emitter) throws Exception {
                //同步完成后置为新的zdb路径
                syncedZdbPath = null;
                // Reset first, so a sync that fails partway never restores the map view saved by
                // an earlier run.
                refindMapAfterDownloadData = false;
                //当前zdb路径
                filePath = DataManager.getInstance().getDbPath();
                String projectCheckCode = ChecksumUtil.getChecksum(filePath);
                fileHash = projectCheckCode;

                SyncStatus status = SyncStatus.ofCode(SyncStatus.BEFORE_UPLOAD_BUSINESS);
                emitter.onNext(status);
                // The pre-upload check runs only if a handler is registered under this name. If
                // none is registered, the sync moves straight on to the permission check.
                ActionHandler actionHandler = HandlerRegistry.getInstance().getHandler("数据上传");
                if (actionHandler != null) {
                    if (!actionHandler.canExecute(context, "数据上传", null)) {
                        // Emits -BEFORE_UPLOAD_BUSINESS (-1), which logs the message and shows the
                        // error panel.
                        status.setCodeAndMessage(-SyncStatus.BEFORE_UPLOAD_BUSINESS, "执行上传之前的业务出错。");
                        emitter.onNext(status);
                        return;
                    }
                }
                if (!checkUploadPermission(emitter)) {
                    return;
                }
                if (uploadEnabled) {
                    if (!uploadAdjunct(emitter)) return;
                }
                if (!checkDownloadPermission(emitter)) return;
                // backupProject has no return value. A failed backup ends the emitter with an
                // error, which stops the sync here; its other failures are reported with code 101.
                backupProject(emitter);
                if (emitter.isDisposed()) return;
                if (!downloadData(emitter)) return;
                if (!applyUpdate(emitter)) return;
                // The restore flag is raised before SYNC_COMPLETE is emitted, and syncedZdbPath is
                // set before onComplete. Both reflect a finished sync by the time the observer
                // reacts.
                refindMapAfterDownloadData = true;
                status.setCode(SyncStatus.SYNC_COMPLETE);
                emitter.onNext(status);
                syncedZdbPath = zdbPath;
                emitter.onComplete();
            }
        });

                // subscribeOn(io) keeps the blocking network, login and file work off the main
                // thread. observeOn(MainThreadExecutor) delivers every status to the main thread
                // so the views can be touched safely.
                observable.subscribeOn(Schedulers.io()).observeOn(MainThreadExecutor.getInstance()).subscribe(new Observer<DataSyncDialog.SyncStatus>() {
                    // Holds the last line written, so appendLog can drop an exact repeat of the
                    // line just before it.
                    private String lastMessage = "";

                    @Override
                    public void onSubscribe(Disposable d) {
                    }

                    @Override
                    public void onNext(DataSyncDialog.SyncStatus status) {                        //收到任务状态事件。用于对界面进行反馈
                        // Statuses above 100 or below 0 carry their own text, so the trimmed
                        // message is logged. Step codes from 1 to 10 show their step description
                        // in the label and the log instead. For example, 102 with a build message
                        // is only logged, while -5 is logged and also opens the error panel.
                        if (isFailed((status))) {
                            appendLog(status.message.trim());
                        } else {
                            Log.i("action", status.getDescription());
                            actionText.setText(status.getDescription());
                            appendLog(status.getDescription());
                        }
                        if (status.code < 0) {
                            showSyncError();
                        }
                    }

                    private void appendLog(String text) {
                        // Only the line immediately before is compared, so the same text can
                        // appear again after a different line.
                        if (text.equals(lastMessage)) return;
                        logConsole.append(text + "\n");
                        // The scroll is posted so it runs after the appended text has been laid
                        // out. Otherwise it would stop short of the new last line.
                        logConsole.post(new Runnable() {
                            @Override
                            public void run() {
                                logScroll.fullScroll(ScrollView.FOCUS_DOWN);
                            }
                        });
                        lastMessage = text;
                    }

                    @Override
                    public void onError(Throwable e) {
                        // Reached by backupProject's onError and by anything thrown inside
                        // subscribe. When the exception has no message, its toString is logged
                        // instead.
                        appendLog(e.getMessage() != null ? e.getMessage() : e.toString());
                        showSyncError();
                        Log.e("TAG", Log.getStackTraceString(e));
                    }

                    @Override
                    public void onComplete() {
                        // commit writes the sync time synchronously under the "sync_time" key in
                        // the "sync_sign" preferences before the success panel is shown.
                        SharedPreferences sharedPreferences = getContext().getSharedPreferences("sync_sign", Context.MODE_PRIVATE);
                        SharedPreferences.Editor editor = sharedPreferences.edit();
                        editor.putLong("sync_time", System.currentTimeMillis());
                        editor.commit();
                        actionText.setText("数据同步");
                        progressBar.setVisibility(View.GONE);
                        closeButton.setVisibility(View.VISIBLE);
                        logScroll.setVisibility(View.GONE);
                        progressLayout.setVisibility(View.GONE);
                        syncStateLayout.setVisibility(View.VISIBLE);
                        syncStateIcon.setImageResource(R.drawable.img_wancheng);
                        syncStateText.setText("数据同步完成");
                        clearKeepScreen();
                        // Replaces the bindViews listener, so after success the close button opens
                        // the new project at zdbPath instead of the folder saved at sync start.
                        closeButton.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                ProjectSwitcher.openMapPath(MapzoneApplication.getInstance().getCurrentActivity(),
                                        zdbPath);
                                DataSyncDialog.this.dismiss();

                            }
                        });
                    }
                });

    }

    /**
     * The config file is looked for in the parent of the export folder. For example, export dir
     * "/a/b/export" looks for "/a/b/" plus the config file name. If that file is absent,
     * missionBean stays null.
     */
    private View createContentView(Context context) {
        View contentView = View.inflate(context, R.layout.dialog_data_sync_layout, null);
        bindViews(contentView);
        File programmeJson = new File(new File(MapSettings.getInstanceNoContext().getExportDir()).getParent() + "/" + DataConstants.PROJECT_CONFIG_FILE_NAME);
        if (programmeJson.exists()) missionBean = FileUtils.parseProgrammeFile(programmeJson);
        return contentView;
    }

    /**
     * Returns false only when an exception is thrown, after emitting -UPDATE_BACKUP_ITEM (-8). The
     * saved old-project path is cleared before it is used, so a later sync never sees a stale
     * value even if this step fails.
     */
    private boolean applyUpdate(final ObservableEmitter<SyncStatus> emitter) {
        boolean updateSuccess = true;
        emitter.onNext(SyncStatus.ofCode(SyncStatus.UPDATE_BACKUP_ITEM));
        try {
            String path = MapSettings.getInstanceNoContext().getStringOrDefault(DataConstants.OLD_PROJECT_PATH_KEY, "");
            //清除之前数据的缓存
            MapSettings.getInstanceNoContext().saveString(DataConstants.OLD_PROJECT_PATH_KEY, "");
            // Runs only when backupProject stored a path. An empty value skips the copy and the
            // delete and just refreshes the property screen.
            if (!TextUtils.isEmpty(path)) {
                File sourceDbFile = new File(path);
                // The config is taken from the parent of the stored path. For example, path
                // "/root/projects/p1" copies "/root/projects/layer.config" into zdbPath.
                File sourceCfgFile = new File(sourceDbFile.getParent() + "/layer.config");
                File destinationCfgPath = new File(zdbPath + "/layer.config");
                FileUtils.copyFile(sourceCfgFile.getAbsolutePath(), destinationCfgPath.getAbsolutePath());
                String currentWorkspace = new File(MapSettings.getInstanceNoContext().getExportDir()).getName();
                String sourceDbParentFileName = new File(path).getName();
                // Only the last path segments are compared, not full paths.
                if (sourceDbParentFileName.equals(currentWorkspace)) {
                    ProjectSwitcher.collectProjectErrors(context, MapzoneApplication.getInstance().getMapControl());
                }
                //永久删除旧工程目录
                FileUtils.deleteFolder(new File(path).getParentFile().getAbsolutePath());
                Activity currentActivity = MapzoneApplication.getInstance().getCurrentActivity();
                // Refreshes the property screen if it is in front, so it shows the updated
                // project.
                if (currentActivity instanceof ProjectPropertyActivity) {
                    ProjectPropertyActivity activity = (ProjectPropertyActivity) currentActivity;
                    activity.initView();
                }
            } else {
                Activity currentActivity = MapzoneApplication.getInstance().getCurrentActivity();
                if (currentActivity instanceof ProjectPropertyActivity) {
                    ((ProjectPropertyActivity) currentActivity).initView();
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
            emitter.onNext(new SyncStatus(-SyncStatus.UPDATE_BACKUP_ITEM, "更新数据出错：" + e.getMessage()));
            updateSuccess = false;
        }
        return updateSuccess;
    }

    /**
     * Binds every view and sets the first listeners. The close button starts hidden and, until
     * onComplete replaces its listener, reopens the original project's folder before dismissing.
     */
    protected void bindViews(View view) {
        actionText = view.findViewById(R.id.tv_run_action_data_sync_layout);
        closeButton = view.findViewById(R.id.btn_close_data_sync_dialog);
        scopeView = view.findViewById(R.id.tv_data_scope);
        progressPercent = view.findViewById(R.id.sync_progress_bar_bit_tv);
        progressLayout = view.findViewById(R.id.ll_sync_progress);
        syncStateLayout = view.findViewById(R.id.ll_sync_state);
        syncStateIcon = view.findViewById(R.id.iv_sync_state);
        syncStateText = view.findViewById(R.id.tv_sync_state);
        progressToggle = view.findViewById(R.id.linear_progress);
        arrowIcon = view.findViewById(R.id.iv_jiantou);
        errorLogButton = view.findViewById(R.id.btn_send_error_log);
        logConsole = view.findViewById(R.id.tv_log_console_action_data_sync_layout);
        logScroll = view.findViewById(R.id.sv_log_console_action_data_sync_layout);
        progressBar = view.findViewById(R.id.pb_state_data_sync_dialog);
        closeButton.setVisibility(View.GONE);
        scopeView.setText(scopeText);
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                exportProjectFile();
                DataSyncDialog.this.dismiss();
            }
        });
        progressToggle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Each tap flips the log visibility and the arrow icon together, so the two always
                // match.
                logExpanded = !logExpanded;
                if (logExpanded) {
                    logScroll.setVisibility(View.VISIBLE);
                    arrowIcon.setImageResource(com.tornelor.R.drawable.ic_showlog_shousuo);
                } else {
                    logScroll.setVisibility(View.GONE);
                    arrowIcon.setImageResource(com.tornelor.R.drawable.ic_showlog_xianshi);
                }
            }
        });
        errorLogButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Shares the full text of the log console as it stands at the moment of the tap.
                com.tornelor.utils.FileUtils.shareErrorMessage(context, logConsole.getText().toString());
            }
        });
    }

    /**
     * Codes 101 and 102 also count here. They mark messages whose text should be logged as it is,
     * and only codes below 0 open the error panel.
     */
    private boolean isFailed(SyncStatus status) {
        return status.code > 100 || status.code < 0;
    }

    /**
     * Stores the export folder as the old project path first, so applyUpdate can later copy its
     * config and remove it. It then runs the manual backup, calls collectProjectErrors and records
     * the map scale and center into the static fields that refindMap reads.
     */
    private void backupProject(final ObservableEmitter<SyncStatus> emitter) {
        emitter.onNext(SyncStatus.ofCode(SyncStatus.BACKUP_MAP));
        SyncStatus status = new SyncStatus(0);
        try {
            // Saved before the backup runs, so the path is kept even if a later step in this
            // method fails.
            MapSettings.getInstanceNoContext().saveString(DataConstants.OLD_PROJECT_PATH_KEY, MapSettings.getInstanceNoContext().getExportDir());
            status.setCodeAndMessage(SyncStatus.WAIT_SERVER_EXCUTE, "备份当前工程");
            emitter.onNext(status);
            BackupManager backupManager = new BackupManager("", "", context);
            ArrayList<CheckError> errMessageAfterBackup = new ArrayList<>();
            try {
                // A backup IOException ends the sync, so nothing is replaced without the backup.
                backupManager.manualBackup("BACKUP_TO_UPDATABEFORE", errMessageAfterBackup);
            } catch (IOException e) {
                e.printStackTrace();
                emitter.onError(e);
                return;
            }

            status.setCodeAndMessage(SyncStatus.WAIT_SERVER_EXCUTE, "关闭当前工程");
            emitter.onNext(status);
            ProjectSwitcher.collectProjectErrors(context, MapzoneApplication.getInstance().getMapControl());
            status.setCodeAndMessage(SyncStatus.WAIT_SERVER_EXCUTE, "备份地图参数");
            emitter.onNext(status);
            GeoMapView geoMapView = MapzoneApplication.getInstance().getMapControl().getGeoMap();
            // These values are read after collectProjectErrors. refindMap applies them once the
            // new project is open.
            mapScale = geoMapView.getMapScale();
            mapCenter = geoMapView.getCenterGeometry();


        } catch (Exception e) {
            e.printStackTrace();
            status.setCodeAndMessage(SyncStatus.WAIT_SERVER_EXCUTE, "关闭当前工程出错：" + e.getMessage());
            emitter.onNext(status);
        }
    }

    /**
     * Written by loginListener while a re-login call runs. The permission checks then read it as
     * their failure text.
     */
    private String loginError;
    /**
     * Both error codes set the failure text. A wrong user or password also clears the stored
     * encrypted login JSON and the in-memory login info, so those credentials are not tried again.
     */
    private LoginResultListener loginListener = new LoginResultListener() {
        @Override
        public void onLoginResult(int code, String description) {
            if (code == LoginCAS.LOGIN_ERROR) {
                loginError = "token失效，自动登录失败：" + description;
            }
            if (code == LoginCAS.LOGIN_ERROR_USER_PASSWORD) {

                MapSettings.getInstanceNoContext().saveString(LoginSet.userLogin.LOGININFO_ENCRYPT_JSON, "");
                LoginSet.userLogin.setLoginInfo(null);
                loginError = "token失效，自动登录失败：" + description;
            }
        }
    };

    /**
     * Assumes the dialog's context is an Activity, as keepScreenOn does.
     */
    private void clearKeepScreen() {
        Activity activity = (Activity) context;
        activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    /**
     * Relies on the constructor having already bound scopeView. The field copy also keeps the text
     * for any later rebind.
     */
    public void setScopeText(String scopeText) {
        this.scopeText = scopeText;
        scopeView.setText(scopeText);

    }

    /**
     * Reads the missionBean fields into an AttachmentPackage and builds the project either from
     * the mission or from the scheme and scope. The listener fills zdbPath and the progress bar,
     * and the returned flag is the last value the listener stored before the create call returned,
     * starting from true.
     */
    private boolean downloadData(final ObservableEmitter<SyncStatus> emitter) {
        zdbPath = "";
        final boolean[] downloadFinish = new boolean[1];
        downloadFinish[0] = true;
        emitter.onNext(SyncStatus.ofCode(SyncStatus.DOWNLOAD_DATA));
        final SyncStatus status = new SyncStatus(0);
        AttachmentPackage attachmentPackage = new AttachmentPackage(
                this.missionBean.getCreateTime()
                , this.missionBean.getCreateUserID()
                , this.missionBean.isEnableDownload()
                , this.missionBean.isEnableUpload()
                , this.missionBean.getMissionID()
                , this.missionBean.getMissionName()
                , this.missionBean.getProjectCount()
                , this.missionBean.getSchemeID());
        ProjectDataSync projectDataSync = new ProjectDataSync(MapSettings.getInstanceNoContext().getBaseDir());
        projectDataSync.setListener(new UploadListener() {
            @Override
            public void onProgress(final int receive_message_log, String message, Object o) {
                logMessage("receive_message" + receive_message_log + " ; " + message + " ; " + o);
                ((Activity) context).runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        progressBar.setProgress(receive_message_log);
                        progressPercent.setText(receive_message_log + "%");
                    }
                });
                emitter.onNext(status.setCodeAndMessage(SyncStatus.BUILD_PROJECT_PROGRESS, message));
                //记录项目路径
                if (message.contains("工程路径")) {
                    DataSyncDialog.this.zdbPath = message.split("%%")[1];
                    logMessage("zdbPath = " + zdbPath);
                }
            }

            @Override
            public void onInfo(String message, Object o) {
                downloadFinish[0] = true;
                logMessage("onSuccess" + message + " ; " + o);
                emitter.onNext(status.setCodeAndMessage(SyncStatus.BUILD_PROJECT_PROGRESS, message));
            }

            @Override
            public void onError(String message, Object o) {
                // Setting false stops startSync after this step, and the negative code opens the
                // error panel.
                downloadFinish[0] = false;
                emitter.onNext(status.setCodeAndMessage(-SyncStatus.DOWNLOAD_DATA, message));
                logMessage("onFail" + message + " ; " + o);
            }
        });
        String baseUrl = ServiceConfig.getServiceIp() + "/" + ServiceConfig.defaultServiceName;
        // The download type stored in the mission file picks the builder. This exact value builds
        // from the mission package, and any other value builds from the scheme and its scope.
        if ("选择任务下载".equals(missionBean.getDownLoadType())) {
            projectDataSync.createProjectByMission(attachmentPackage.getUploadUrl(), baseUrl, attachmentPackage);
        } else {
            projectDataSync.createProjectByScheme(missionBean.getProjcetName(), baseUrl, missionBean.getScopeMessage(), missionBean.getSchemeID(), missionBean.getSchemeName(), missionBean.getScopeJson());
        }
        return downloadFinish[0];
    }

    private void keepScreenOn() {
        Activity activity = (Activity) context;
        activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    private void logMessage(String message) {
    }

    /**
     * A mutable status passed from the sync thread to the observer. Step codes 1 to 10 name a
     * stage through getDescription, 101 and 102 carry free text, and the negative of a step code
     * marks that step as failed. The setters return this so a status can be updated and emitted in
     * one call.
     */
    public static class SyncStatus {
        public static final int UPLOAD_DATA = 4;
        public static final int DOWNLOAD_DATA = 6;
        public static final int BACKUP_MAP = 7;
        public static final int REGION_CONFIG = 10;
        public static final int UPDATE_BACKUP_ITEM = 8;
        public static final int SYNC_COMPLETE = 9;
        public static final int BEFORE_UPLOAD_BUSINESS = 1;
        public static final int TOKEN_FAIL_CHECK_AGAIN = 101;
        /**
         * Has the same value as TOKEN_FAIL_CHECK_AGAIN, so the observer handles both the same way:
         * it logs their message text.
         */
        public static final int WAIT_SERVER_EXCUTE = 101;
        public static final int BUILD_PROJECT_PROGRESS = 102;
        /**
         * 检查上传权限
         */
        private static final int CHECK_UPLOAD_PERMISSION = 2;
        public static final int RELOGIN = 3;

        public static final int CHECK_UPDATE_PERMISSION = 5;


        int code;
        String message;

        public SyncStatus(int code) {
            this(code, "");
        }


        public static SyncStatus ofCode(int code) {
            return new SyncStatus(code);
        }

        public SyncStatus setCode(int code) {
            this.code = code;
            return this;
        }

        public SyncStatus(int code, String message) {
            this.code = code;
            this.message = message;
        }

        public SyncStatus setCodeAndMessage(int code, String message) {
            this.code = code;
            this.message = message;
            return this;
        }

        /**
         * Maps a step code to its label. Any other code, including 101, 102 and negatives, falls
         * back to its number, so 101 gives "101". The observer avoids that fallback by logging the
         * message for those codes.
         */
        public String getDescription() {
            switch (code) {
                case SYNC_COMPLETE:
                    return "数据同步完成";
                case UPLOAD_DATA:
                    return "上传数据到服务器";
                case BACKUP_MAP:
                    return "备份地图文档";
                case UPDATE_BACKUP_ITEM:

                    return "更新数据";

                case DOWNLOAD_DATA:
                    return "从服务器下载数据";

                case REGION_CONFIG:
                    return "还原地图文档";
                case BEFORE_UPLOAD_BUSINESS:
                    return "执行上传之前的业务";

                case CHECK_UPLOAD_PERMISSION:
                    return "检查上传权限";
                case RELOGIN:
                    return "自动登录";

                case CHECK_UPDATE_PERMISSION:
                    return "检查下载权限";
                default:
                    return Integer.toString(code);
            }

        }
    }



}
