/*
 * Fluent builder for OkHttp calls. get() or post() picks the method, url() and addParams() collect
 * the target and form fields, build() turns them into a Call on the shared client, and execute()
 * enqueues it with a callback. build() must run before execute(), because only build() creates the
 * call. The method choice lives in a static field, so build() uses whichever type the most recent
 * get() or post() call on any builder set.
 */
package cn.dradavo.mapzoneloginmodule.util;

import java.util.Iterator;
import java.util.LinkedHashMap;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.Request;
import okhttp3.RequestBody;

public class Builder {
    private static String requestType = "post";

    private Call call;
    /**
     * LinkedHashMap keeps fields in insertion order, which becomes their order in the form body.
     * Adding a key twice keeps its first position with the last value.
     */
    private LinkedHashMap<String, String> params;
    private String url;

    private void _get() {
        Request request = new Request.Builder().url(url).get().build();
        call = OkHttpUtils.getInstance().newCall(request);
    }

    private void _post() {
        // post请求参数体
        FormBody.Builder bodyBuilder = new FormBody.Builder();

        // With no addParams call, the POST is sent with an empty form body.
        if (params != null) {
            // 遍历集合
            Iterator<String> keys = params.keySet().iterator();
            String key = "";
            while (keys.hasNext()) {
                key = keys.next();
                bodyBuilder.add(key, params.get(key));
            }
        }

        RequestBody bodyPost = bodyBuilder.build();
        // 创建post请求对象
        Request request = new Request.Builder().url(url).post(bodyPost).build();
        call = OkHttpUtils.getInstance().newCall(request);
    }

    public static Builder get() {
        requestType = "get";
        return new Builder();
    }

    public static Builder post() {
        requestType = "post";
        return new Builder();
    }

    public Builder addParams(String key, String values) {
        if (params == null) {
            params = new LinkedHashMap<String, String>();
        }
        params.put(key, values);
        // 这样写链式调用就可以了
        return this;
    }

    public Builder build() {

        // 构建请求对象
        switch (requestType) {
            case "get":
                _get();
                break;
            case "post":
                _post();
                break;
            default:
                break;
        }
        return this;
    }

    public void execute(Callback callback) {
        // 执行请求
        call.enqueue(callback);
    }

    public Builder url(String url) {
        this.url = url;
        return this;
    }

}
