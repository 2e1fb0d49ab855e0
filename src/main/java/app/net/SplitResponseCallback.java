/*
 * Receives the reply to a file post made by HttpManager.postFile, whose name is the full request
 * URL. A successful reply is unwrapped from surrounding quotes and escaped quotes and split at its
 * first brace. The prefix is passed as the action and the JSON remainder as the response to the
 * ResponseCallback, without any version check. Network failures, HTTP errors and replies with no
 * brace go to onFailure.
 */
package app.net;

import android.util.Log;

import com.calvira.dradavo.util.MzLog;

import java.io.File;
import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.HttpUrl;
import okhttp3.Response;

public class SplitResponseCallback implements Callback {

    /**
     * Full URL that enqueueFile posts to.
     */
    private String name;
    /**
     * onFailure checks this for null, but onResponse calls it directly, so setListener must be
     * called before the post.
     */
    private ResponseCallback listener;
    private File file;

    public SplitResponseCallback(String name) {
        this.name = name;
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

    public String getName() {
        return name;
    }

    @Override
    public void onFailure(Call call, IOException e) {
        if (listener != null) {
            String url = getRequestUrl(call);

            // Timeouts are told apart by "timeout" or "time out" in the lowercased message.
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
        if (response.isSuccessful()) {
            String result = response.body().string();
            result = result.trim();
            if (result.startsWith("\"")) {
                result = result.substring(1);
            }
            if (result.endsWith("\"")) {
                result = result.substring(0, result.lastIndexOf("\""));
            }
            // Turns each \" into " after one surrounding pair of quotes has been stripped.
            result = result.replaceAll("\\\\\"", "\"");
            int index = result.indexOf("{");
            if (index < 0) {
                String info = "网络请求失败：url = " + getRequestUrl(call) + "\n 返回数据：" + result;
                listener.onFailure(info);
                MzLog.logDebug(info);
                return;
            }
            // For example, 7{"a":1} calls onSuccess("7", "{\"a\":1}"); an empty prefix is passed
            // as an empty action.
            String version = result.substring(0, index);
            listener.onSuccess(version, result.substring(index));
        } else {
            // Non-2xx status: the message and code are reported and logged, and the body is not
            // read.
            String info = "网络请求失败：url = " + getRequestUrl(call) + "\n" +
                    " 错误信息：" + response.message() + "\n code = " + response.code();
            listener.onFailure(info);
            MzLog.logDebug(info);
        }
    }

    public File getFile() {
        return file;
    }

    public void setListener(ResponseCallback listener) {
        this.listener = listener;
    }
}
