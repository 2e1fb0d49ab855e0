package com.calvira.dradavo.track;

import com.calvira.dradavo.database.DatabaseFile;
import com.calvira.dradavo.util.DateUtil;
import com.calvira.dradavo.util.MapSettings;
import com.calvira.dradavo.util.MzLog;

import java.io.File;

/**
 * 轨迹库(基础目录下的 system.db)的管理：打开库、建表，并记录程序启动与会话开始
 */
public class TrackManager {
    private static TrackManager instance;
    private static final DatabaseFile database = new DatabaseFile();
    private static long sessionStartTime;

    private TrackManager() {
    }

    public static synchronized TrackManager getInstance() {
        if (instance == null) {
            instance = new TrackManager();
        }
        return instance;
    }

    public static DatabaseFile getDatabase() {
        return database;
    }

    public static DatabaseFile getStatus() {
        return database;
    }

    /**
     * 库未打开时打开它
     */
    public static synchronized void init() {
        if (!database.isOpen()) {
            openDatabase();
        }
    }

    public static void initialize() {
        init();
    }

    /**
     * 重新打开库
     */
    public static synchronized void restart() {
        database.close();
        openDatabase();
    }

    /**
     * 打开基础目录下的 system.db，并建好轨迹、轨迹点与导航表
     */
    public static synchronized void openDatabase() {
        File dbFile = new File(MapSettings.getInstanceNoContext().getBaseDir() + "/system.db");
        database.open(dbFile);
        database.execSQL("CREATE TABLE IF NOT EXISTS track (id INTEGER PRIMARY KEY AUTOINCREMENT, "
                + "track_create_time TEXT, trackName TEXT, startTime TEXT, endTime TEXT, distance REAL)");
        database.execSQL("CREATE TABLE IF NOT EXISTS trackPoint (id INTEGER PRIMARY KEY AUTOINCREMENT, "
                + "track_create_time TEXT, point_id INTEGER, point_lon REAL, point_lat REAL, point_gpstime TEXT)");
        database.execSQL("CREATE TABLE IF NOT EXISTS navigation (id INTEGER PRIMARY KEY AUTOINCREMENT, "
                + "nav_lon REAL, nav_lat REAL, nav_time TEXT)");
    }

    /**
     * 记录会话开始时间
     */
    public static void recordSessionStart() {
        sessionStartTime = System.currentTimeMillis();
        MzLog.logInfo("会话开始:" + DateUtil.currentTime());
    }

    /**
     * 记录启动程序事件
     */
    public static void recordAppLaunch() {
        MzLog.logInfo("程序启动，会话开始于 " + sessionStartTime);
    }
}
