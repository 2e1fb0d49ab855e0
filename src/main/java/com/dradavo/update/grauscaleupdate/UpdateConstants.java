package com.dradavo.update.grauscaleupdate;

public class UpdateConstants {
    /**
     * Intent type: message
     */
    public static String TYPE_MESSAGE = "MESSAGE";
    /**
     * Intent type: download
     */
    public static String TYPE_DOWNLOAD = "DOWNLOAD";
    /**
     * Intent type: error
     */
    public static String TYPE_ERROR = "ERROR";
    /**
     * Intent type: location update
     */
    public static String TYPE_UPDATE_LOCATION = "UPDATE_LOCATION";

    /**
     * Location completed
     */
    public static int LOCATION_FINISHED_CODE = 2;

    /**
     * Base URL
     */
    public static String BASE_URL = "http://update.example:81/mobile-app";

    /**
     * Alternate Base URL
     */
    public static String BASE_URL_ALT = "http://update.example:81/mobile-app";

    /**
     * Verify if APK needs update
     */
    public static String VERIFY_UPDATE_PATH = "/app/update/v1/verifyAppUpdate";
    /**
     * Upload APP info
     */
    public static String UPLOAD_APP_INFO_PATH = "/app/update/v1/uploadAppInfo";

    /**
     * Upload info key
     */
    public static String PARAM_AUTH_CODE = "auth_code";
    public static String PARAM_APP_ID = "app_id";
    public static String PARAM_DEVICE_ID = "device_id";
    public static String PARAM_RUN_MODE = "run_mode";
    public static String PARAM_LOCATION_LON = "location_lon";
    public static String PARAM_LOCATION_LAT = "location_lat";
    public static String PARAM_LOCATION_TIME = "location_time";
    public static String PARAM_DEVICE_MODEL = "device_model";
    public static String PARAM_DEVICE_BRAND = "device_brand";
    public static String PARAM_ANDROID_VERSION = "android_version";
    public static String PARAM_SYSTEM_VERSION = "system_version";
    public static String PARAM_APP_VERSION = "app_version";
    public static String PARAM_NEED_UPDATE = "need_update";
    public static String PARAM_VERSION = "version";
    public static String PARAM_UPDATE_INFO = "update_info";
    public static String PARAM_DOWNLOAD_ADDRESS = "download_address";
    public static String PARAM_FORCE_UPDATE = "force_update";
    public static String PARAM_EXINFO = "exinfo";

    /**
     * Intent key: type
     */
    public static String INTENT_TYPE_KEY = "IntentType";
    /**
     * Intent extra key: new version
     */
    public static String EXTRA_NEW_VERSION = "NEWVERSION";
    /**
     * Intent extra key: update info
     */
    public static String EXTRA_UPDATE_INFO = "UPDATEINFO";
    /**
     * Intent extra key: force update
     */
    public static String EXTRA_FORCE_UPDATE = "FORCEUPDATE";
}
