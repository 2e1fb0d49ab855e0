/*
 * Installs itself as the process-wide default handler for uncaught exceptions. When one occurs, it
 * writes the stack trace and device details to a new crash log file and closes the open project's
 * data source. It then shuts the application down and ends the process. init should run first so
 * the context used for device details is set; the single instance is built eagerly.
 */
package cn.dradavo.mapzone.helper2;

import android.content.Context;
import android.util.Log;

import cn.dradavo.mapzone.application.MapzoneApplication;

import com.calvira.dradavo.util.AppInstaller;
import com.calvira.dradavo.util.DateUtil;
import com.calvira.dradavo.util.MapSettings;
import com.calvira.dradavo.util.MzLog;

import app.session.SessionCache;
import app.dataset.sqlite.SqliteGeoSource;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.UUID;

public class CrashHandler implements Thread.UncaughtExceptionHandler {
    // 程序的Context对象
    private Context context;

    // 日志目录
    private String logDir;

    /**
     * 单例模式
     */
    private static CrashHandler INSTANCE = new CrashHandler();

    /**
     * 保证只有一个CrashHandler实例
     */
    private CrashHandler() {
        new HashMap<>();
        new SimpleDateFormat("yyyy-MM-dd-HH-mm-ss");
    }

    /**
     * 获取单例
     */
    public static CrashHandler getInstance() {
        return INSTANCE;
    }

    /**
     * 初始化
     */
    public void init(Context context, String logDir) {
        this.context = context;
        this.logDir = logDir;

        //获取系统默认的UncaughtException处理器
        Thread.getDefaultUncaughtExceptionHandler();

        //设置该CrashHandler为程序的默认处理器
        Thread.setDefaultUncaughtExceptionHandler(this);
    }

    /**
     * Passes the logDir this instance already holds, so it keeps whatever an earlier init stored.
     */
    public void initDefault(Context context) {
        init(context, logDir);
    }

    /**
     * 当UncaughtException发生时会转入该函数来处理
     */
    @Override
    public void uncaughtException(Thread thread, Throwable ex) {
        // Each crash goes to its own file in the log directory taken from MapSettings, not from
        // the logDir field. The timestamp plus a random UUID keeps names distinct even for two
        // crashes in the same second.
        String logInfo = Log.getStackTraceString(ex);

        String result = MapSettings.getInstanceNoContext().getLogDir()
                + "CrashLog_" + DateUtil.formatNow("yyyy-MM-dd-HH-mm-ss") + "_"
                + UUID.randomUUID().toString() + ".log";

        writeLogFile(result, logInfo);

        MzLog.logDebug("进入全局异常捕捉：uncaughtException: " + ex.getMessage());

        // The project value is the key under which SessionCache holds the open data source. It is
        // closed here because nothing runs after the process is killed.
        if (MapSettings.getInstanceNoContext().getProject() != null) {
            SqliteGeoSource geoSource = (SqliteGeoSource) SessionCache.getInstance().getObject(MapSettings.getInstanceNoContext().getProject());
            geoSource.close();
        }

        MzLog.logDebug(logInfo);

        // 退出程序
        MapzoneApplication.getInstance().shutdown();
        System.gc();
        // killProcess ends this process, so the System.exit after it is reached only if the kill
        // does not take effect at once.
        android.os.Process.killProcess(android.os.Process.myPid());
        System.exit(1);
    }

    /**
     * 写入日志文件
     *
     * @param logName
     * @param log
     */
    private void writeLogFile(String logName, String log) {
        // Writes the stack trace first, then device details built from the context set in init.
        // I/O failures are only printed, and the writer is closed in finally whether or not
        // writing succeeded.
        FileWriter writer = null;
        try {
            File file = new File(logName);
            // Creates the log directory when it is missing, so even the first crash can be
            // recorded.
            if (!file.getParentFile().exists()) {
                file.getParentFile().mkdirs();
            }
            writer = new FileWriter(file);
            writer.append(log);
            writer.append("\n");
            String deviceInfo = AppInstaller.buildDeviceInfo(context);
            writer.append(deviceInfo);
            writer.append("\n");
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (writer != null) {
                try {
                    writer.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }
}
