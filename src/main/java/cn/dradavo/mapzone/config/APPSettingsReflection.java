/*
 * Reads the app_settings.conf JSON at startup and pushes each setting into shared static fields or
 * singletons used by the camera, map, upload and service code. reflectionConfig loads the text and
 * reads its version. reflectionKeyValue then wraps the parsed object in CustomJSONObject, so
 * absent keys read as empty, zero, false or null instead of throwing. A version switch decides
 * which parsers run, and parseServiceIp then runs for every accepted version. writeLoginServiceIp
 * goes the other way and writes a new service address back into the same file.
 */
package cn.dradavo.mapzone.config;

import android.content.Context;
import android.graphics.Bitmap;
import android.media.CamcorderProfile;
import android.text.TextUtils;

import app.camera.config.CameraConfig;
import app.map.tile.HttpDownloader;

import cn.dradavo.mapzone.helper2.DatabaseIntegrityChecker;
import cn.dradavo.mapzone.helper2.FileUtils;
import cn.dradavo.mapzone.helper2.ServiceConfig;

import com.calvira.dradavo.config.AppConfig;
import com.calvira.dradavo.config.UploadParams;
import com.calvira.dradavo.util.Constants;
import com.calvira.dradavo.util.MapSettings;
import com.tornelor.utils.DataChangeUtils;

import main.com.mapzone_utils_camera.download.CameraParams;
import main.java.com.mz_map_adjunct.AdjunctOption;
import main.java.com.mz_map_adjunct.AdjunctManager;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * app_settings.conf配置内容反射类
 */
public class APPSettingsReflection extends APPConfigUtils {
    /**
     * 配置文件名
     */
    public static final String APP_SETTINGS = "app_settings.conf";

    /***
     * 补充要素 属性中的键 isAllowedDownloadAdjunct
     */
    public static final String JK_ADJUNCT_SETTING = "adjunctSetting";
    /***
     * 超长强制拦截
     */
    public static final String JK_BEYOND_LENGTH_FORCED_INTERCEPTION = "isBeyondLengthForcedInterception";
    /***
     * 数据检查属性中的键 sql：‘待检查的sql’ ，‘errorInfo’检查出错误信息
     */
    public static final String JK_DATA_CHECK_SQL = "dataCheckSql";
    /**
     * 增量还是全量 的键
     */
    public static final String KEY_INCREMENTPACKAGEPATTERN = "IncrementPackagePattern";
    /**
     * 上报模式的key
     */
    public static final String KEY_DATAUPLOADMODE = "dataUpLoadMode";

    /**
     * 重置历史下载方案的key
     */
    public static final String KEY_SCHEME_MODE = "download_data_scheme_mode";

    /**
     * Project name key. parseDownloadDataSchemeMode maps an empty or "project_data" value to
     * "AppService", while parseServiceProjcet passes the raw value on.
     */
    public static final String KEY_USER_SERVICE_PROJCET = "user_service_project";

    /**
     * 服务地址
     */
    public static final String KEY_USER_SERVICE_IP = "user_service_ip";

    /**
     * 服务协议
     */
    public static final String KEY_USER_SERVICE_TRANSPORT_PROTOCOL = "user_service_transport_protocol";

    /**
     * Read from version 1014 up and saved as given, or as an empty string when absent.
     */
    public static final String KEY_UPLOAD_ATTACHMENT_FORMAT = "upLoadAttachmentFormat";

    /**
     * 下载底图使用的 referer 值
     */
    public static final String KEY_LOADED_IMAGE_REFERER = "loaded_image_referer";

    /**
     * 照片删除控制
     */
    public static final String KEY_PHOTO_DELETE_CONTROL = "PhotoDeleteControl";

    /**
     * 比对点查询Id时使用的服务名（项目名）
     */
    public static final String QUERY_BY_GET_DATADETAILS = "interfaceForQueryByGetDataDetails";

    /**
     * 比对点查询坐标时使用的服务名（项目名）
     */
    public static final String QUERY_BY_POINT = "interfaceForQueryByPoint";

    /**
     * 工程方案
     */
    public static final String KEY_SCHEME_PROJECT = "scheme_project";

    public static final String KEY_SCHEME_CREATE_NEW_MISSION = "create_new_mission";

    public static final String KEY_SCHEME_ID = "scheme_id";

    /**
     * 相机模块 配置
     */
    public static final String CAMERA_MODULE_SETTINGS = "camera_module_settings";

    /**
     * Prefix for every failure dialog raised by reflectionConfig; the specific reason is appended
     * after the newline.
     */
    private String errorMessage = "程序启动时配置文件功能加载失败，错误原因：\n";

    /**
     * Only stores the context in the inherited field; nothing is read until reflectionConfig is
     * called.
     */
    public APPSettingsReflection(Context ctx) {
        context = ctx;
    }

    /**
     * 配置补充要素下载
     *
     * @param customJson
     */
    private void parseAdjunctSetting(CustomJSONObject customJson) throws JSONException {
        // Null when adjunctSetting is absent or not an object, and then neither the upload params
        // nor the adjunct options are touched.
        CustomJSONObject adjunctSetting = customJson.getJSONObject(JK_ADJUNCT_SETTING);
        if (adjunctSetting != null) {
            boolean isAllow = adjunctSetting.getBoolean("isAllowedDownloadAdjunct");
            String serviceAddress = adjunctSetting.getString("serviceAddress");
            // An empty or absent serviceAddress falls back to the top-level user_service_ip, so
            // both holders get the main service address.
            if (TextUtils.isEmpty(serviceAddress)) {
                serviceAddress = customJson.getString(KEY_USER_SERVICE_IP);
            }
            String relativePath = adjunctSetting.getString("relativePath");
            // A missing or non-integer downloadMode becomes 0, just as a missing
            // isAllowedDownloadAdjunct becomes false.
            int downLoadMode = adjunctSetting.getInt("downloadMode");
            AdjunctOption adjunctOption = new AdjunctOption(isAllow, serviceAddress, relativePath, downLoadMode);

            // The same four values go to both UploadParams in AppConfig and the AdjunctOption
            // below.
            UploadParams uploadParams = new UploadParams(isAllow, serviceAddress, relativePath, downLoadMode);
            AppConfig.getInstance().setUploadParams(uploadParams);

            AdjunctManager.getInstance().setOptions(adjunctOption);
        }
    }

    /**
     * Reached only for version 1015; returns early when the section is absent or not an object.
     */
    private void parseCameraModuleSettings(CustomJSONObject customJson) {
        if (!customJson.has(CAMERA_MODULE_SETTINGS)) {
            return;
        }
        CustomJSONObject cameraModule = customJson.getJSONObject(CAMERA_MODULE_SETTINGS);
        if (cameraModule == null) {
            return;
        }

        String photoType = cameraModule.getString("photo_type");

        // Accepts jpg, jpeg or webp in any case, with or without a leading dot; any other value,
        // including "" for an absent key, leaves pictureFormat as it was.
        if (photoType.equalsIgnoreCase(".jpg") || photoType.equalsIgnoreCase(".jpeg") || photoType.equalsIgnoreCase("jpg") || photoType
                .equalsIgnoreCase("jpeg")) {
            CameraConfig.pictureFormat = Bitmap.CompressFormat.JPEG;
        } else if (photoType.equalsIgnoreCase(".webp") || photoType.equalsIgnoreCase("webp")) {
            CameraConfig.pictureFormat = Bitmap.CompressFormat.WEBP;
        }
        int pictureQuality = cameraModule.getInt("picture_quality");

        // Zero or negative, including the 0 read for a missing key, keeps the existing quality;
        // for example 85 sets jpegQuality to 85.
        if (pictureQuality > 0) {
            CameraConfig.jpegQuality = pictureQuality;
        }

        int photoDefaultSize = cameraModule.getInt("photo_default_size");
        if (photoDefaultSize > 0) {
            CameraConfig.maxFileSize = photoDefaultSize;
        }

        // Unlike the guarded values above, this and the following fields are assigned
        // unconditionally, so a missing key writes 0 or false.
        CameraConfig.rotation = cameraModule.getInt("photo_min_size");

        CameraConfig.autoSave = cameraModule.getBoolean("is_enable_recording");

        // getString returns "" rather than null for a missing key, so trim cannot fail; an
        // unrecognized size such as "4K" leaves videoQuality unchanged.
        String videoSize = cameraModule.getString("video_size").trim();

        if (videoSize.equalsIgnoreCase("1080P")) {
            CameraConfig.videoQuality = CamcorderProfile.QUALITY_1080P;
        } else if (videoSize.equalsIgnoreCase("720P")) {
            CameraConfig.videoQuality = CamcorderProfile.QUALITY_720P;
        } else if (videoSize.equalsIgnoreCase("480P")) {
            CameraConfig.videoQuality = CamcorderProfile.QUALITY_480P;
        }
        CameraConfig.videoBitRate = cameraModule.getInt("video_bitrate");

        CameraConfig.videoFrameRate = cameraModule.getInt("video_frame_rate");
    }

    private void parseDataCheckSql(CustomJSONObject customJson) throws JSONException {
        if (!customJson.has(JK_DATA_CHECK_SQL)) {
            return;
        }
        // Throws JSONException when the key holds something other than an array.
        JSONArray dataCheckSql = customJson.getJSONArray(JK_DATA_CHECK_SQL);
        if (dataCheckSql != null) {
            List<DatabaseIntegrityChecker.CheckItem> list = new ArrayList<>();
            int length = dataCheckSql.length();
            for (int i = 0; i < length; ++i) {
                // Entries come from a plain JSONArray, so a non-object entry or a missing sql or
                // errorInfo key throws, and reflectionKeyValue reports that as a parse error.
                JSONObject checkItem = dataCheckSql.getJSONObject(i);
                String sql = checkItem.getString("sql");
                String errorInfo = checkItem.getString("errorInfo");
                list.add(new DatabaseIntegrityChecker.CheckItem(sql, errorInfo));
            }
            // An empty array still hands an empty list to the checker.
            DatabaseIntegrityChecker.getInstance().setCheckItems(list);
        }
    }

    /**
     * 配置数据上传模式
     *
     * @param sonNode
     */
    private void parseDataUpLoadMode(CustomJSONObject sonNode) {
        // An absent or non-integer value becomes 0.
        ServiceConfig.state = sonNode.getInt(KEY_DATAUPLOADMODE);
    }

    /**
     * 配置 SchemeModel - 重置历史方案
     *
     * @param customJson
     */
    private void parseDownloadDataSchemeMode(CustomJSONObject customJson) {
        String dataProject = customJson.getString(KEY_USER_SERVICE_PROJCET);
        // An absent key and "project_data" both yield "AppService"; any other non-empty name is
        // used unchanged.
        if ("project_data".equals(dataProject) || TextUtils.isEmpty(dataProject)) {
            dataProject = "AppService";
        }
        ServiceConfig.defaultServiceName = dataProject;
    }

    private void parseGNSSAutoFixDistance(CustomJSONObject customJSONObject) throws JSONException {
        String key = "gnss_auto_fix_distance_range_control";
        if (customJSONObject.has(key)) {
            String density = customJSONObject.getString(key);
            // An empty string skips both writes and leaves the previous values in place.
            if (!density.isEmpty()) {
                float valueFloat = FileUtils.parseFloatSafe(density);
                // 未配置有效值时按 200 保存
                MapSettings.getInstanceNoContext().saveFloat(key, valueFloat == 0 ? 200 : valueFloat);
                // AppConfig receives the parsed value itself, so "0" saves 200 to MapSettings but
                // sets density to 0, while "50" sets both to 50.
                AppConfig.getInstance().setDensity(valueFloat);
            }
        }
    }

    /**
     * 配置上报方式 增量or全量
     *
     * @param valueOf
     */
    private void parseIncrementPackagePattern(CustomJSONObject valueOf) {
        // An absent or non-integer value becomes 0.
        ServiceConfig.serviceType = valueOf.getInt(KEY_INCREMENTPACKAGEPATTERN);
    }

    /**
     * 图片删除控制是否第三方接口
     *
     * @param customJson
     */
    private void parsePhotoDeleteControl(CustomJSONObject customJson) {
        String photoDeleteControl = customJson.getString(KEY_PHOTO_DELETE_CONTROL);
        // An empty or absent value keeps the existing CameraParams.extraString.
        if (!TextUtils.isEmpty(photoDeleteControl)) {
            CameraParams.extraString = photoDeleteControl;
        }
    }

    private void parseQueryByPoint(CustomJSONObject sonNode) {
        // Written unconditionally, so an absent key sets the name to "". The details interface
        // also feeds QueryInterface.secondary, and the point interface feeds
        // QueryInterface.primary.
        APPConfiguration.ProjectConfig.interfaceForQueryGetDataDetails = sonNode.getString(QUERY_BY_GET_DATADETAILS);
        APPConfiguration.ProjectConfig.interfaceForQueryPoint = sonNode.getString(QUERY_BY_POINT);

        Constants.QueryInterface.secondary = sonNode.getString(QUERY_BY_GET_DATADETAILS);
        Constants.QueryInterface.primary = sonNode.getString(QUERY_BY_POINT);
    }

    /**
     * 配置loadImg相关
     *
     * @param sonNode
     */
    private void parseReferer(CustomJSONObject sonNode) {
        String referer = sonNode.getString(KEY_LOADED_IMAGE_REFERER);
        // Only a non-empty referer replaces the downloader's current one.
        if (!TextUtils.isEmpty(referer)) {
            HttpDownloader.loadedImageReferer = sonNode.getString(KEY_LOADED_IMAGE_REFERER);
        }
    }

    /***
     * 配置服务地址
     */
    private void parseServiceIp(CustomJSONObject customJson) throws JSONException {
        String user_service_ip = customJson.getString(KEY_USER_SERVICE_IP);
        // Runs after the version switch, even for 1001; an empty address leaves both AppConfig and
        // ServiceConfig untouched.
        if (!user_service_ip.isEmpty()) {
            AppConfig.getInstance().setToken(user_service_ip);
            ServiceConfig.setServiceIp(user_service_ip);
        }
    }

    /**
     * 配置 SchemeModel - 子工程名
     *
     * @param customJson
     */
    private void parseServiceProjcet(CustomJSONObject customJson) throws JSONException {
        // Passes the raw value, or "" when absent, without the "AppService" fallback that
        // parseDownloadDataSchemeMode applies.
        ServiceConfig.setDataProject(customJson.getString(KEY_USER_SERVICE_PROJCET));
    }

    /**
     * 配置服务传输协议
     *
     * @param customJson
     */
    private void parseTransportProtocol(CustomJSONObject customJson) {
        // Overwrites the "http" default that reflectionKeyValue saves before its switch, but only
        // when the key holds a non-empty value.
        String transportProtocol = customJson.getString(KEY_USER_SERVICE_TRANSPORT_PROTOCOL);
        if (!TextUtils.isEmpty(transportProtocol)) {
            MapSettings.getInstanceNoContext().saveString("USER_SERVICE_TRANSPORT_PROTOCOL", transportProtocol);
        }
    }

    private void parseUpLoadAttachmentFormat(CustomJSONObject customJson) {
        String format = customJson.getString(KEY_UPLOAD_ATTACHMENT_FORMAT);
        // Saved even when the key is absent, which stores an empty string.
        MapSettings.getInstanceNoContext().saveString(DataChangeUtils.uploadAttachmentFormat, format);
    }

    private void parseZQConfig(CustomJSONObject sonNode) {
        String zq_serviceName = sonNode.getString("service_id");
        String zq_servicePath = sonNode.getString("service_path");
        // The two-argument getInt defaults these to 1 rather than 0 when they are missing or not
        // integers.
        int zq_maxDistrictLevel = sonNode.getInt("offline_get_district_data_version", 1);
        int zq_pollingTolerance = sonNode.getInt("download_data_get_district_data_version", 1);

        AppConfig.getInstance().setServiceName(zq_serviceName);
        AppConfig.getInstance().setRestPath(zq_servicePath);
        AppConfig.getInstance().setMaxRetries(zq_maxDistrictLevel);
        AppConfig.getInstance().setPollInterval(zq_pollingTolerance);
    }

    /**
     * Returns "" on success; otherwise it returns a message naming the config file and the reason,
     * which reflectionConfig shows.
     */
    private String reflectionKeyValue(String configJson, int version) {
        JSONObject jsonObject;
        try {
            // A plain JSONObject is used here so that malformed text is reported as invalid JSON
            // before any setting is applied.
            jsonObject = new JSONObject(configJson);
        } catch (JSONException e) {
            e.printStackTrace();
            return APP_SETTINGS + "内容不是正确的Json 文件";
        }

        // Wrapping lets the parsers read absent keys as "", 0, false or null. getJSONArray, and
        // plain objects taken out of arrays, still throw.
        CustomJSONObject jsonConfig = new CustomJSONObject(jsonObject);
        try {
            // Reset to http before parsing, so a file below 1013, or one without a protocol, does
            // not keep an earlier saved value.
            MapSettings.getInstanceNoContext().saveString("USER_SERVICE_TRANSPORT_PROTOCOL", "http");

            // 高版本依次向下贯穿，解析所有低版本支持的配置
            switch (version) {
                // For example, version 1012 runs parseReferer and every case below it down to
                // parseAdjunctSetting. Version 1001 runs none of them, and parseServiceIp still
                // applies afterwards.
                case 1015:
                    parseCameraModuleSettings(jsonConfig);
                case 1014:
                    parseUpLoadAttachmentFormat(jsonConfig);
                case 1013:
                    parseTransportProtocol(jsonConfig);
                case 1012:
                    parseReferer(jsonConfig);
                case 1011:
                    parseDataUpLoadMode(jsonConfig);
                case 1010:
                    parseQueryByPoint(jsonConfig);
                case 1009:
                    parsePhotoDeleteControl(jsonConfig);
                case 1008:
                    parseDownloadDataSchemeMode(jsonConfig);
                case 1007:
                    parseIncrementPackagePattern(jsonConfig);
                case 1006:
                    parseZQConfig(jsonConfig);
                case 1005:
                    parseServiceProjcet(jsonConfig);
                case 1004:
                    parseGNSSAutoFixDistance(jsonConfig);
                    //超长强制拦截
                    if(jsonConfig.has(JK_BEYOND_LENGTH_FORCED_INTERCEPTION)){
                        // Applied only when the key is present, so an absent key leaves the
                        // current MapSettings value; only versions 1004 and up reach this.
                        boolean longLineForcedInterception = jsonConfig.getBoolean(JK_BEYOND_LENGTH_FORCED_INTERCEPTION);
                        MapSettings.getInstanceNoContext().setMapPaused(longLineForcedInterception);
                    }
                case 1003:
                    parseDataCheckSql(jsonConfig);
                case 1002:
                    parseAdjunctSetting(jsonConfig);
                case 1001:
                    break;
                default:
                    // Any version outside 1001 to 1015 is rejected before parseServiceIp runs,
                    // though the http default above has already been saved.
                    return APP_SETTINGS + "配置的版本号错误";

            }
            parseServiceIp(jsonConfig);
        } catch (JSONException e) {
            e.printStackTrace();
            return APP_SETTINGS + "解析JSON出错";
        }
        return "";
    }

    public boolean reflectionConfig() {
        String content = getAPPConfigJson(APP_SETTINGS);
        // Absent or empty content is not treated as an error, and startup continues with the
        // current values.
        if (TextUtils.isEmpty(content)) {
            return true;
        }
        int version = getJsonVersion(content);
        // -1 marks a version that could not be read, and in that case nothing is parsed.
        if (version == -1) {
            showDialog(errorMessage + "从assets中读取" + APP_SETTINGS + "版本号失败");
            return false;
        }
        String resultMessage = reflectionKeyValue(content, version);
        if (!TextUtils.isEmpty(resultMessage)) {
            showDialog(errorMessage + resultMessage);
            return false;
        }
        return true;
    }

    /**
     * Rewrites user_service_ip in the stored config and returns whether the write succeeded; it
     * returns false for empty content or a JSON error.
     */
    public boolean writeLoginServiceIp(String ipValue) {
        String content = getAPPConfigJson(APP_SETTINGS);
        if (TextUtils.isEmpty(content)) {
            return false;
        }

        JSONObject jsonObject;
        try {
            jsonObject = new JSONObject(content);
            // put replaces any existing address.
            jsonObject.put(KEY_USER_SERVICE_IP, ipValue);
            if (jsonObject.has(JK_ADJUNCT_SETTING)) {
                JSONObject setting = jsonObject.getJSONObject(JK_ADJUNCT_SETTING);
                // A missing serviceAddress key reads as empty, as in parseAdjunctSetting.
                if (TextUtils.isEmpty(setting.optString("serviceAddress"))) {
                    AdjunctOption option = AdjunctManager.getInstance().getOptions();
                    if (option != null) {
                        // The in-memory option is updated here, while the file itself is rewritten
                        // below whether or not an option exists.
                        option.setText(ipValue);
                    }
                }
            }
            // Writes the whole object, unchanged keys included, under getConfigPath() and returns
            // FileUtils.writeJson's result.
            return FileUtils.writeJson(jsonObject, new File(getConfigPath()), APP_SETTINGS);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * 增加了Key是否存在的判断
     */
    private class CustomJSONObject extends JSONObject {
        /**
         * Holds the name most recently passed to getBoolean, getString or getJSONObject and is
         * exposed through getKey; getInt, has and getJSONArray do not update it.
         */
        private String key = null;
        private JSONObject jsonObject = null;

        public CustomJSONObject(JSONObject object) {
            // The inherited JSONObject state stays empty, and only the methods overridden here
            // read the wrapped object, so inherited ones such as optString see no keys.
            jsonObject = object;
        }

        @Override
        public boolean getBoolean(String name) {
            key = name;
            if (jsonObject.has(key)) {
                try {
                    return jsonObject.getBoolean(key);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            // Reached for a missing key or a non-boolean value.
            return false;
        }

        @Override
        public int getInt(String name) {
            return getInt(name, 0);
        }

        /**
         * A missing or non-integer value returns defaultValue; the exception is printed, not
         * rethrown.
         */
        public int getInt(String key, int defaultValue) {
            try {
                return jsonObject.getInt(key);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return defaultValue;
        }

        @Override
        public JSONArray getJSONArray(String name) throws JSONException {
            // Not lenient: throws when the key is absent or does not hold an array.
            return jsonObject.getJSONArray(name);
        }

        public String getKey() {
            return key;
        }

        @Override
        public CustomJSONObject getJSONObject(String name) {
            key = name;
            try {
                if (jsonObject.has(key)) {
                    // Returns a new wrapper, so nested sections get the same lenient reads; the
                    // result is null when the key is absent or not an object.
                    return new CustomJSONObject(jsonObject.getJSONObject(key));
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return null;
        }

        @Override
        public String getString(String name) {
            key = name;
            if (jsonObject.has(key)) {
                try {
                    return jsonObject.getString(key);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            // A missing key yields "" and never null.
            return "";
        }

        @Override
        public boolean has(String name) {
            return jsonObject.has(name);
        }
    }
}
