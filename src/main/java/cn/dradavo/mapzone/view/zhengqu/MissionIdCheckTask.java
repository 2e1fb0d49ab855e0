/*
 * Checks whether the data for one scope in the fragment's current scheme already exists as a local
 * project, and turns the answer into a dialog. doingOperate asks the server for the scope's
 * mission ID, re-logs in and retries once on codes 106 or 1055, then scans the projects under the
 * map data folder for a matching mission ID; it returns null when none matches and a message
 * string otherwise. resultOperate branches on that result. The fragment carries shared state:
 * doingOperate writes pendingScopeName and pendingScopeCode, and resultOperate reads them.
 */
package cn.dradavo.mapzone.view.zhengqu;

import android.content.Context;
import android.text.TextUtils;

import app.upload.model.AttachmentItem;

import cn.dradavo.mapzone.bean.MapProjectBean;
import cn.dradavo.mapzone.bean.ProgrammeFileBean;
import cn.dradavo.mapzone.constants.MapSourceConfig;
import cn.dradavo.mapzone.helper2.FileUtils;
import cn.dradavo.mapzone.helper2.ServiceConfig;
import cn.dradavo.mapzone.view.SyncUploadDialog;
import cn.dradavo.mapzoneloginmodule.LoginInfo;
import cn.dradavo.mapzoneloginmodule.LoginSet;

import com.draderio.screen.view.tree.TreeNode;
import com.calvira.dradavo.task.OperationCallback;
import com.calvira.dradavo.util.MapSettings;
import com.calvira.dradavo.view.DialogUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 后台线程: 判断任务是否已经存在本地.
 * <p>
 * 如果任务已经存在本地, 返回提示信息; 若是本地不存在则返回null, 并提示确认下载
 */
class MissionIdCheckTask implements OperationCallback {
    /**
     * The fragment supplies the request helper, scheme data and login listener, and receives the
     * matched project's name and path.
     */
    final PlanZQListFragment fragment;
    final String scopeCode;
    final AttachmentItem scopeItem;
    final TreeNode screenItem;

    MissionIdCheckTask(PlanZQListFragment fragment, String scopeCode, AttachmentItem scopeItem, TreeNode screenItem) {
        this.fragment = fragment;
        this.scopeCode = scopeCode;
        this.scopeItem = scopeItem;
        this.screenItem = screenItem;
    }

    @Override
    public Object doingOperate() {
        // Resets the fragment's loginResult to 1 on every run, before any re-login.
        fragment.loginResult = 1;
        String str = "";
        try {
            Response response = this.fragment.requestScopeByCode(this.scopeCode, this.fragment.scopeData.getSchemeId());
            str = response.body().string();
            JSONObject obj = new JSONObject(str);
            String code = obj.getString("code");
            // Any code other than 100 is a failure; only 106 and 1055 get a re-login and one
            // retry, and other codes return the raw body as the message.
            if (!"100".equals(code)) {
                if (code.equals("106") || code.equals("1055")) {
                    LoginInfo info = LoginSet.userLogin.getLoginInfo();
                    if (!LoginSet.userLogin.getPublicKeyNotOpenThread(info.getUser(), info.getPwd(), this.fragment.loginListener)) {
                        // If re-login fails, whatever message the fragment holds in
                        // loginErrorMessage becomes the result.
                        return this.fragment.loginErrorMessage;
                    }
                    Response retryResponse = this.fragment.requestScopeByCode(this.scopeCode, this.fragment.scopeData.getSchemeId());
                    if (retryResponse.code() != 200) {
                        return "判断任务是否存在失败 code=" + retryResponse.code();
                    }
                    str = retryResponse.body().string();
                    obj = new JSONObject(str);
                    code = obj.getString("code");
                    if (!"100".equals(code)) {
                        return str;
                    }
                } else {
                    return str;
                }
            }
            // A missing data or missionID key throws JSONException and ends in the parse-failure
            // message; an empty ID skips the scan and returns null, which means a new download.
            String mid = obj.getJSONObject("data").getString("missionID");
            if (!TextUtils.isEmpty(mid)) {
                List<String> folders = new ArrayList<>();
                folders.add(MapSettings.getInstanceNoContext().getDataFolderPath());
                List<MapProjectBean> projects = FileUtils.loadProjects(folders);
                for (MapProjectBean project : projects) {
                    ProgrammeFileBean programmeFile = project.getProgrammeFileBean();
                    // The first project whose programme file has the same mission ID wins;
                    // projects without a programme file are skipped.
                    if (programmeFile != null && mid.equals(programmeFile.getMissionID())) {
                        this.fragment.pendingScopeName = project.getProjectName();
                        // pendingScopeCode receives the project's zdb path, not a scope code, and
                        // the sync dialog uses it.
                        this.fragment.pendingScopeCode = project.getProjectZdbPath();
                        return "这个范围的数据已经本地存在\n" + "工程名：" + this.fragment.pendingScopeName + " \n" + "如果需要更新请使用工程属性中的数据更新功能";
                    }
                }
            }
            return null;
        } catch (IOException e) {
            String errorInfo = "判断任务是否存在失败" + e.toString();
            // The message ends with the getMissionIdBySchemeAndScopes.do address built from
            // ServiceConfig.
            return errorInfo + (" 地址：" + ServiceConfig.getBaseUrl() + "/" + ServiceConfig.defaultServiceName + "/v1/getMissionIdBySchemeAndScopes.do");
        } catch (JSONException e) {
            return "解析getMissionIdBySchemeAndScopes接口返回参数失败：" + e.toString() + "  返回值" + str;
        }
    }

    @Override
    public boolean resultOperate(Context context, Object checkResult) {
        if (!(checkResult == null)) {
            String resultMsg = (String) checkResult;
            // The existing-project case is found by the fixed closing sentence of the message
            // built in doingOperate, so both texts must change together.
            if (resultMsg.contains("如果需要更新请使用工程属性中的数据更新功能")) {
                SyncUploadDialog bpsAndPreview = new SyncUploadDialog();
                // Takes the part after the first "-" of the project name. A name without "-"
                // is used whole.
                String[] nameParts = this.fragment.pendingScopeName.split("-");
                // Example: a project name "A-B-C" gives "B", and "ABC" stays "ABC".
                bpsAndPreview.setScopeInfo(nameParts.length > 1 ? nameParts[1] : this.fragment.pendingScopeName, this.fragment.pendingScopeCode);
                bpsAndPreview.setActivity(this.fragment.activity);
                bpsAndPreview.showSyncDialog();
                // The dialog is switched to its showOpenDataBtn state after it is shown.
                bpsAndPreview.updateState("showOpenDataBtn");
            } else {
                DialogUtils.getInstance();
                // Other messages, including raw server bodies and login errors, go to an optional
                // dialog with LoginExpiredClickListener.
                DialogUtils.showMessageDialogOptional(fragment.getActivity(), MapSourceConfig.appName, resultMsg, true, new LoginExpiredClickListener(this));
            }
            return false;
        }
        // Null means no local copy; the confirmation reads fragment.scopeNames.get(0), so that
        // list must not be empty here.
        String message = "选择的方案是：" + this.fragment.scopeData.getSchemeName() + "\n" + "选择的范围是: " + fragment.scopeNames.get(0) + "(" + scopeItem.getName() + ")\n是否开始下载?";
        DialogUtils.getInstance();
        DialogUtils.showMessageDialogOptional(fragment.getActivity(), MapSourceConfig.appName, message, false, new SaveScopeClickListener(this));
        return false;
    }

    @Override
    public void resultCancel(Context context) {

    }
}
