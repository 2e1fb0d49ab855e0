/*
 * Runs one synchronous HTTP call and turns the reply into a typed result. execute asks the
 * subclass for the address and builds a GET or POST request that the subclass decorates with
 * headers. It sends the request through OkHttp and hands a successful body to parseResponse, which
 * calls parseData only when the reply code is "1000". A failed HTTP status, a malformed body or an
 * exception goes through onError, which stores a message for getErrorMessage and leaves the result
 * null. The url passed to the constructor only prefixes log and error messages; buildUrl supplies
 * the address.
 */
package com.lorvetec.common.biz.request;

import android.text.TextUtils;

import com.calvira.dradavo.common.SafeJsonObject;
import com.calvira.dradavo.util.HttpUtil;
import com.calvira.dradavo.util.MzLog;

import java.util.Map;
import java.util.Set;

import okhttp3.Call;
import okhttp3.FormBody;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class ApiRequest<T> {

    private String errorMessage;
    private OkHttpClient client;
    private final Map<String, Object> params;
    protected int method;
    protected String url;

    public ApiRequest(String url,
                      Map<String, Object> params) {
        // The two-argument form selects bodyMethod 1, so these requests are JSON POSTs.
        this(0, url, 1, params);
    }

    private String getUrl() {
        return url;
    }

    private OkHttpClient getClient() {
        // Falls back to the shared HttpUtil client when none was set.
        return client != null ? client : HttpUtil.getClient();
    }

    public void setClient(OkHttpClient client) {
        this.client = client;
    }

    public T execute() {
        T result = null;
        String response = "";
        String url = buildUrl();
        MzLog.logInfo(getUrl() + "请求地址：url = " + url);
        Request request;
        try {
            request = buildRequest(url);
            OkHttpClient client = this.getClient();
            Call call = client.newCall(request);
            Response callResponse = call.execute();
            if (callResponse.isSuccessful()) {
                // The body can be read only once, so the text is kept in response for the
                // malformed-JSON message below.
                response = callResponse.body().string();
                MzLog.logInfo(getUrl() + " 返回结果：\n" + response);

                result = parseResponse(response);// 解析业务数据
            } else {
                int code = callResponse.code();
                this.onError(-1, getUrl() + "   失败： code = " + code + " 错误信息：\n"
                        + callResponse.message(), null);

            }
        } catch (JSONException je) {
            // Thrown by parseResponse when the body is not a JSON object; response holds the raw
            // text for the message.
            this.onError(-1, getUrl() + "  返回内容格式错：\n" + response, null);

        } catch (Exception e) {
            e.printStackTrace();

            this.onError(-1, getUrl() + "   出现异常：" + e.getMessage(), e);

        }
        return result;
    }

    public String getErrorMessage() {
        return errorMessage;
    }

    public ApiRequest(int method, String url,
                      int bodyMethod, Map<String, Object> params) {
        this.url = url;
        // bodyMethod, not method, chooses between GET, JSON POST and form POST in buildRequest and
        // buildBody.
        this.method = bodyMethod;
        this.params = params;
    }

    // method: 0 GET, 1 JSON POST, 2 表单 POST
    public Request buildRequest(String url) {
        Request request;
        // An unknown method yields null, and execute then reports the resulting exception.
        switch (method) {
            case 0:
                Request.Builder builder0 = new Request.Builder();
                // Subclasses add headers such as Authorization before the URL and verb are set.
                decorateRequest(builder0);
                request = builder0.url(url).get().build();
                break;
            case 1:
            case 2:
                RequestBody requestBody = buildBody();
                Request.Builder builder1 = new Request.Builder();
                decorateRequest(builder1);
                request = builder1.url(url).post(requestBody).build();
                break;
            default:
                return null;
        }
        return request;

    }

    /**
     * could be overriden if you need
     */
    protected RequestBody buildBody() {
        RequestBody body = null;
        switch (method) {
            case 1:
                MediaType JSON = MediaType.parse("application/json; charset=utf-8");
                JSONObject jo = new JSONObject();
                if (params != null) {
                    Set<String> set = params.keySet();
                    try {
                        // A failing put ends the loop, so later keys are left out of the body.
                        for (String key : set) {
                            jo.put(key, params.get(key));
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                String jsonParams = jo.toString();
                MzLog.logInfo(url + " 请求参数：\n" + jsonParams);
                body = RequestBody.create(JSON, jsonParams);
                break;
            case 2:
                FormBody.Builder formParams = new FormBody.Builder();
                if (params != null) {
                    for (String key : params.keySet()) {
                        // Each value is sent as its toString; a null value throws
                        // NullPointerException, which execute reports through onError.
                        formParams.add(key, params.get(key).toString());
                    }
                }
                body = formParams.build();
                break;

        }
        return body;
    }

    /**
     * Receives the whole reply object after the code check, not only its data part.
     */
    protected abstract T parseData(JSONObject dataJson);

    public T parseResponse(String response) throws JSONException {
        T result = null;
        JSONObject jo = new JSONObject(response);
        SafeJsonObject jsonObject = new SafeJsonObject(jo);
        String errorMsg = "";
        String code = jsonObject.optString("code");
        // Only the code string "1000" counts as success; anything else is reported as an error
        // with a null result.
        if (code.equals("1000")) {
            result = parseData(jo);
        } else {
            errorMsg = jsonObject.has("msg") ? jsonObject.optString("msg") : "";
            // Prefers msg, falling back to errorMsg when msg is absent, empty or the text "null".
            if ((TextUtils.isEmpty(errorMsg) || errorMsg.equalsIgnoreCase("null"))

                    && jsonObject.has("errorMsg")) {
                errorMsg = jsonObject.optString("errorMsg");

            }
            StringBuilder buffer = new StringBuilder();
            buffer.append(getUrl());
            buffer.append("   失败： ");
            buffer.append("结果码=");
            buffer.append(code);
            buffer.append("   错误信息：\n");
            buffer.append(errorMsg);
            this.onError(-1, buffer.toString(), null);

        }
        return result;
    }

    public abstract void decorateRequest(Request.Builder builder);

    protected void onError(int errorCode, String errorMessage, Exception exception) {
        // Keeps only the latest message; the code and exception are not stored.
        this.errorMessage = errorMessage;

    }

    protected abstract String buildUrl();
}
