package cn.dradavo.mapzone.helper2;

import android.content.Context;

import app.upload.model.AttachmentItem;
import cn.dradavo.mapzone.R;
import cn.dradavo.mapzoneloginmodule.LoginInfo;
import cn.dradavo.mapzoneloginmodule.LoginSet;

import com.calvira.dradavo.util.MapSettings;

import java.io.IOException;

import okhttp3.FormBody;
import okhttp3.HttpUrl;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public class ServiceRequests {

    /**
     * 根据方案id查询方案信息
     */
    public static Response getSchemeInfo(String schemeId, LoginInfo loginInfo, OkHttpClient client, Context context) throws IOException {
        // The stored protocol text becomes the URL scheme directly, so it must be "http" or
        // "https" for HttpUrl.parse to accept the URL.
        String http = MapSettings.getInstanceNoContext().getStoredString("USER_SERVICE_TRANSPORT_PROTOCOL");
        Request.Builder builder = new Request.Builder();
        // HttpUrl.parse returns null for a malformed URL, in which case the newBuilder call on the
        // same line throws NullPointerException.
        HttpUrl.Builder buildNewUrl = HttpUrl.parse(http + "://" + ServiceConfig.getServiceIp() + "/" + ServiceConfig.defaultServiceName + "/v1/scheme_info.do").newBuilder();
        buildNewUrl.addQueryParameter("scheme_id", schemeId);
        buildNewUrl.addQueryParameter("token", loginInfo.getToken());
        buildNewUrl.addQueryParameter("user_id", loginInfo.getUserID());
        builder.url(buildNewUrl.build());
        builder.addHeader("appCode", context.getResources().getString(R.string.secondary_mapzone_id));
        // The call blocks the calling thread until the response headers arrive.
        return client.newCall(builder.build()).execute();
    }

    /**
     * 获取方案列表
     */
    public static Response getSchemes(LoginInfo loginInfo, String tokenKey,Context context,OkHttpClient client) throws IOException {
        String http = MapSettings.getInstanceNoContext().getStoredString("USER_SERVICE_TRANSPORT_PROTOCOL");
        Request.Builder builder = new Request.Builder();
        HttpUrl.Builder buildNewUrl = HttpUrl.parse(http + "://" + ServiceConfig.getServiceIp() + "/" + ServiceConfig.defaultServiceName + "/v1/schemes.do").newBuilder();
        buildNewUrl.addQueryParameter("token", loginInfo.getToken());
        buildNewUrl.addQueryParameter("user_id", loginInfo.getUserID());
        // The caller chooses the name of this query parameter, and its value is the same app id
        // that is also sent in the appCode header.
        buildNewUrl.addQueryParameter(tokenKey,context.getResources().getString(R.string.secondary_mapzone_id));
        builder.url(buildNewUrl.build());
        builder.addHeader("appCode",context.getResources().getString(R.string.secondary_mapzone_id));
        return client.newCall(builder.build()).execute();
    }



    /**
     * 获取指定范围信息
     */
    public static Response getScopeInfo(AttachmentItem attachmentItem, String schemeId, LoginInfo logininfo,Context context,OkHttpClient client) throws IOException {
        String http = MapSettings.getInstanceNoContext().getStoredString("USER_SERVICE_TRANSPORT_PROTOCOL");
        // The parameters go in a multipart form body, and the token is sent twice: as a form field
        // and as the Authorization header.
        MultipartBody requestBody = new MultipartBody.Builder()
                .setType(MultipartBody.FORM)
                .addFormDataPart("token", logininfo.getToken())
                .addFormDataPart("user_id", logininfo.getUserID())
                .addFormDataPart("scheme_id", schemeId)
                .addFormDataPart("scope", attachmentItem.getExtra().toString())
                .build();

        // The scope field is attachmentItem.getExtra().toString(), so the item's extra must not be
        // null.
        okhttp3.Request request = new okhttp3.Request.Builder().addHeader("Authorization", logininfo.getToken())
                .addHeader("appCode",context.getResources().getString(R.string.secondary_mapzone_id))
                .url(http + "://" + ServiceConfig.getServiceIp() + "/" + ServiceConfig.defaultServiceName + "/v1/scope.do").post(requestBody).build();
        return client.newCall(request).execute();
    }

    /**
     * 根据方案id获取任务
     */
    public static Response getMissions(String schemeId,Context context,OkHttpClient client) throws IOException {
        String http = MapSettings.getInstanceNoContext().getStoredString("USER_SERVICE_TRANSPORT_PROTOCOL");
        // The credentials come from the global LoginSet.userLogin login rather than a parameter,
        // so a user must be logged in before this call; the body is URL-encoded rather than
        // multipart.
        FormBody body = new FormBody.Builder()
                .add("token", LoginSet.userLogin.getLoginInfo().getToken())
                .add("user_id", LoginSet.userLogin.getLoginInfo().getUserID())
                .add("scheme_id", schemeId)
                .build();
        okhttp3.Request request = new okhttp3.Request.Builder()
                .addHeader("appCode",context.getResources().getString(R.string.secondary_mapzone_id))
                .url(http + "://" + ServiceConfig.getServiceIp() + "/" + ServiceConfig.defaultServiceName + "/v1/missions.do")
                .post(body).build();
        return client.newCall(request).execute();
    }


    /**
     * 获取指定方案和范围内任务id
     */
    public static Response getMissionIdBySchemeAndScopes(String scopes, String schemeId, LoginInfo logininfo,Context context,OkHttpClient client) throws IOException {
        String http = MapSettings.getInstanceNoContext().getStoredString("USER_SERVICE_TRANSPORT_PROTOCOL");
        // The scopes string is sent exactly as the caller passes it, with no splitting or encoding
        // applied beyond the multipart form.
        MultipartBody requestBody = new MultipartBody.Builder()
                .setType(MultipartBody.FORM)
                .addFormDataPart("token", logininfo.getToken())
                .addFormDataPart("user_id", logininfo.getUserID())
                .addFormDataPart("scheme_id", schemeId)
                .addFormDataPart("scopes", scopes)
                .build();

        // Sends the token in the Authorization header as well as in the form body, as getScopeInfo
        // does.
        okhttp3.Request request = new okhttp3.Request.Builder().addHeader("Authorization", logininfo.getToken())
                .addHeader("appCode",context.getResources().getString(R.string.secondary_mapzone_id))
                .url(http + "://" + ServiceConfig.getServiceIp() + "/" + ServiceConfig.defaultServiceName + "/v1/getMissionIdBySchemeAndScopes.do").post(requestBody).build();
        return client.newCall(request).execute();
    }

}
