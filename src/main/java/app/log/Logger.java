/*
 * Keeps a global static output level, default 4, and two static logging entry points; log formats
 * the current time as hours, minutes, seconds and milliseconds only when the level is 3 or more.
 */
package app.log;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * 日志工具类
 */
public class Logger {

    /**
     * 日志输出级别
     */
    public static int level = 4;

    public static void log(String message, Object source, String action, String detail) {
        // 1.判断当前输出级别
        if (level >= 3) {
            // 当前只生成时间戳，未输出
            Date today = new Date();
            SimpleDateFormat format = new SimpleDateFormat("HH:mm:ss SSS");
            String timestamp = format.format(today);
        }
    }

    public static void logMessage(String message, String action) {
    }
}
