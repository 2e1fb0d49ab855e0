/*
 * Talks to an update server over HTTP in three steps that share this object's state. checkUpdate
 * posts device, app and location details as JSON and parses the reply into an UpdateResult.
 * uploadSoftwareInfo posts similar details plus extra info. downloadSoftware streams the package
 * to local storage and reports progress as it goes. checkUpdate has to succeed first, because it
 * stores the download address in UpdateConstants.BASE_URL_ALT and the version string used in the
 * file name. Results reach callers through ResultCallback.dispatch on OkHttp's worker thread,
 * while failures are also posted to uiHandler, which opens DialogActivity and may ask stopHandler
 * to stop UpdateLocationService.
 */
package com.dradavo.update.grauscaleupdate;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.os.Parcelable;
import android.text.TextUtils;
import android.util.Log;

import com.dradavo.update.grauscaleupdate.model.UpdateResult;
import com.calvira.dradavo.util.DateUtil;
import com.calvira.dradavo.listener.ResultCallback;
import com.calvira.dradavo.util.MapSettings;
import com.calvira.dradavo.util.MzLog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Headers;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;

import org.json.JSONException;
import org.json.JSONObject;

public class GrayscaleUpdater {

    //最新的版本号
    public String latestVersion = "";

    //最新版的版本说明
    private String latestVersionCode = "";

    //下载地址
    private String downloadUrl = "";
    /**
     * Used by both handlers to start DialogActivity and stop UpdateLocationService, and by
     * downloadSoftware to resolve the internal files directory. Each of these uses returns early
     * when it is null.
     */
    private Context context;


    /**
     * Last location passed to checkUpdate or uploadSoftwareInfo. It is overwritten before the
     * argument check, so even a rejected call replaces it. The download dialog intent carries it.
     */
    private Location location;


    /**
     * Only stores the context. The two handler fields are created during construction with the
     * no-argument Handler constructor, so they bind to the looper of the thread that builds this
     * object, and that thread must have a looper.
     */
    public GrayscaleUpdater(Context context) {
        this.context = context;
    }

    public void checkUpdate(String authCode, String appId, String deviceId, String appType, String versionCode,
                            Location location, final ResultCallback<UpdateResult> callback) {

        // Run mode is "0" only when the stored SWITCHMODEL setting is exactly "test"; the default
        // "official" and any other value give "1". Both branches assign a non-empty string, so
        // INITPRODUCTTYPE never fails the emptiness check below.
        String test = MapSettings.getInstanceNoContext().getStringOrDefault("SWITCHMODEL", "official");  // 0测试  1正式
        String INITPRODUCTTYPE = null;
        if (test.equals("test")) {
            INITPRODUCTTYPE = "0";

        } else {
            INITPRODUCTTYPE = "1";
        }
        this.location = location;

        // An empty or null required argument ends the call synchronously. The callback then gets
        // code 1 on the calling thread, and an error dialog follows through uiHandler.
        if (TextUtils.isEmpty(authCode) || TextUtils.isEmpty(appId) || TextUtils.isEmpty(deviceId) || TextUtils.isEmpty(INITPRODUCTTYPE) || TextUtils.isEmpty(versionCode)) {
            reportCheckFailure(1, "存在使用的参数为空的情况", callback);
            return;
        }

        // Each call builds a new client with ten-minute connect, read and write timeouts and
        // OkHttp's retry on connection failure.
        OkHttpClient okHttpClient = new OkHttpClient.Builder()
                .connectTimeout(600, TimeUnit.SECONDS)
                .readTimeout(600, TimeUnit.SECONDS)
                .writeTimeout(600, TimeUnit.SECONDS)
                .retryOnConnectionFailure(true)
                .build();
        MzLog.logDebug("baseUpdatePath->" + UpdateConstants.BASE_URL);
        MzLog.logDebug("verifyAppUpdatePath->" + UpdateConstants.VERIFY_UPDATE_PATH);

        // The check URL is BASE_URL with VERIFY_UPDATE_PATH appended directly, with no separator
        // inserted between them.
        String url = UpdateConstants.BASE_URL + UpdateConstants.VERIFY_UPDATE_PATH;

        MzLog.logDebug("url->" + url);

        // If a put throws, the exception is printed and the request still goes out with the fields
        // added before it.
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put(UpdateConstants.PARAM_AUTH_CODE, authCode);
            jsonObject.put(UpdateConstants.PARAM_APP_ID, appId);
            jsonObject.put(UpdateConstants.PARAM_DEVICE_ID, deviceId);
            jsonObject.put(UpdateConstants.PARAM_RUN_MODE, INITPRODUCTTYPE);

            // Without a location, the three location keys are still sent as empty strings, so the
            // request always has the same set of keys. With a location, the time sent is the fix
            // time in epoch milliseconds formatted with a 24-hour date-time pattern.
            if (location != null) {
                jsonObject.put(UpdateConstants.PARAM_LOCATION_LON, "" + location.getLongitude());
                jsonObject.put(UpdateConstants.PARAM_LOCATION_LAT, "" + location.getLatitude());

                String time = DateUtil.formatDate(new java.util.Date(location.getTime()), "yyyy-MM-dd HH:mm:ss");
                jsonObject.put(UpdateConstants.PARAM_LOCATION_TIME, "" + time);

            } else {
                Log.e("getUpdateStatus", "location != null false ");
                MzLog.logDebug("GrayscaleUpdate->location = null");

                jsonObject.put(UpdateConstants.PARAM_LOCATION_LON, "");
                jsonObject.put(UpdateConstants.PARAM_LOCATION_LAT, "");
                jsonObject.put(UpdateConstants.PARAM_LOCATION_TIME, "");
            }

            /*
             * 手机型号
             */
            jsonObject.put(UpdateConstants.PARAM_DEVICE_MODEL, android.os.Build.MODEL);

            /*
             * 手机品牌
             * */
            jsonObject.put(UpdateConstants.PARAM_DEVICE_BRAND, android.os.Build.BRAND);

            /*
             * 安卓SDK版本号
             * */
            jsonObject.put(UpdateConstants.PARAM_ANDROID_VERSION, "" + android.os.Build.VERSION.SDK_INT);

            /*
             * 系统版本号
             *
             * */
            jsonObject.put(UpdateConstants.PARAM_SYSTEM_VERSION, android.os.Build.VERSION.RELEASE);

            /*
             * APP版本号
             *
             * */
            jsonObject.put(UpdateConstants.PARAM_APP_VERSION, versionCode);

        } catch (JSONException e) {
            e.printStackTrace();
        }

        Log.e("getUpdateStatus", "jsonObject.toString():" + jsonObject.toString());
        MzLog.logDebug("getUpdateStatus: " + jsonObject.toString());
        // The body is the JSON text, sent with an explicit UTF-8 JSON media type.
        RequestBody requestBody = RequestBody
                .create(MediaType.parse("application/json;charset=utf-8"), jsonObject.toString());
        Request request = new Request.Builder().url(url).post(requestBody).build();

        // enqueue runs the request on OkHttp's thread pool, so both callbacks below, and every
        // callback.dispatch inside them, run off the calling thread.
        okHttpClient.newCall(request).enqueue(new Callback() {
                    @Override
                    public void onFailure(Call call, IOException e) {
                        Log.e("getUpdateStatus", "onFailure e: " + e.toString());
                        MzLog.logDebug("GrayscaleUpdate->getUpdateStatus 验证更新失败，服务返回信息：" + e.toString());

                        // Connection errors, timeouts and cancellations arrive here and are
                        // reported with code 1 and the exception text.
                        reportCheckFailure(1, e.toString(), callback);
                    }

                    @Override
                    public void onResponse(Call call, Response response) throws IOException {
                        int s = response.code();
                        Log.e("getUpdateStatus", "onResponse code: " + s);
                        MzLog.logDebug("GrayscaleUpdate->onResponse code: " + s);

                        // Only HTTP 200 is parsed. Any other status, including other 2xx codes,
                        // goes to the final else with the status in the message, e.g. 404 gives a
                        // text ending in "= 404".
                        if (s == 200) {
                            try {
                                String string = response.body().string();
                                Log.e("getUpdateStatus", "onResponse string: " + string);
                                MzLog.logDebug("GrayscaleUpdate->onResponse string: " + string);

                                JSONObject jsonObject = new JSONObject(string);
                                /*
                                 * "code": 服务返回结果码
                                 * "success": 服务返回结果成功与否
                                 * "msg": 服务返回结果消息
                                 * "datas": 服务返回结果业务数据
                                 * */
                                if (jsonObject.has("code")) {
                                    // The casts require code to be a JSON string, success a JSON
                                    // boolean and msg a string. A numeric code, or a missing
                                    // success or msg key, throws, and the outer catch turns that
                                    // into a failure with code 1.
                                    String successCode = (String) jsonObject.get("code");
                                    boolean status = (boolean) jsonObject.get("success");
                                    String message = (String) jsonObject.get("msg");

                                    Log.e("getUpdateStatus", "onResponse successCode: " + successCode);
                                    MzLog.logDebug("GrayscaleUpdate->getUpdateStatus onResponse successCode: " + successCode);


                                    // Code 1000 carries the update answer in datas. Codes 1010 and
                                    // 1020 are the two answers that lead only to stopping the
                                    // service. Any other code is passed through to the caller as
                                    // the failure code.
                                    if (successCode.equals("1000")) {

                                        if (jsonObject.has("datas")) {
                                            // datas is turned back into text and parsed again, so
                                            // it must be a JSON object or a string holding object
                                            // text; anything else throws into the outer catch.
                                            String datas = jsonObject.get("datas").toString();

                                            Log.e("getUpdateStatus", "onResponse datas: " + datas);
                                            MzLog.logDebug("GrayscaleUpdate->getUpdateStatus onResponse datas: " + datas);

                                            JSONObject jsonObject1 = new JSONObject(datas);
                                            boolean needUpdate;
                                            boolean forceUpdate;

                                            // Missing needUpdate or forceUpdate flags default to
                                            // false. Missing version or info keys leave the fields
                                            // at whatever an earlier check stored.
                                            if (jsonObject1.has(UpdateConstants.PARAM_NEED_UPDATE)) {
                                                needUpdate = jsonObject1.getBoolean(UpdateConstants.PARAM_NEED_UPDATE);
                                            } else {
                                                needUpdate = false;
                                            }

                                            if (jsonObject1.has(UpdateConstants.PARAM_DOWNLOAD_ADDRESS)) {
                                                downloadUrl = jsonObject1.getString(UpdateConstants.PARAM_DOWNLOAD_ADDRESS);

                                                if (!TextUtils.isEmpty(downloadUrl)) {

                                                    // Only a non-empty address replaces the static, so
                                                    // an empty value in the reply leaves the earlier
                                                    // download address in place for downloadSoftware.
                                                    UpdateConstants.BASE_URL_ALT = downloadUrl;
                                                }
                                            }

                                            if (jsonObject1.has(UpdateConstants.PARAM_VERSION)) {
                                                latestVersion = jsonObject1.getString(UpdateConstants.PARAM_VERSION);
                                            }

                                            if (jsonObject1.has(UpdateConstants.PARAM_UPDATE_INFO)) {
                                                latestVersionCode = jsonObject1.getString(UpdateConstants.PARAM_UPDATE_INFO);
                                            }

                                            if (jsonObject1.has(UpdateConstants.PARAM_FORCE_UPDATE)) {
                                                forceUpdate = jsonObject1.getBoolean(UpdateConstants.PARAM_FORCE_UPDATE);
                                            } else {
                                                forceUpdate = false;
                                            }

                                            if (null != callback) {
                                                // Version and info are joined with a colon, e.g.
                                                // version "2.1" and info "fixes" give "2.1:fixes".
                                                // downloadUrl keeps its earlier value when the reply
                                                // had no address key.
                                                String msg = latestVersion + ":" + latestVersionCode;
                                                UpdateResult updateResult = new UpdateResult(needUpdate, downloadUrl, latestVersion, latestVersionCode, forceUpdate);
                                                callback.dispatch(1000, msg, updateResult);
                                            }

                                        } else {
                                            Log.e("getUpdateStatus", "jsonObject.has(datas) false ");
                                            MzLog.logDebug("GrayscaleUpdate->getUpdateStatus jsonObject.has(datas) false ");

                                            // A 1000 reply without datas is reported with code
                                            // 1000 itself, so callers must look at the null result
                                            // to tell it apart from success.
                                            reportCheckFailure(1000, "JsonObject not has(datas)", callback);
                                        }

                                    } else if (successCode.equals("1010")) {
                                        MzLog.logDebug("GrayscaleUpdate->当前已经是最新版本 ");

                                        // sendEmptyMessageAtTime takes an absolute uptime, and 100
                                        // ms after boot is already past, so the message is handled
                                        // as soon as the looper reaches it. Case 6 there stops
                                        // UpdateLocationService.
                                        uiHandler.sendEmptyMessageAtTime(6, 100);

                                        callback.dispatch(1010, "当前已经是最新版本", null);

                                    } else if (successCode.equals("1020")) {
                                        MzLog.logDebug("GrayscaleUpdate->没有符合更新的版本 ");

                                        // Same timing as the 1010 branch; case 7 only stops the
                                        // service and logs.
                                        uiHandler.sendEmptyMessageAtTime(7, 100);

                                        callback.dispatch(1020, "没有符合更新的版本", null);

                                    } else {
                                        try {
                                            // The server code becomes the callback code and msg
                                            // becomes the text, e.g. code "2001" with msg "denied"
                                            // dispatches 2001. A non-numeric code makes parseInt
                                            // throw, and this catch only prints the trace, so
                                            // neither the callback nor the dialog runs on that
                                            // path.
                                            reportCheckFailure(Integer.parseInt(successCode), message, callback);

                                        } catch (Exception e) {
                                            e.printStackTrace();
                                        }
                                    }

                                }else {
                                    // A 200 reply whose JSON lacks code is treated as a failure
                                    // with code 1.
                                    reportCheckFailure(1,  "返回的JSON结构中没有code" ,callback);
                                }

                            } catch (Exception e) {
                                e.printStackTrace();
                                Log.e("getUpdateStatus", "Exception :" + e.toString());
                                MzLog.logDebug("GrayscaleUpdate->getUpdateStatus Exception " + e.getMessage());

                                // Catches parse errors, type mismatches and body read failures
                                // from the whole 200 branch, and reports them with code 1 and the
                                // exception text.
                                reportCheckFailure(1, e.toString(), callback);

                            }

                        } else {
                            reportCheckFailure(1, "返回code = " + s, callback);

                        }
                    }
                }

        );

    }

    /**
     * Gives the caller the failure code with a null result. After one second it then shows an
     * error dialog through uiHandler case 2 with arg1 set to 1, which also stops
     * UpdateLocationService; arg2 repeats the code. The dialog is posted even when callback is
     * null.
     */
    private void reportCheckFailure(int what, String message, ResultCallback<UpdateResult> callback) {
        if (null != callback) {
            callback.dispatch(what, message, null);

        }

        Message msg1 = Message.obtain();
        msg1.what = 2;
        msg1.obj = "检查更新失败，返回：" + message;
        msg1.arg1 = 1;
        msg1.arg2 = what;
        uiHandler.sendMessageDelayed(msg1, 1000);

    }


    /**
     * handleMessage runs on the constructing thread's looper, which lets the network callbacks
     * hand UI work to that thread. what chooses the action: 1 shows an error dialog, 2 shows a
     * download or error dialog depending on arg1, and 6 and 7 only stop the service.
     */
    private Handler uiHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (context == null) {
                return;
            }
            switch (msg.what) {
                // Case 1 comes from reportUploadFailure, whose callers all pass 1 as what. It
                // shows the error dialog without stopping the service.
                case 1:
                    if (msg.arg1 == 1) {
                        //通知用户 操作失败
                        Intent intent = new Intent(context, DialogActivity.class);
                        // NEW_TASK is required to start an activity from a context that is not an
                        // activity, such as an application or service context.
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        intent.putExtra(UpdateConstants.INTENT_TYPE_KEY, UpdateConstants.TYPE_ERROR);
                        intent.putExtra(UpdateConstants.TYPE_MESSAGE, (String) msg.obj);
                        context.startActivity(intent);
                    }
                    break;
                case 2:

                    // arg1 set to 0 builds a download dialog that carries the last location in a
                    // one-item list, plus the version and info from the last check.
                    if (msg.arg1 == 0) {
                        Intent intent = new Intent(context, DialogActivity.class);
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        intent.putExtra(UpdateConstants.INTENT_TYPE_KEY, UpdateConstants.TYPE_DOWNLOAD);
                        ArrayList<Parcelable> list = new ArrayList<Parcelable>();
                        list.add(location);
                        intent.putParcelableArrayListExtra("Location", list);
                        intent.putExtra(UpdateConstants.EXTRA_NEW_VERSION, latestVersion);
                        intent.putExtra(UpdateConstants.EXTRA_UPDATE_INFO, latestVersionCode);
                        context.startActivity(intent);

                    } else if (msg.arg1 == 1) {
                        //通知用户 检查更新失败，请稍后再试
                        Intent intent = new Intent(context, DialogActivity.class);
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        intent.putExtra(UpdateConstants.INTENT_TYPE_KEY, UpdateConstants.TYPE_ERROR);
                        intent.putExtra(UpdateConstants.TYPE_MESSAGE, (String) msg.obj);
                        context.startActivity(intent);

                        // Same absolute-uptime timing as in checkUpdate: 1000 ms after boot has
                        // already passed, so the stop is queued to run right after this dialog is
                        // started.
                        stopHandler.sendEmptyMessageAtTime(1, 1000);
                    }
                    break;
                case 6:
                    stopHandler.sendEmptyMessageAtTime(1, 1000);
                    MzLog.logDebug("当前已是最新版本。");
                    break;
                case 7:
                    stopHandler.sendEmptyMessageAtTime(1, 1000);
                    MzLog.logDebug("没有符合更新的版本。");
                    break;
            }
        }

    };

    /**
     * Any message stops UpdateLocationService; what and the other message fields are ignored.
     * Because it is public, outside code can post to it as well.
     */
    public Handler stopHandler = new Handler() {
        @Override
        @SuppressLint("HandlerLeak")
        public void handleMessage(Message msg) {
            if (context == null) {
                return;
            }
            Intent intent = new Intent(context, UpdateLocationService.class);
            context.stopService(intent);// 停止Service

        }

    };

    /**
     * 上传软件信息
     */
    public void uploadSoftwareInfo(String authCode, String appId, String deviceId, String appType, String exInfo,
                                   String versionCode, Location location, final ResultCallback<String> callback) {

        // Same run-mode choice as checkUpdate: "0" only for the exact setting "test", otherwise
        // "1". The upload runs asynchronously. Success dispatches code 1000 with the whole
        // response JSON as the message, and every failure path goes through reportUploadFailure.
        String test = MapSettings.getInstanceNoContext().getStringOrDefault("SWITCHMODEL", "official");  // 0测试  1正式
        String INITPRODUCTTYPE = null;
        if (test.equals("test")) {
            INITPRODUCTTYPE = "0";

        } else {
            INITPRODUCTTYPE = "1";
        }
        this.location = location;

        // Empty arguments fail synchronously on the calling thread, and location has already been
        // replaced by then.
        if (TextUtils.isEmpty(authCode) || TextUtils.isEmpty(appId) || TextUtils.isEmpty(deviceId) || TextUtils.isEmpty(INITPRODUCTTYPE) || TextUtils.isEmpty(versionCode)) {
            reportUploadFailure(1, "上传软件信息失败，存在使用的参数为空的情况", "", callback);
            return;
        }

        OkHttpClient okHttpClient = new OkHttpClient.Builder()
                .connectTimeout(600, TimeUnit.SECONDS)
                .readTimeout(600, TimeUnit.SECONDS)
                .writeTimeout(600, TimeUnit.SECONDS)
                .retryOnConnectionFailure(true)
                .build();
        String baseUpdatePath = UpdateConstants.BASE_URL;

        // BASE_URL and UPLOAD_APP_INFO_PATH are joined directly, as in checkUpdate.
        String url = baseUpdatePath + UpdateConstants.UPLOAD_APP_INFO_PATH;

        Log.e("uploadSoftwareInfo", "baseUpdatePath: " + baseUpdatePath + "    uploadAppInfo:" + UpdateConstants.UPLOAD_APP_INFO_PATH);
        Log.e("uploadSoftwareInfo", "url: " + url);
        MzLog.logDebug("GrayscaleUpdate->uploadSoftwareInfo  url" + url);

        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put(UpdateConstants.PARAM_AUTH_CODE, authCode);
            jsonObject.put(UpdateConstants.PARAM_APP_ID, appId);
            jsonObject.put(UpdateConstants.PARAM_DEVICE_ID, deviceId);

            if (location != null) {
                jsonObject.put(UpdateConstants.PARAM_LOCATION_LON, "" + location.getLongitude());

                jsonObject.put(UpdateConstants.PARAM_LOCATION_LAT, "" + location.getLatitude());

                String time = DateUtil.formatDate(new java.util.Date(location.getTime()), "yyyy-MM-dd HH:mm:ss");
                jsonObject.put(UpdateConstants.PARAM_LOCATION_TIME, "" + time);

            } else {
                jsonObject.put(UpdateConstants.PARAM_LOCATION_LON, "");

                jsonObject.put(UpdateConstants.PARAM_LOCATION_LAT, "");

                jsonObject.put(UpdateConstants.PARAM_LOCATION_TIME, "");
            }

            /*
             * 手机型号
             */
            jsonObject.put(UpdateConstants.PARAM_DEVICE_MODEL, android.os.Build.MODEL);

            /*
             * 手机品牌
             * */
            jsonObject.put(UpdateConstants.PARAM_DEVICE_BRAND, android.os.Build.BRAND);

            /*
             * 系统版本号
             *
             * */
            jsonObject.put(UpdateConstants.PARAM_SYSTEM_VERSION, android.os.Build.VERSION.RELEASE);

            /*
             * 安卓SDK版本号
             * */
            jsonObject.put(UpdateConstants.PARAM_ANDROID_VERSION, "" + android.os.Build.VERSION.SDK_INT);

            /*
             * APP版本号
             *
             * */
            jsonObject.put(UpdateConstants.PARAM_APP_VERSION, versionCode);


            /*
             * 正式 测试
             *
             * */
            jsonObject.put(UpdateConstants.PARAM_RUN_MODE, INITPRODUCTTYPE);


            // Unlike checkUpdate, the request also carries exInfo. A null exInfo makes org.json's
            // put remove the key instead of storing it.
            jsonObject.put(UpdateConstants.PARAM_EXINFO, exInfo);

        } catch (JSONException e) {
            e.printStackTrace();
        }

        RequestBody requestBody = RequestBody
                .create(MediaType.parse("application/json;charset=utf-8"), jsonObject.toString());
        Request request = new Request.Builder().url(url).post(requestBody).build();

        // As in checkUpdate, both callbacks run on OkHttp's worker thread.
        okHttpClient.newCall(request).enqueue(new Callback() {
                    @Override
                    public void onFailure(Call call, IOException e) {


                        MzLog.logDebug("GrayscaleUpdate->上传软件信息 失败，服务返回信息：" + e.toString());
                        Log.e("uploadSoftwareInfo", "onFailure: " + e.toString());
                        // The text is the fixed prefix plus e.getMessage(), which can be null and
                        // then appears as the word "null".
                        reportUploadFailure(1, "上传软件信息失败，服务返回信息： ", e.getMessage(), callback);
                    }

                    @Override
                    public void onResponse(Call call, Response response) throws IOException {

                        try {
                            int s = response.code();
                            Log.e("uploadSoftwareInfo", "onResponse: " + "code" + s);
                            MzLog.logDebug("GrayscaleUpdate->uploadSoftwareInfo onResponse: " + "code" + s);

                            // Only status 200 is read. Any other status reports its number, e.g.
                            // 503 gives a message ending in "503".
                            if (s == 200) {
                                String string = response.body().string();
                                Log.e("uploadSoftwareInfo", "onResponse: " + "string" + string);
                                MzLog.logDebug("GrayscaleUpdate->uploadSoftwareInfo onResponse: " + "string" + string);

                                try {
                                    JSONObject jsonObject = new JSONObject(string);
                                    /*
                                     * "code": 服务返回结果码
                                     * "msg": 服务返回结果消息
                                     * */
                                    if (jsonObject.has("code")) {

                                        // getString coerces a numeric code to text, e.g. 1000
                                        // becomes "1000", unlike the cast used in checkUpdate.
                                        String successCode = jsonObject.getString("code");
                                        if (successCode.equals("1000")) {
                                            MzLog.logDebug("上传软件信息成功。");
                                            Log.e("uploadSoftwareInfo", "上传软件信息成功");
                                            if (null != callback) {
                                                // On success, the message argument carries the full
                                                // response JSON and the result argument carries a
                                                // fixed success text.
                                                String data = jsonObject.toString();

                                                callback.dispatch(1000, data, "上传软件信息成功");
                                            }

                                        } else {
                                            // msg is optional here; without it, the failure text
                                            // ends right after the code.
                                            String msg = "";
                                            if (jsonObject.has("msg")) {
                                                msg = (String) jsonObject.get("msg");
                                            }
                                            reportUploadFailure(1, "上传软件信息失败，原因：code = " + successCode, msg, callback);

                                        }
                                    } else {
                                        // A 200 reply without code is only logged, and the
                                        // callback is not called on this path.
                                        MzLog.logDebug("GrayscaleUpdate->uploadSoftwareInfo onResponse: " + "jsonObject.has(code) = false");
                                    }
                                } catch (JSONException e) {
                                    e.printStackTrace();

                                    reportUploadFailure(1, "上传软件信息失败，原因：", e.getMessage(), callback);
                                }
                            } else {
                                String errorMessage = "上传软件信息失败，返回code：";
                                reportUploadFailure(1, errorMessage, "" + s, callback);
                            }
                        } catch (Exception e) {
                            // Body read errors and any other exception from the response handling
                            // end here with code 1.
                            e.printStackTrace();

                            reportUploadFailure(1, "上传软件信息失败，原因：", e.getMessage(), callback);
                        }
                    }
                }

        );
    }

    /**
     * The callback always receives code 1 and the string "false" as its result, whatever what is.
     * what only becomes Message.what, which picks the uiHandler case, so passing 1 shows the error
     * dialog without stopping the service. The text is message followed by msg.
     */
    private void reportUploadFailure(int what, String message, String msg, ResultCallback<String> callback) {
        if (null != callback) {
            callback.dispatch(1, message + msg, "false");
        }

        Message msg1 = Message.obtain();
        msg1.what = what;
        msg1.obj = message + msg;
        msg1.arg1 = 1;
        uiHandler.sendMessageDelayed(msg1, 1000);

    }

    /**
     * APK文件下载
     */
    public void downloadSoftware(final ResultCallback<Message> callback) {
        // Downloads the package from UpdateConstants.BASE_URL_ALT. callback is required, since
        // every path calls it without a null check. Each dispatch uses code 1 and passes a Message
        // whose what gives the kind: 1 is a failure with the reason in obj, and 2 is progress with
        // the percent in arg1 and the file path in obj.
        OkHttpClient okHttpClient = new OkHttpClient.Builder()
                .connectTimeout(600, TimeUnit.SECONDS)
                .readTimeout(600, TimeUnit.SECONDS)
                .writeTimeout(600, TimeUnit.SECONDS)
                .retryOnConnectionFailure(true)
                .build();

        String url = UpdateConstants.BASE_URL_ALT;

        MzLog.logDebug("downloadSoftware->url " + url);

        // Rejects an empty address, and also the literal text "null" stored as the address.
        if (TextUtils.isEmpty(url) || null == url || url.equals("null")) {
            Message msg1 = Message.obtain();
            msg1.what = 1;
            msg1.obj = "下载软件失败，失败原因：返回的安装包地址错误";
            callback.dispatch(1, "下载软件失败，失败原因：返回的安装包地址错误", msg1);
            return;
        }

        Request request = new Request.Builder().url(url).build();


        okHttpClient.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                Message msg1 = Message.obtain();
                msg1.what = 1;
                msg1.obj = "下载软件失败，失败原因：" + e.getMessage();
                MzLog.logDebug("下载软件失败，服务返回信息：" + e.getMessage());
                callback.dispatch(1, "下载软件失败，失败原因：" + e.getMessage(), msg1);
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                try {

                    // The Content-Disposition header is read only for logging; the file name does
                    // not come from it.
                    Headers s1 = response.headers();
                    String s;
                    s = s1.get("Content-Disposition");
                    Log.e("uploadSoftwareInfo", "s1:   " + s + "");

                    Log.e("uploadSoftwareInfo", "headers:   " + s1.toString() + "       " + "response.toString()" + response.toString() + "   response.message()" + response.message());


                    int sCode = response.code();
                    Log.e("uploadSoftwareInfo", "downloadSoftware:  code  " + sCode);

                    if (response.isSuccessful()) {
                        ResponseBody body = response.body();
                        // OkHttp reports -1 when the length is unknown, e.g. a chunked reply. That
                        // case, and a length of zero, go to the size failure branch, because the
                        // progress percent needs a known total.
                        long contentLength = body.contentLength();
                        Log.e("uploadSoftwareInfo", "contentLength :  " + contentLength);
                        if (contentLength > 0) {


                            // A null context ends the download silently, with no callback.
                            if (context == null) {
                                return;
                            }


                            InputStream inputStream = body.byteStream();//获取下载输入流

                            long downloadSize = 0;//当前下载长度

                            int lenght = 0;

                            // The file name is the stored user id, "v" and latestVersion, e.g.
                            // user "42" and version "2.1" give "42v2.1.apk". An empty
                            // latestVersion gives "42v.apk".
                            String downLoadFileName = MapSettings.getInstanceNoContext().getUserId() + "v" + latestVersion;

                            byte[] buffer = new byte[1024];
                            String path = null;
                            // From Android N (API 24) on, the file goes in the app's internal
                            // files directory; earlier versions use the configured download
                            // directory through buildApkPath.
                            if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                                String path1 = context.getFilesDir().getAbsolutePath();
                                path1 = path1 + "/" + downLoadFileName + ".apk";
                                path = path1;
                            } else {
                                path = buildApkPath(downLoadFileName + ".apk");
                            }

                            Log.e("uploadSoftwareInfo", "path :  " + path);

                            File file = new File(path);
                            // An existing file of the same name is deleted and recreated, so each
                            // download starts from an empty file.
                            if (file.exists()) {
                                file.delete();
                            }
                            file.createNewFile();
                            FileOutputStream fos = new FileOutputStream(file);

                            // read returns up to 1024 bytes per pass and -1 at end of stream. Each
                            // pass writes exactly the bytes read and then dispatches progress.
                            while ((lenght = inputStream.read(buffer)) != -1) {
                                downloadSize = downloadSize + lenght;
                                Log.e("uploadSoftwareInfo", "downloadSize :  " + downloadSize);
                                fos.write(buffer, 0, lenght);

                                Message msg2 = Message.obtain();
                                msg2.what = 2;
                                // The product is computed as a long before the int cast, so large
                                // files do not overflow. For example, a 3072-byte total gives 33,
                                // 66 and 100 after each 1024-byte chunk.
                                msg2.arg1 = (int) (downloadSize * 100 / contentLength);
                                msg2.obj = path;
                                Log.e("uploadSoftwareInfo", "arg1 :  " + msg2.arg1);
                                // No separate completion dispatch follows. The last progress
                                // message, at 100 when the body matches contentLength, is the only
                                // sign the file is complete, and it is sent before the streams are
                                // closed.
                                callback.dispatch(1, "下载软件中", msg2);

                            }

                            inputStream.close();
                            fos.close();
                            Log.e("uploadSoftwareInfo", "write over :  ");

                        } else {
                            Message msg1 = Message.obtain();
                            msg1.what = 1;
                            msg1.obj = "下载软件失败，失败原因：返回的安装包大小错误 ContentLength = " + contentLength;

                            callback.dispatch(1, "下载软件失败，失败原因：返回的安装包大小错误", msg1);
                        }
                    } else {

                        Message msg1 = Message.obtain();
                        msg1.what = 1;
                        msg1.obj = "下载软件失败，失败原因：Response.isSuccessful() = false";

                        callback.dispatch(1, "下载软件失败，失败原因：返回的安装包大小错误", msg1);
                    }

                } catch (Exception e) {
                    // Any exception while reading, creating or writing the file is reported as a
                    // failure Message, with the exception text in obj.
                    Message msg1 = Message.obtain();
                    msg1.what = 1;
                    msg1.obj = "下载软件失败，失败原因：" + e.getMessage();
                    callback.dispatch(1, "下载软件失败", msg1);
                    e.printStackTrace();
                }

            }
        });
    }

    // 在下载目录下生成安装包路径，父目录不存在时先创建
    public String buildApkPath(String filename) {

        // The parent of the result is the download directory itself. mkdirs also creates any
        // missing ancestors, and the path is returned whether or not creation succeeds.
        String downloadDir = MapSettings.getInstanceNoContext().getDownloadDir();
        File _file = new File(downloadDir, filename);
        if (!_file.getParentFile().exists()) {
            _file.getParentFile().mkdirs();
        }
        return _file.getAbsolutePath();
    }

}
