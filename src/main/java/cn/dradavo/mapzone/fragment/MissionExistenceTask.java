/*
 * Checks with the server for the mission of the selected scope and looks for a local project that
 * already holds that mission's data. doingOperate requests the mission id for the scope JSON built
 * by ScopeDownloadClickListener. On codes 106 or 1055 it retries once after a silent re-login,
 * then scans the projects under the data folder for a matching mission id. It returns null when no
 * project matches, an error text, or a fixed text naming the found project. resultOperate then
 * offers the download, opens the sync dialog for the existing project, or shows the error.
 */
package cn.dradavo.mapzone.fragment;

import android.content.Context;
import android.text.TextUtils;

import app.upload.model.AttachmentItem;
import cn.dradavo.mapzone.bean.MapProjectBean;
import cn.dradavo.mapzone.config.APPConfiguration;
import cn.dradavo.mapzone.constants.MapSourceConfig;
import cn.dradavo.mapzone.helper.LoginLauncher;
import cn.dradavo.mapzone.helper2.FileUtils;
import cn.dradavo.mapzone.helper2.ServiceConfig;
import cn.dradavo.mapzone.view.SyncUploadDialog;
import cn.dradavo.mapzoneloginmodule.LoginCAS;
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
 * 判断此范围的是否存在本地数据
 */
class MissionExistenceTask implements OperationCallback {
    final ScopeDownloadClickListener listener;
    final String scopeJson;
    final AttachmentItem item;
    final TreeNode node;

    MissionExistenceTask(ScopeDownloadClickListener listener, String scopeJson, AttachmentItem item, TreeNode node) {
        this.listener = listener;
        this.scopeJson = scopeJson;
        this.item = item;
        this.node = node;
    }

    @Override
    public Object doingOperate() {
        // Reset so that only this request's re-login outcome decides whether the activity is
        // closed.
        listener.fragment.loginResult = 1;

        String strTmp = "";
        try {
            /**
             * 如果改范围没有下载过进入下载页面
             */
            Response response = listener.fragment.activity.requestSchemeDetailForProject(scopeJson, listener.fragment.schemeCode);
            strTmp = response.body().string();
            // A body that is not JSON ends in the JSONException branch, which returns the raw
            // text.
            JSONObject jsonObject = new JSONObject(strTmp);
            String code = jsonObject.getString("code");
            if (!"100".equals(code)) {
                if (code.equals("106") || code.equals("1055")) {// token失效 重新访问登录接口获取token
                    LoginInfo info = LoginSet.userLogin.getLoginInfo();
                    // The login runs synchronously and reports through the fragment's
                    // loginListener, which sets loginResult and loginError.
                    boolean loginFlag = LoginSet.userLogin.getPublicKeyNotOpenThread(info.getUser(), info.getPwd(), listener.fragment.loginListener);
                    if (!loginFlag) {// 自动登录失败，直接返回错误提示
                        return listener.fragment.loginError;
                    } else {
                        response = listener.fragment.activity.requestSchemeDetailForProject(scopeJson, listener.fragment.schemeCode);
                        if (response.code() != 200) {
                            return "判断任务是否存在失败 code=" + response.code();
                        }
                        strTmp = response.body().string();
                        jsonObject = new JSONObject(strTmp);
                        code = jsonObject.getString("code");
                        if (!"100".equals(code)) {
                            return strTmp;
                        }
                    }
                } else {
                    return strTmp;
                }
            }
            /**
             * 获取制定范围的任务号码missionId 然后遍历所有工程将missionId相同的工程数据获取到
             */
            String missionId = jsonObject.getJSONObject("data")
                    .getString("missionID");
            // An empty missionID skips the local check, so null is returned and the download
            // prompt follows.
            if (!TextUtils.isEmpty(missionId)) {

                List<String> existSearchPathParameters = new ArrayList<String>();
                // 文件夹检测
                String projectFolders = MapSettings
                        .getInstanceNoContext().getDataFolderPath();
                existSearchPathParameters.add(projectFolders);
                // 遍历所有工程将missionId相同的工程数据获取到
                List<MapProjectBean> mapProjectBeans = FileUtils
                        .loadProjects(existSearchPathParameters);
                // The first project whose programme file has the same mission id wins; its name
                // and path are stored on the listener for the sync dialog.
                for (MapProjectBean mapProjectBean : mapProjectBeans) {
                    if (mapProjectBean.getProgrammeFileBean() != null) {
                        if (missionId.equals(mapProjectBean
                                .getProgrammeFileBean().getMissionID())) {

                            listener.projectName = mapProjectBean.getProjectName();
                            listener.projectPath = mapProjectBean.getProjectZdbPath();
                            // resultOperate recognises this result by its last sentence, so that
                            // sentence must stay the same in both places.
                            final String result = "这个范围的数据已经在本地存在\n"
                                    + "工程名：" + listener.projectName
                                    + " \n" + "如果需要更新请使用工程属性中的数据更新功能";
                            return result;
                        }
                    }
                }
            }
        } catch (IOException e) {
            return "判断任务是否存在失败" + e.toString() + " 地址："
                    + ServiceConfig.getServiceIp() + "/" + ServiceConfig.defaultServiceName
                    + "/v1/getMissionIdBySchemeAndScopes.do";
        } catch (JSONException e) {
            return "解析getMissionIdBySchemeAndScopes接口返回参数失败：" + e.toString() + "  返回值"
                    + strTmp;
        }
        return null;
    }

    @Override
    public boolean resultOperate(Context context, Object result) {
        if (result != null) {
            String resultStr = (String) result;
            // 这个判断是为了直接打开工程的
            if (resultStr.contains("如果需要更新请使用工程属性中的数据更新功能")) {

                SyncUploadDialog syncUploadDialog = new SyncUploadDialog();
                // The second hyphen-separated part of the project name is passed as the scope
                // name; for example, "S-R-X" gives "R".
                syncUploadDialog.setScopeInfo(listener.projectName.split("-")[1], listener.projectPath);
                syncUploadDialog.setActivity(listener.fragment.activity);
                syncUploadDialog.showSyncDialog();
                syncUploadDialog.updateState("showOpenDataBtn");
            } else {
                DialogUtils.getInstance();
                DialogUtils.showMessageDialogOptional(listener.fragment.getActivity(),
                        MapSourceConfig.appName,
                        resultStr, true, new DismissDialogListener(this));

                // After a wrong-password login the activity is finished right after the dialog is
                // shown, opening login first when login verification is on.
                if (listener.fragment.loginResult == LoginCAS.LOGIN_ERROR_USER_PASSWORD) {
                    if (APPConfiguration.MainPager.isLoginVerification) {
                        LoginLauncher.getInstance();
                        LoginLauncher.openLoginActivity(listener.fragment.getActivity(), false);
                    }
                    listener.fragment.getActivity().finish();
                }
            }
        } else {
            /**
             * 任务不存在，询问是否开始下载
             */
            String message = "选择的方案是：" + listener.fragment.schemeName + "\n选择的范围是: "
                    + listener.fragment.schemeNames.get(0) + "(" + item.getName()
                    + ")\n是否开始下载?";
            // No matching local data: the prompt names the scheme and the scope, and
            // DownloadConfirmListener finishes the activity with the scope if the user agrees.
            DialogUtils.getInstance();
            DialogUtils.showMessageDialogOptional(listener.fragment.getActivity(),
                    MapSourceConfig.appName, message, false,
                    new DownloadConfirmListener(this));
        }
        return false;
    }

    @Override
    public void resultCancel(Context context) {
    }


}
