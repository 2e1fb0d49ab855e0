/*
 * Submits user feedback through CrashLogUploader. The contact is prefixed to the content as its
 * own line. When isUploadLog is set, the most recently modified regular file in the log directory
 * is attached. Any exception from the upload becomes false.
 */
package cn.dradavo.mapzone.helper2;

import android.content.Context;

import com.calvira.dradavo.error.report.CrashLogUploader;
import com.calvira.dradavo.util.MapSettings;

import java.io.File;

/**
 * 提交意见反馈：内容、联系方式，选中时附上最新的日志文件
 */
public class UpgradeGate {

    public Boolean checkUpgradeAllowed(String userTel, boolean isUploadLog, Context context, String content) {
        String logPath = null;
        if (isUploadLog) {
            File[] logs = new File(MapSettings.getInstanceNoContext().getLogDir()).listFiles();
            File latest = null;
            // listFiles returns null when the directory is missing or unreadable, which leaves
            // logPath null and attaches nothing.
            if (logs != null) {
                for (File log : logs) {
                    // Subdirectories are skipped, and on equal timestamps the file listed first
                    // wins.
                    if (log.isFile() && (latest == null || log.lastModified() > latest.lastModified())) {
                        latest = log;
                    }
                }
            }
            logPath = latest == null ? null : latest.getAbsolutePath();
        }
        try {
            // The first argument is always true here, unlike FeedbackMailer, where the caller
            // chooses it.
            return new CrashLogUploader().upload(true, "联系方式:" + userTel + "\n" + content, logPath, context);
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }
}
