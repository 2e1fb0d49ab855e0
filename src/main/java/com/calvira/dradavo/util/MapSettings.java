/*
 * Holds the app's settings in one shared instance. Folder paths are built on a storage root,
 * per-project map state and user options are kept in a private SharedPreferences file, and
 * runtime-only values such as the current project and user id live in fields. getInstance(Context)
 * has to create the instance before any preference-backed method runs, because whichever factory
 * runs first fixes the instance and the no-context one builds it without preferences. Each saveX
 * call writes with apply() and then tells each registered SettingListener, in the order they were
 * added, on the calling thread.
 */
package com.calvira.dradavo.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Environment;
import android.text.TextUtils;

import com.calvira.dradavo.common.EnvironmentStore;
import com.calvira.dradavo.track.TrackManager;

import cn.dradavo.mapzoneloginmodule.DESedeUtil;

import java.io.File;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

@SuppressWarnings("FieldCanBeLocal")
public class MapSettings implements Serializable, StorageInit {
    /**
     * Set by whichever factory is called first; neither factory replaces it afterwards.
     */
    private static MapSettings objInstance = null;
    private String attachmentFolderName = "附件";

    /**
     * Listeners stay registered for the life of the instance, in the order they were added.
     */
    private List<SettingListener> listeners = new ArrayList<>();

    private MapSettings() {
    }

    private java.lang.String dataFolderName = "数据";
    private java.lang.String unattachedFolderName = "未挂接表";
    private java.lang.String rootFolderName = "mapzone3";
    private String productName = "product";//登录身份

    /**
     * Returns the existing instance if there is one. Otherwise it builds one with no Context or
     * preferences, so getInstance(Context) has to run first for the preference and path methods
     * that need them.
     */
    public static MapSettings getInstanceNoContext() {

        if (objInstance == null) {
            objInstance = new MapSettings();
        }
        return objInstance;
    }


    /**
     * 获取视频存储目录
     */
    public String getVideoDir(String cellfield, String tableName) {
        String audioDir;
        // There are three cases, shared by the audio and photo getters. With no project, files go
        // under the global attachment folder; with a project but a missing table or field, they go
        // under the project's unattached folder; otherwise they go under table/field. For project
        // dir "/sd/p", table "T" and field "c" this gives "/sd/p/附件/T/c/视频/".
        if (TextUtils.isEmpty(project)) {
            audioDir = getAttachmentDir() + "/视频/";
        } else if (TextUtils.isEmpty(cellfield) || TextUtils.isEmpty(tableName)) {
            audioDir = getProjectDir()
                    + java.io.File.separator
                    + attachmentFolderName
                    + java.io.File.separator
                    + unattachedFolderName + "/视频/";
        } else {
            audioDir = getProjectDir()
                    + java.io.File.separator
                    + attachmentFolderName
                    + java.io.File.separator
                    + tableName + java.io.File.separator + cellfield + "/视频/";
        }
        return audioDir;
    }

    /**
     * 获取音频文件存储目录
     */
    public String getAudioDir(String cellfield, String tableName) {
        String audioDir;
        // Same three-way choice as getVideoDir, ending in the recording folder.
        if (TextUtils.isEmpty(project)) {
            audioDir = getAttachmentDir() + "/录音/";
        } else if (TextUtils.isEmpty(cellfield) || TextUtils.isEmpty(tableName)) {
            audioDir = getProjectDir()
                    + java.io.File.separator
                    + attachmentFolderName
                    + java.io.File.separator
                    + unattachedFolderName + "/录音/";
        } else {
            audioDir = getProjectDir()
                    + java.io.File.separator
                    + attachmentFolderName
                    + java.io.File.separator
                    + tableName + java.io.File.separator + cellfield + "/录音/";
        }
        return audioDir;
    }

    /**
     * 获取图片文件存储目录
     */
    public String getPhotoDir(String cellfield, String tableName) {
        String photoDir;
        // Same three-way choice, ending in the photo folder; the first branch ignores the table
        // and field even when they are given.
        if (TextUtils.isEmpty(project)) {
            photoDir = getAttachmentDir() + "/照片/";
        } else if (TextUtils.isEmpty(cellfield) || TextUtils.isEmpty(tableName)) {
            photoDir = getProjectDir() + File.separator
                    + attachmentFolderName + File.separator
                    + unattachedFolderName + "/照片/";
        } else {
            photoDir = getProjectDir() + File.separator
                    + attachmentFolderName + File.separator + tableName
                    + File.separator + cellfield + "/照片/";
        }
        return photoDir;
    }

    /**
     * 获取工程存储根目录
     */
    public String getProjectDir() {
        // The project root is derived once from the parent folder of the saved XML path and then
        // cached, so a later setXmlPath does not move it unless setProjectDir is called. A path
        // with no parent folder gives null, which is tried again on the next call.
        if (TextUtils.isEmpty(projectDir)) {
            projectDir = new File(getXmlPath()).getParent();
        }
        return projectDir;
    }

    /**
     * 设置工程存储根目录
     */
    public void setProjectDir(String projectDirValue) {
        projectDir = projectDirValue;
    }


    public String getTempDir() {
        return tempDir;
    }

    public void setTempDir(String tempDir) {
        this.tempDir = tempDir;
    }

    /**
     * Like rootPath, dataDir, project, userId and the other setter-backed fields, these live only
     * in memory and start out null in each new process.
     */
    private String tempDir;
    private String exportDir;

    public String getExportDir() {
        return exportDir;
    }

    public void setExportDir(String exportDir) {
        this.exportDir = exportDir;
    }

    private String rootPath;
    private String dataDir;

    public String getRootPath() {
        return rootPath;
    }

    public void setRootPath(String rootPath) {
        this.rootPath = rootPath;
    }

    /**
     * 获取输入数据文件存储根目录
     */
    public String getDataDir() {
        return dataDir;
    }

    public void setDataDir(String dataDir) {
        this.dataDir = dataDir;
    }

    private String projectDir;

    private Context context;


    /**
     * Current project name. It prefixes the preference keys of the map center and scale, so each
     * project keeps its own view, and an empty value sends media to the global attachment folder.
     */
    private String project;

    public String getProject() {
        return project;
    }

    public void setProject(String project) {
        this.project = project;
    }

    public String getStoredString(String key) {
        // A missing key reads as an empty string, not null.
        return preferences.getString(key, "");
    }


    private void notifyListeners(String key, Object value) {
        for (SettingListener listener : listeners) {
            listener.onSettingChanged(key, value);
        }
    }

    // 添加监听器
    public void addListener(SettingListener listener) {
        // Duplicates are found with equals, so adding the same listener twice registers it once.
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    private SharedPreferences preferences;
    private EnvironmentStore spatialReferenceManager;

    private MapSettings(Context context) {
        this.context = context;
        String preferenceFile = "MAPZONE_3_SETTING";

        // MODE_PRIVATE keeps the file to this app; every getter and saveX below goes through this
        // one file.
        preferences = this.context.getSharedPreferences(preferenceFile,
                Context.MODE_PRIVATE);


        spatialReferenceManager = EnvironmentStore.getInstance();
    }

    public Context getContext() {
        return context;
    }


    /**
     * 获取用户目录
     */
    public String getUserDir() {
        return getBaseDir() + "/用户/";
    }


    public String getDataFolderPath() {
        return getBaseDir() + java.io.File.separator + dataFolderName + java.io.File.separator;
    }

    public String getDownloadDir() {
        return getBaseDir() + java.io.File.separator + "Download" + java.io.File.separator;
    }


    public void setRootFolderName(String rootFolderName) {
        this.rootFolderName = rootFolderName;
    }

    private String customBaseDir;


    public String getBaseDir() {
        // A non-empty custom base takes the place of the default root, which is external storage
        // plus rootFolderName. rootFolderName is read on each call, so setRootFolderName moves
        // every folder built on getBaseDir at once.
        if (!TextUtils.isEmpty(customBaseDir)) return customBaseDir;
        else
            return Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator + rootFolderName;
    }

    private String offlineRoot;

    public String getOfflineRoot() {
        return offlineRoot;
    }

    public void setOfflineRoot(String offlineRoot) {
        this.offlineRoot = offlineRoot;
    }

    public String getOfflineMapDir() {
        int dirType = getOfflineDirType();
        // Type 0 uses the base folder, and type 1, the stored default, uses offlineRoot; any other
        // stored value falls back to the base folder. With type 1 and offlineRoot "/mnt/ext" the
        // result is "/mnt/ext/离线地图/".
        if (dirType == 0) {
            return getBaseDir() + "/离线地图/";
        } else if (dirType == 1) {
            return getOfflineRoot() + "/离线地图/";
        }
        return getBaseDir() + "/离线地图/";
    }

    public int getOfflineDirType() {
        return getIntSetting("offline_dir_type", 1);
    }

    public void setOfflineDirType(int type) {
        saveInt("offline_dir_type", type);
    }

    private String videoRoot;

    public void setVideoRoot(String videoRoot) {
        this.videoRoot = videoRoot;
    }

    public String getVideoRoot() {
        return videoRoot;
    }


    public java.lang.String getConfigDir() {
        return getBaseDir() +"/config/";
    }


    public String getLogDir() {
        return getBaseDir() + "/日志/";
    }

    public String getBackupDir() {
        return getBaseDir() + "/备份/";
    }

    public void setProductName(String productName) {
        this.productName = productName;
    }

    public String getProductName() {
        return productName;
    }

    public String getHistoryDir() {
        return getBaseDir() + "/历史/";
    }

    public String getAttachmentDir() {
        return getBaseDir() + java.io.File.separator + attachmentFolderName + java.io.File.separator;
    }

    public void setAttachmentFolderName(String attachmentFolderName) {
        this.attachmentFolderName = attachmentFolderName;
    }

    public String getAttachmentFolderName() {
        return attachmentFolderName;
    }

    public String getFormDir() {
        return getBaseDir() + "/表单/";
    }

    public String getImageDir() {
        return getBaseDir() + "/影像/";
    }

    public String getNodeExportDir() {
        return getBaseDir() + "/节点列表导出/";
    }

    public String getRootFolderName() {
        return rootFolderName;
    }

    public String getTrackDir() {
        return getBaseDir() + "/轨迹/";
    }

    public String getGdalDataDir() {
        return getBaseDir() + "/gdal_data/";
    }

    public String getMapCacheDir() {
        return getBaseDir() + "/地图缓存/";
    }

    /**
     * 保存当前地图中心坐标
     *
     * @param x
     * @param y
     * @param srid
     */
    public void saveMapCenter(double x, double y, int srid) {
        // A center of exactly (0, 0) is not stored, so the earlier center for this project
        // survives. Keys are the project name plus a suffix: project "A" writes "AcenterX",
        // "AcenterY" and "Asrid".
        if (x == 0 && y == 0) return;
        saveString(this.project + "centerX", x + "");
        saveString(this.project + "centerY", y + "");
        saveString(this.project + "srid", srid + "");
    }

    public void saveMapScale(double scale) {
        // Stored as text under the project-prefixed key, like the center.
        saveString(this.project + "mapScale", scale + "");
    }

    public double[] getMapCenter() {
        double[] center = new double[3];
        // Each value defaults to "0", so a project with no saved view reads as {0, 0, 0}; the srid
        // comes back as a double in center[2].
        center[0] = Double
                .parseDouble(preferences.getString(this.project + "centerX", "0"));
        center[1] = Double.parseDouble(
                preferences.getString(this.project + "centerY", "0"));
        center[2] = Double.parseDouble(
                preferences.getString(this.project + "srid", "0"));
        return center;
    }

    public double getMapScale() {
        return Double.parseDouble(preferences.getString(this.project + "mapScale", "0"));
    }

    /**
     * Runtime flag only; it is never saved to preferences.
     */
    private boolean mapPaused = false;


    public void setOnlineTileUseCache(boolean cache) {
        saveBoolean("ONLINE_TILE_IS_USE_CACHE_BOOLEAN", cache);
    }

    public void setOnlineTileUploadOnlyWifi(boolean wifi) {
        saveBoolean("ONLINE_TILE_UPLOAD_ONLY_WIFI_BOOLEAN", wifi);
    }

    public void saveString(String key, String value) {
        // apply() updates the in-memory preferences at once and writes the file in the background,
        // so listeners notified next already see the new value through the getters.
        preferences.edit().putString(key, value).apply();
        // 通知监听器
        notifyListeners(key, value);
    }

    public void saveInt(String key, int value) {
        preferences.edit().putInt(key, value).apply();
        // 通知监听器
        notifyListeners(key, value);
    }

    public void saveBoolean(String key, boolean value) {
        preferences.edit().putBoolean(key, value).apply();
        // 通知监听器
        notifyListeners(key, value);
    }

    public void saveFloat(String key, float value) {
        preferences.edit().putFloat(key, value).apply();
        // 通知监听器
        notifyListeners(key, value);
    }

    public void saveLong(String key, long value) {
        preferences.edit().putLong(key, value).apply();
        // 通知监听器
        notifyListeners(key, value);
    }

    public int getIntSetting(String key, int defaultValue) {
        return preferences.getInt(key, defaultValue);
    }

    public float getFloatSetting(String key, float defaultValue) {
        return preferences.getFloat(key, defaultValue);
    }

    /**
     * A missing boolean key reads as false.
     */
    public boolean getBooleanSetting(String key) {
        return getBooleanSettingOrDefault(key, false);
    }

    public boolean getBooleanSettingOrDefault(String key,
                                              boolean defaultValue) {
        return preferences.getBoolean(key, defaultValue);
    }

    /**
     * A missing key reads as 0.
     */
    public long getLongSetting(String key) {
        return preferences.getLong(key, 0);
    }

    public long getLongSettingOrDefault(String key, long defaultValue) {
        return preferences.getLong(key, defaultValue);
    }

    public String getStringOrDefault(String key, String defaultValue) {
        return preferences.getString(key, defaultValue);
    }

    /**
     * Number of whole days after which getLoginName forgets the stored login name.
     */
    private int loginExpireDays = 30;

    public EnvironmentStore getSpatialReferenceManager() {
        return spatialReferenceManager;
    }

    public void saveLoginName(String loginName) {
        // The login time is saved before the name, so getLoginName measures expiry from this call.
        saveLong("lastLoginTime", System.currentTimeMillis());
        saveString("LOGIN_NAME_KEY", loginName);
    }


    public void setLoginPassword(String loginPassword) {
        saveString("LOGIN_PASSWORD_KEY", DESedeUtil.get3DesString(loginPassword));
    }

    private String userId;

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public boolean isMapTransparent() {
        return getBooleanSettingOrDefault("MAP_TRANSPARENT_BOOLEAN", false);
    }

    public void setMapTransparent(boolean value) {
        saveBoolean("MAP_TRANSPARENT_BOOLEAN", value);
    }

    /*获取登录记录*/
    public String getLoginName() {
        String name = getStoredString("LOGIN_NAME_KEY");
        // An empty name, or a name saved with no recorded login time, is returned as it is.
        if (TextUtils.isEmpty(name)) {
            return name;
        }
        long lastTime = getLongSettingOrDefault("lastLoginTime", -1);
        if (lastTime == -1) {
            return name;
        }
        long diff = System.currentTimeMillis() - lastTime;
        // Whole days, by integer division. 30 days and 5 hours since login gives 30, which reaches
        // loginExpireDays and clears the stored name; 29 days and 23 hours gives 29 and keeps it.
        long days = diff / (1000 * 60 * 60 * 24);
        if (loginExpireDays <= days) {
            name = "";
            // Once the stored name is cleared, later calls return early at the empty check.
            saveString("LOGIN_NAME_KEY", "");
        }
        return name;
    }

    public String getXmlPath() {
        String key = context.getPackageName() + "_XMLPATH";
        // The package-scoped key comes first. The shared "XMLPATH" key is used only when the
        // package-scoped one was never set: a path cleared with setXmlPath("") stays cleared.
        String path = getStringOrDefault(key, null);
        if (path == null)
            path = getStringOrDefault("XMLPATH", "");
        return path;
    }


    public void setXmlPath(String value) {
        // Writes only the package-scoped key; the shared "XMLPATH" value is left as it is.
        String key = context.getPackageName() + "_XMLPATH";
        saveString(key, value);
    }


    public boolean isGnssIconShown() {
        return getBooleanSettingOrDefault("GNSS_ICON_SHOW_BOOLEAN", true);
    }

    public void setGnssIconShown(boolean value) {
        saveBoolean("GNSS_ICON_SHOW_BOOLEAN", value);
    }

    public int getGnssIconColor() {
        return getIntSetting("GNSS_ICON_SHOW_COLOR", Color.GREEN);
    }

    public void setGnssIconColor(int color) {
        saveInt("GNSS_ICON_SHOW_COLOR", color);
    }


    public TrackManager getTrackManager() {
        return TrackManager.getInstance();
    }


    public void setCrossShown(boolean value) {
        saveBoolean("CROSS_SHOW_BOOLEAN", value);
    }

    public boolean isCrossShown() {
        return getBooleanSettingOrDefault("CROSS_SHOW_BOOLEAN", true);
    }

    public int getCrossShowColor() {
        // 0xFF00FF00 is opaque green in Android's ARGB int format, the same value as Color.GREEN.
        return getIntSetting("CROSS_SHOW_COLOR_INT", 0xFF00FF00);
    }

    public void setCrossShowColor(int color) {
        saveInt("CROSS_SHOW_COLOR_INT", color);
    }

    public static MapSettings getInstance(Context context) {
        // Builds the instance with preferences only if no instance exists yet; a Context passed
        // later is ignored.
        if (objInstance == null) {
            objInstance = new MapSettings(context);
        }
        return objInstance;
    }


    /**
     * Same as getInstanceNoContext(): the instance made by getInstance(Context) at start-up.
     */
    public static MapSettings getInstance() {
        return getInstanceNoContext();
    }

    public boolean isMapPaused() {
        return mapPaused;
    }

    public void setMapPaused(boolean value) {
        mapPaused = value;
    }

    /**
     * 指北针显示
     *
     * @param shown
     */
    public void setCompassViewShown(boolean shown) {
        saveBoolean("COMPASS_VIEW_SHOW_BOOLEAN", shown);
    }

    public boolean isCompassViewShown() {
        return getBooleanSettingOrDefault("COMPASS_VIEW_SHOW_BOOLEAN", false);
    }

    public void setCompassBackgroundColor(int color) {
        saveInt("COMMASS_BACKGROUD_COLOR_INT", color);
    }

    public int getCompassBackgroundColor() {
        return getIntSetting("COMMASS_BACKGROUD_COLOR_INT", Color.BLACK);
    }

    public void setTrackLineCollectionFrequency(String value) {
        saveString("TRACK_LINE_COLLECTION_FREQUENCY_STRING", value);
    }

    public String getTrackCollectionFrequency() {
        // Stored and returned as text, with a default of "5".
        return getStringOrDefault("TRACK_LINE_COLLECTION_FREQUENCY_STRING", "5");
    }

    public void setTrackLineWidth(String value) {
        // The width is stored as a string even though its key ends in _FLOAT, and
        // getTrackLineWidth reads it back as a string with a default of "1".
        saveString("TRACK_LINE_WIDTH_FLOAT", value);
    }


    public void setTrackLineColor(int color) {
        saveInt("TRACK_LINE_COLOR_INT", color);
    }

    public int getTrackLineColor() {
        return getIntSetting("TRACK_LINE_COLOR_INT", Color.WHITE);
    }

    public void setTrackHistoryColor(int color) {
        saveInt("TRACK_LINE_HISTORY_COLOR_INT", color);
    }

    public int getTrackHistoryColor() {
        return getIntSetting("TRACK_LINE_HISTORY_COLOR_INT", Color.BLACK);
    }

    public String getTrackLineWidth() {
        return getStringOrDefault("TRACK_LINE_WIDTH_FLOAT", "1");
    }

    public String getTrackCollectionStepDistance() {
        return getStringOrDefault("TRACK_LINE_COLLECTION_STEP_DISTANCE_STRING", "10");
    }

    public void setTrackCollectionStepDistance(String value) {
        saveString("TRACK_LINE_COLLECTION_STEP_DISTANCE_STRING", value);
    }

    public void setCompassViewColor(int color) {
        saveInt("COMMASS_VIEW_COLOR_INT", color);
    }

    public int getCompassViewColor() {
        return getIntSetting("COMMASS_VIEW_COLOR_INT", Color.BLACK);
    }

    public void setDebugShown(boolean shown) {
        saveBoolean("DEBUG_SHOW_BOOLEAN", shown);
    }

    public boolean isDebugShown() {
        return getBooleanSettingOrDefault("DEBUG_SHOW_BOOLEAN", false);
    }

    public String getSpatialReferenceConfigPath() {
        return getBaseDir() + "/spatialreference.cfg";
    }

    public boolean getBooleanSetting(String key, boolean defaultValue) {
        return getBooleanSettingOrDefault(key, defaultValue);
    }

    /**
     * 外部存储根目录，公共离线影像目录建在其下
     */
    public String getStoragePath() {
        // The bare external storage root, without rootFolderName or any custom base.
        return Environment.getExternalStorageDirectory().getAbsolutePath();
    }

    /**
     * 当前程序的离线影像目录
     */
    public String getOfflineImageDir() {
        // Always the base folder, whatever getOfflineDirType returns; getOfflineMapDir is the
        // getter that follows the type.
        return getBaseDir() + "/离线地图/";
    }

    /**
     * 创建程序使用的各个目录
     */
    public void initDirectories() {
        // The base folder comes first in the list. mkdirs also creates missing parents, and its
        // result is not checked, so a folder that cannot be made is passed over without notice.
        String[] dirs = {getBaseDir(), getConfigDir(), getLogDir(), getBackupDir(), getHistoryDir(),
                getAttachmentDir(), getFormDir(), getImageDir(), getTrackDir(), getMapCacheDir(), getUserDir()};
        for (String dir : dirs) {
            File file = new File(dir);
            if (!file.exists()) {
                file.mkdirs();
            }
        }
    }

    public String getAppName() {
        // Reads this app's launcher label from its ApplicationInfo.
        return context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
    }

    /**
     * 当前工程的数据库(zdb)路径：与工程的 mzmap 文件同目录同名
     */
    public String getCurrentZdbPath() {
        String xmlPath = getXmlPath();
        // The extension of the XML path is replaced with .zdb, so "/sd/p/map.mzmap" gives
        // "/sd/p/map.zdb". With no dot, or a dot only at index 0, ".zdb" is appended instead.
        int dot = xmlPath.lastIndexOf('.');
        return (dot > 0 ? xmlPath.substring(0, dot) : xmlPath) + ".zdb";
    }

    /**
     * Callback for saveX writes; value is the boxed value just saved, such as an Integer for
     * saveInt.
     */
    public interface SettingListener {
        void onSettingChanged(String key, Object value);
    }

}
