/*
 * Holds one project call and, as an OkHttp callback, parses its reply. Builder2 turns the project
 * id, beputyId, an optional token entry and the parameter maps into a JSON string stored as param.
 * The value given to setToken is stored as token, and HttpManager uses it as the request URL;
 * version defaults to "1001". Replies are unwrapped the same way as login replies and must start
 * with the prefix "1001" before the first brace. Any projectData goes to the attach listener, and
 * action and actionData go to the action listener joined by a tilde.
 */
package app.net;

import android.text.TextUtils;
import android.util.Log;

import com.calvira.dradavo.util.MzLog;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.HttpUrl;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

public class ProjectRequest implements Callback {

    /**
     * Sent as the version field or query value. setVersion changes what is sent, not the prefix
     * onResponse accepts.
     */
    private String version = "1001";
    private String param;
    private String token;
    private File file;
    /**
     * The ActionListener that receives results, copied from the builder's listener. It must be set
     * before a reply arrives, because onResponse calls it without a null check.
     */
    private ActionListener url;
    private AttachListener attachListener;

    public ProjectRequest() {

    }

    public String getParam() {
        return param;
    }

    public String getToken() {
        return token;
    }

    @Override
    public void onFailure(Call call, IOException e) {
        if (url != null) {
            String requestUrl = getRequestUrl(call);
            // Timeouts are told apart by "timeout" or "time out" in the lowercased message;
            // nothing is reported when no listener is set.
            String error = e.getMessage().toLowerCase();
            if (error.contains("timeout") || error.contains("time out")) {
                url.onFailure("网络请求超时：url = " + requestUrl + "\n" + e.toString());
            } else {
                url.onFailure("网络请求失败：url = " + requestUrl + "\n" + e.toString());
            }
            MzLog.logDebug("请求失败：url = " + requestUrl + "\n" + Log.getStackTraceString(e));
        }
    }

    @Override
    public void onResponse(Call call, Response response) throws IOException {
        String requestUrl = getRequestUrl(call);
        // Non-2xx status: the message and code go to the listener and the body is not read.
        if (!response.isSuccessful()) {
            String info = "网络请求失败：url = " + requestUrl + "\n" +
                    " 错误信息：" + response.message() + "\n code = " + response.code();
            url.onFailure(info);
        } else {
            String result = response.body().string();
            // Logs the raw body before it is unwrapped.
            MzLog.logDebug("MzCASRequest:" + result);
            result = result.trim();
            // Strips one surrounding pair of quotes and turns each \" into ", as in the login
            // reply.
            if (result.startsWith("\"")) {
                result = result.substring(1);
            }
            if (result.endsWith("\"")) {
                result = result.substring(0, result.lastIndexOf("\""));
            }
            result = result.replaceAll("\\\\\"", "\"");
            int index = result.indexOf("{");
            // A reply with no brace is rejected as a format error before the version is checked.
            if (index < 0) {
                url.onFailure("url=" + requestUrl + "\n Response format error: " + result);
                return;
            }
            String version = result.substring(0, index);
            // Only the prefix "1001" is dispatched, whatever version this request sent.
            switch (version) {
                case "1001":
                    dispatchResponse(requestUrl, result.substring(index));// json数据
                    break;
                default:
                    url.onFailure("url=" + requestUrl + "\n Response version error, response version: " + version);
                    break;
            }
        }
    }

    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    private String getRequestUrl(Call call) {
        if (call != null && call.request() != null) {
            HttpUrl url = call.request().url();
            if (url != null) {
                return url.toString();
            }
        }
        return "";
    }

    /**
     * 分发响应体
     *
     * @param body json body
     */
    private void dispatchResponse(String requestUrl, String body) throws IOException {
        JSONObject jo = null;
        try {
            jo = new JSONObject(body);
            // Success is decided only by parsing: action, status and actionData must be present,
            // while msg and projectData may be absent.
            String action = jo.getString("action");
            String status = jo.getString("status");
            String msg = "";
            if (jo.has("msg")) {
                msg = jo.getString("msg");
            }
            String responsData = jo.getString("actionData");//接口返回数据
            String netAttachmentData = "";
            // The attach listener is called only when projectData is present and a listener is
            // set.
            if (jo.has("projectData")) {
                netAttachmentData = jo.getString("projectData");
                if (attachListener != null) {
                    attachListener.onNetAttachListener(action, netAttachmentData);
                }
            }
            // For example, action q with actionData [1] arrives as q~[1]; the receiver has to
            // split at the first tilde.
            url.onActionResponse(action + "~" + responsData);
        } catch (JSONException e1) {
            try {
                // If the body parsed as an object, the error is read from actionData.msg. If it
                // did not parse, rethrowing reaches the generic parse-error report below.
                if (jo == null) {
                    throw e1;
                }
                JSONObject actionData = jo.getJSONObject("actionData");
                url.onFailure("url=" + requestUrl + "\n 服务器返回错误: " + actionData.getString("msg"));
                MzLog.logDebug("url=" + requestUrl + "\n 服务器返回错误: " + actionData.getString("msg"));
            } catch (JSONException e2) {
                e2.printStackTrace();
                String info = "url = " + requestUrl + "\n 解析报错： " + Log.getStackTraceString(e2);
                url.onFailure(info);
                MzLog.logDebug(info);
            }
        }
    }

    public File getFile() {
        return file;
    }

    public void setAttachListener(AttachListener listener) {
        attachListener = listener;
    }

    /**
     * Chained setters collect the values, and build turns them into a ProjectRequest.
     */
    public static class Builder2 {

        private Map actionParams = new HashMap();
        private Map projectParams = new HashMap();
        private String projectId;
        private String beputyId;
        private String token;
        /**
         * Both versions default to 1001 and are written as the version entries of actionParam and
         * projectParam.
         */
        private int actionVersion = 1001;
        private int projectVersion = 1001;
        private File file;
        private ActionListener listener;
        private String tokenValue;

        public Builder2 addActionParam(String key, String value) {
            actionParams.put(key, value);
            return this;
        }

        public Builder2 setProjectId(String projectId) {
            this.projectId = projectId;
            return this;
        }

        /**
         * Stores tokenValue, which becomes the request URL; it is not the token entry in the JSON.
         */
        public Builder2 setToken(String token) {
            tokenValue = token;
            return this;
        }

        /**
         * Escapes like JSONObject.quote but without the surrounding quotes. A null value becomes
         * the text null.
         */
        private static String escape(Object value) {
            String quoted = JSONObject.quote(String.valueOf(value));
            return quoted.substring(1, quoted.length() - 1);
        }

        public ProjectRequest build() {
            ProjectRequest projectRequest = new ProjectRequest();
            projectRequest.url = listener;
            StringBuilder sb = new StringBuilder();
            sb.append("{");
            sb.append("\"projectId\":\"").append(escape(projectId)).append("\",");
            sb.append("\"beputyId\":\"").append(escape(beputyId)).append("\",");
            // The token entry is written only when the token field is non-empty.
            if (!TextUtils.isEmpty(token)) {
                sb.append("\"token\":\"").append(escape(token)).append("\",");
            }
            sb.append("\"actionParam\":{");
            sb.append("\"version\":\"").append(actionVersion).append("\",");
            for (Object key : actionParams.keySet()) {
                sb.append("\"").append(escape(key)).append("\":\"").append(escape(actionParams.get(key))).append("\",");
            }
            // Removes the trailing comma. The version entry guarantees one exists even when the
            // map is empty.
            sb.deleteCharAt(sb.length() - 1);
            sb.append("},");
            sb.append("\"projectParam\":{");
            sb.append("\"version\":\"").append(projectVersion).append("\",");
            for (Object key : projectParams.keySet()) {
                sb.append("\"").append(escape(key)).append("\":\"").append(escape(projectParams.get(key))).append("\",");
            }
            sb.deleteCharAt(sb.length() - 1);
            sb.append("}");
            sb.append("}");
            // For example:
            // {"projectId":"p","beputyId":"b","actionParam":{"version":"1001","k":"v"},"projectParam":{"version":"1001"}}.
            projectRequest.param = sb.toString();
            projectRequest.token = tokenValue;
            projectRequest.file = file;
            return projectRequest;
        }

        public Builder2 setProjectVersion(int projectVersion) {
            this.projectVersion = projectVersion;
            return this;
        }

        public Builder2 setListener(ActionListener listener) {
            this.listener = listener;
            return this;
        }

        public Builder2 setBeputyId(String beputyId) {
            this.beputyId = beputyId;
            return this;
        }

        public Builder2 setActionVersion(int actionVersion) {
            this.actionVersion = actionVersion;
            return this;
        }

    }
}
