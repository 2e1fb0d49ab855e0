/*
 * Fetches a scheme's name and its labelled scope lists from the server and hands them to a caller
 * through a SafeCallback. loadSchemeDetail wraps the work in an OperationTask titled 请稍等. Its
 * doingOperate requests the scheme info through requestSchemeInfo, re-logs in and retries once on
 * codes 106 or 1055, and parses the data into a SchemeInfo held in a field of the callback object.
 * Its resultOperate then shows the error string in a dialog or dispatches that SchemeInfo. Every
 * load on one loader shares loginListener, loginErrorMessage and loginResultCode.
 */
package cn.dradavo.mapzone.view.zhengqu;

import android.app.Activity;
import android.content.Context;

import app.upload.model.AttachmentItem;

import cn.dradavo.mapzone.helper2.ServiceConfig;
import cn.dradavo.mapzone.helper2.ServiceRequests;
import cn.dradavo.mapzoneloginmodule.LoginCAS;
import cn.dradavo.mapzoneloginmodule.LoginInfo;
import cn.dradavo.mapzoneloginmodule.LoginResultListener;
import cn.dradavo.mapzoneloginmodule.LoginSet;

import com.calvira.dradavo.listener.SafeCallback;
import com.calvira.dradavo.task.OperationCallback;
import com.calvira.dradavo.task.OperationTask;
import com.calvira.dradavo.util.HttpUtil;
import com.calvira.dradavo.util.MapSettings;
import com.calvira.dradavo.view.DialogUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 根据方案id获取方案信息内容, 包括方案名称以及方案下的范围列表
 */
public class SchemeDetailLoader {

    /**
     * Empty until loginListener reports a login error; it is never cleared, so a failed re-login
     * returns the latest message set on this loader.
     */
    private String loginErrorMessage = "";
    /**
     * Set to 1 at the start of each load, then overwritten with the result code loginListener
     * receives.
     */
    private int loginResultCode;

    public SchemeDetailLoader() {

    }

    /**
     * Reads the current login info on each call, so the retry after a re-login sends the refreshed
     * credentials; str is the scheme id.
     */
    public Response requestSchemeInfo(Context context, String str) throws IOException {
        LoginInfo info = LoginSet.userLogin.getLoginInfo();
        return ServiceRequests.getSchemeInfo(str, info, HttpUtil.getClient(), context);
    }

    /**
     * Both error codes record the same message; a wrong user or password also empties the saved
     * encrypted login JSON and the in-memory login info, so later requests find no stored login.
     */
    private LoginResultListener loginListener = new LoginResultListener() {
        @Override
        public void onLoginResult(int resultCode, String msg) {
            loginResultCode = resultCode;
            if (resultCode == LoginCAS.LOGIN_ERROR) {
                loginErrorMessage = "token失效，自动登录失败：" + msg;
            }
            if (resultCode == LoginCAS.LOGIN_ERROR_USER_PASSWORD) {
                MapSettings ms = MapSettings.getInstanceNoContext();
                ms.saveString(LoginSet.userLogin.LOGININFO_ENCRYPT_JSON, "");
                LoginSet.userLogin.setLoginInfo(null);
                loginErrorMessage = "token失效，自动登录失败：" + msg;
            }
        }
    };

    /**
     * 根据方案id获取方案信息内容, 包括方案名称以及方案下的范围列表
     */
    public void loadSchemeDetail(final Activity activity, final String schemeId,
            final SafeCallback<SchemeInfo> callback) {
        // The task shows 请稍等 while it runs and starts only when execute is called at the end of
        // this method.
        OperationTask operationTask = new OperationTask(activity, "请稍等", new OperationCallback() {

            // Written only after a full successful parse and read by resultOperate to dispatch to
            // the caller.
            private SchemeInfo schemeInfo;

            /**
             * 返回null表示获取成功, 否则返回错误信息
             * @return
             */
            @Override
            public Object doingOperate() {
                try {
                    loginResultCode = 1;
                    String msg = "";
                    // scopesByLabel keeps each label's scopes in server order, and scopeIndex maps
                    // each label to its scopes keyed by getMd5.
                    Map<String, List<AttachmentItem>> scopesByLabel = new HashMap<>();
                    Map<String, Map<String, AttachmentItem>> scopeIndex = new HashMap<>();
                    Response response = requestSchemeInfo(activity, schemeId);

                    msg = response.body().string();
                    JSONObject obj = new JSONObject(msg);
                    String code = obj.getString("code");
                    // Codes other than 100, 106 and 1055 return the raw body, which resultOperate
                    // shows as the error text.
                    if (!code.equals("100")) {
                        if (code.equals("106") || code.equals("1055")) {
                            LoginInfo info = LoginSet.userLogin.getLoginInfo();
                            if (!LoginSet.userLogin.getPublicKeyNotOpenThread(info.getUser(), info.getPwd(), loginListener)) {
                                return loginErrorMessage;
                            }
                            response = requestSchemeInfo(activity, schemeId);

                            if (response.code() != 200) {
                                return "获取方案详情失败 code=" + response.code();
                            }
                            msg = response.body().string();
                            obj = new JSONObject(msg);
                            code = obj.getString("code");
                            if (!code.equals("100")) {
                                return msg;
                            }

                        } else {
                            return msg;
                        }
                    }
                    // Missing schemeName, topScopeCodes, lableName or scope keys throw
                    // JSONException, which ends the load with the parse-failure message.
                    JSONObject objData = obj.getJSONObject("data");
                    String schemeName = objData.getString("schemeName");
                    JSONArray array = objData.getJSONArray("topScopeCodes");

                    for (int i = 0; i < array.length(); i++) {
                        List<AttachmentItem> scopeList = new ArrayList<>();
                        Map<String, AttachmentItem> labelScopes = new HashMap<>();
                        JSONObject objFile1 = array.getJSONObject(i);
                        String lableName = objFile1.getString("lableName");
                        JSONArray arrayChild = objFile1.getJSONArray("subScopes");
                        for (int j = 0; j < arrayChild.length(); j++) {
                            JSONObject objFile = arrayChild.getJSONObject(j);
                            AttachmentItem attachmentItem = new AttachmentItem(0, objFile.getString("scopeCode"),
                                    objFile.getString("scopeID"), objFile.getString("scopeName"), objFile);
                            try {
                                // download is optional, and a value that is not a boolean is
                                // ignored, so the item keeps its initial selection.
                                if (objFile.has("download")) {
                                    attachmentItem.setSelected(objFile.getBoolean("download"));
                                }
                            } catch (Exception e) {
                                // download字段无效时忽略
                            }
                            scopeList.add(attachmentItem);
                            // Two scopes with the same md5 under one label both stay in the list,
                            // but only the later one stays in the index.
                            labelScopes.put(attachmentItem.getMd5(), attachmentItem);
                        }
                        // A label that appears twice replaces the earlier entry in both maps,
                        // keeping only the last group's scopes.
                        scopesByLabel.put(lableName, scopeList);
                        scopeIndex.put(lableName, labelScopes);

                    }
                    schemeInfo = new SchemeInfo(schemeId, schemeName, scopesByLabel, scopeIndex);
                } catch (IOException e) {
                    // The message names the scheme_info.do address built from ServiceConfig.
                    return "获取方案详情失败" + e.toString() + " 地址：" + ServiceConfig.getBaseUrl() + "/" + ServiceConfig.defaultServiceName + "/v1/scheme_info.do";
                } catch (JSONException e) {
                    return "解析方案详情json失败：" + e.toString();
                }
                return null;
            }

            @Override
            public boolean resultOperate(Context context, Object obj) {
                // On failure the caller's callback is never invoked; only the dialog appears.
                if (obj != null) {
                    DialogUtils.showMessageDialogOptional(activity, (String) obj);
                } else {
                    // Reports success with the SchemeInfo parsed in this run.
                    callback.dispatch(true, schemeInfo);
                }
                return false;
            }

            @Override
            public void resultCancel(Context context) {

            }


        });
        operationTask.execute();
    }

    /**
     * 根据方案id获取方案信息结果，包括方案名称以及方案下的范围列表信息
     *
     */
    public class SchemeInfo {

        private String schemeName;
        private String schemeId;
        /**
         * The getters return these maps directly, so callers share and can change the maps built
         * in doingOperate.
         */
        private Map<String, List<AttachmentItem>> scopesByLabel;
        /**
         * Each entry maps a label to an md5-keyed lookup of the same items held in scopesByLabel.
         */
        private Map<String, Map<String, AttachmentItem>> scopeIndex;

        public SchemeInfo(String schemeId, String schemeName, Map<String, List<AttachmentItem>> scopesByLabel,
                Map<String, Map<String, AttachmentItem>> scopeIndex) {
            this.schemeName = schemeName;
            this.schemeId = schemeId;
            this.scopesByLabel = scopesByLabel;
            this.scopeIndex = scopeIndex;
        }

        public String getSchemeId() {
            return schemeId;
        }

        public String getSchemeName() {
            return schemeName;
        }

        public Map<String, Map<String, AttachmentItem>> getScopeIndex() {
            return scopeIndex;
        }

        public Map<String, List<AttachmentItem>> getScopesByLabel() {
            return scopesByLabel;
        }
    }
}
