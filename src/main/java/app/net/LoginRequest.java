/*
 * Holds one login call and, as an OkHttp callback, parses its reply. Builder2 builds a JSON
 * parameter string from the action, project id and parameter maps and stores it in url, with the
 * endpoint address in body; HttpManager posts these, sending getAction as the version field. The
 * reply is unwrapped from surrounding quotes and escaped quotes, then split at its first brace
 * into a version prefix and JSON. Only the prefix "1" is dispatched, and the JSON's status must be
 * "1" before projectData goes to the attach listener and actionData to the action listener.
 */
package app.net;

import android.util.Log;

import com.calvira.dradavo.util.MzLog;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.HttpUrl;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

public class LoginRequest implements Callback {

    /**
     * Optional; it is called only when set.
     */
    private AttachListener attachListener;
    /**
     * Sent by HttpManager as the param form field, or as the param query value when a file is
     * posted.
     */
    private String url;// json 参数
    /**
     * Endpoint address, used as the request URL.
     */
    private String body;
    private String action;
    /**
     * onFailure checks this for null, but onResponse and dispatchResponse call it directly, so it
     * must be set for any request that gets a reply.
     */
    private ActionListener listener;
    private File file;

    public LoginRequest() {

    }

    @Override
    public void onFailure(Call call, IOException e) {
        if (listener != null) {
            String url = getRequestUrl(call);
            // A timeout is told apart from other failures by finding "timeout" or "time out" in
            // the lowercased message.
            String error = e.getMessage().toLowerCase();
            if (error.contains("timeout") || error.contains("time out")) {
                listener.onFailure("网络请求超时：url = " + url + "\n" + e.toString());
            } else {
                listener.onFailure("网络请求失败：url = " + url + "\n" + e.toString());
            }
            MzLog.logDebug("请求失败：url = " + url + "\n" + Log.getStackTraceString(e));
        }
    }

    @Override
    public void onResponse(Call call, Response response) throws IOException {
        String requestUrl = getRequestUrl(call);
        // Non-2xx status: the message and code are reported and the body is not read.
        if (!response.isSuccessful()) {
            String info = "网络请求失败：url = " + requestUrl + "\n" +
                    " 错误信息：" + response.message() + "\n code = " + response.code();
            listener.onFailure(info);
            MzLog.logDebug(info);
        } else {
            String result = response.body().string();
            // Strips one leading and one trailing quote, then turns each \" into ". For example,
            // the quoted reply "1{\"status\":\"1\"}" becomes 1{"status":"1"}.
            result = result.trim();
            if (result.startsWith("\"")) {
                result = result.substring(1);
            }
            if (result.endsWith("\"")) {
                result = result.substring(0, result.lastIndexOf("\""));
            }
            result = result.replaceAll("\\\\\"", "\"");
            int index = result.indexOf("{");
            // The text before the first brace is the version. With no brace the version is empty
            // and falls to the default branch, so substring is never called with -1.
            String version = index < 0 ? "" : result.substring(0, index);
            switch (version) {
                case "1":
                    dispatchResponse(requestUrl, result.substring(index));// json数据
                    break;
                default:
                    listener.onFailure("url = " + requestUrl + "\n 登录失败: Response version error, response version: " + version);
                    break;
            }
        }
    }

    public String getUrl() {
        return url;
    }

    public String getBody() {
        return body;
    }

    /**
     * Returns an empty string when the call, its request or its URL is missing, so messages never
     * contain null.
     */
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
            // action is optional and becomes empty when absent. status and msg are required; a
            // missing one raises the JSONException handled below.
            String action = jo.optString("action");
            String status = jo.getString("status");// 1表示登录成功；其他表述登录失败。
            String msg = jo.getString("msg");// 登录成功或失败的提示信息。
            // Any status other than "1" ends here: msg is reported and neither success callback
            // runs.
            if (!"1".equals(status)) {
                listener.onFailure("url = " + requestUrl + "\n 登录失败: " + msg);
                MzLog.logDebug("url = " + requestUrl + "\n 登录失败: " + msg);
                return;
            }
            String responsData = jo.getString("actionData");//接口返回数据
            String netAttachmentData = jo.getString("projectData");
            // The attach listener, when set, is called before the action listener gets actionData.
            if (attachListener != null) {
                attachListener.onNetAttachListener(action, netAttachmentData);
            }
            listener.onActionResponse(responsData);
        } catch (JSONException e1) {
            try {
                // If the body parsed as an object, the failure is treated as an error reply whose
                // actionData object holds msg. If it did not parse at all, rethrowing sends it to
                // the generic handler below.
                if (jo == null) {
                    throw e1;
                }
                JSONObject actionData = jo.getJSONObject("actionData");
                listener.onFailure(actionData.getString("msg"));
            } catch (JSONException e2) {
                e2.printStackTrace();
                String info = "url = " + requestUrl + "\n登录失败: " + Log.getStackTraceString(e2);
                listener.onFailure(info);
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
     * Fixed value sent as the version field of every login request. It equals the only reply
     * prefix onResponse accepts.
     */
    public String getAction() {
        return "1";
    }

    /**
     * Chained setters collect the values, and build turns them into a LoginRequest.
     */
    public static class Builder2 {

        private Map actionParams = new HashMap();
        private Map projectParams = new HashMap();
        private File file;
        private String host;
        private String path;
        private String action;
        private String fileName;
        private ActionListener listener;
        /**
         * Defaults to 0 and is written as the actionParam version.
         */
        private int actionVersion;
        private int projectVersion = 0;
        private String interfaceName;

        public Builder2 addActionParam(String key, String value) {
            actionParams.put(key, value);
            return this;
        }

        public Builder2 setFileName(String fileName) {
            this.fileName = fileName;
            return this;
        }

        public Builder2 setPath(String path) {
            this.path = path;
            return this;
        }

        public Builder2 setHost(String host) {
            this.host = host;
            return this;
        }

        public Builder2 setInterfaceName(String interfaceName) {
            this.interfaceName = interfaceName;
            return this;
        }

        /**
         * JSONObject.quote escapes quotes, backslashes and control characters; the quotes it adds
         * are then dropped, so a"b becomes a\"b. A null value becomes the text null.
         */
        private static String escape(Object value) {
            String quoted = JSONObject.quote(String.valueOf(value));
            return quoted.substring(1, quoted.length() - 1);
        }

        public LoginRequest build() {
            LoginRequest request = new LoginRequest();
            StringBuilder sb = new StringBuilder("http://" + host + "/" + path + "/" + interfaceName + "?version=1&");
            request.listener = listener;
            request.action = action;
            StringBuilder actionSb = new StringBuilder("{");
            actionSb.append("\"action\":\"").append(escape(action)).append("\",");
            actionSb.append("\"projectId\":\"").append(escape(fileName)).append("\",");
            actionSb.append("\"actionParam\":{");
            actionSb.append("\"version\":\"").append(actionVersion).append("\",");
            // Each entry ends with a comma and deleteCharAt removes the last one. The version
            // entry guarantees at least one comma, so an empty map still gives {"version":"0"}.
            for (Object key : actionParams.keySet()) {
                actionSb.append("\"").append(escape(key)).append("\":\"").append(escape(actionParams.get(key))).append("\",");
            }
            actionSb.deleteCharAt(actionSb.length() - 1);
            actionSb.append("},");
            actionSb.append("\"projectParam\":{");
            actionSb.append("\"version\":\"").append(projectVersion).append("\",");
            for (Object key : projectParams.keySet()) {
                actionSb.append("\"").append(escape(key)).append("\":\"").append(escape(actionParams.get(key))).append("\",");
            }
            actionSb.deleteCharAt(actionSb.length() - 1);
            actionSb.append("}");
            actionSb.append("}");
            // For example:
            // {"action":"a","projectId":"f","actionParam":{"version":"0","k":"v"},"projectParam":{"version":"0"}}.
            request.url = actionSb.toString();
            sb.append("param=");
            try {
                sb.append(URLEncoder.encode(actionSb.toString(), "UTF-8"));
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
            // Endpoint without a query string. HttpManager adds version and param itself.
            request.body = "http://" + host + "/" + path + "/" + interfaceName;
            request.file = file;
            return request;
        }

        public Builder2 setListener(ActionListener listener) {
            this.listener = listener;
            return this;
        }

        public Builder2 setAction(String action) {
            this.action = action;
            return this;
        }

        public Builder2 setActionVersion(int actionVersion) {
            this.actionVersion = actionVersion;
            return this;
        }

    }
}
