/*
 * Writes a crash report to a new file in the app's log directory and then, depending on the handle
 * type, opens CrashDialog on it. reportCrash builds the text with buildReport, saves it with
 * writeLogFile and passes the returned bare file name to showCrashDialog. ErrorInfo carries the
 * action description, the exception and the handle type, which drive both the report and the
 * dialog message.
 */
package com.calvira.dradavo.error;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.calvira.dradavo.util.AppInstaller;
import com.calvira.dradavo.util.DateUtil;
import cn.dradavo.mapzone.helper2.FileUtils;
import com.calvira.dradavo.util.MapSettings;

import java.io.File;
import java.util.UUID;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;

/**
 * 崩溃报告
 *
 */
public class CrashReporter {
    /**
     * The file name is crash-<random UUID>-<time as yyyy-MM-dd-HH-mm-ss>.mzlog, so two crashes in
     * the same second still get distinct files. The directory is created when missing, and only
     * the name is returned, not the path.
     */
    private static String writeLogFile(String path, String errorLog) {
        String dateTime = DateUtil.formatNow("yyyy-MM-dd-HH-mm-ss");
        final String filePrex = "crash-";
        UUID uuid = UUID.randomUUID();
        final String fileEx = ".mzlog";
        String fileName = filePrex + uuid.toString() + "-" + dateTime + fileEx;
        File logFile = new File(path, fileName);

        if (!logFile.getParentFile().exists()) {
            logFile.getParentFile().mkdirs();
        }

        FileUtils.writeString(errorLog, logFile, false);
        return fileName;
    }

    /**
     * 报告崩溃信息
     * @param errorInfo 错误信息
     * @param context 上下文
     */
    public static void reportCrash(final ErrorInfo errorInfo, final Context context) {

        // run() executes the callable on the caller's thread, so the file is written before get()
        // returns.
        Callable<String> call = new Callable<String>() {
            @Override
            public String call() throws Exception {
                String errorLog = buildReport(context, errorInfo);
                String fileName = writeLogFile(MapSettings.getInstanceNoContext().getLogDir(), errorLog);
                return fileName;
            }
        };
        FutureTask<String> future = new FutureTask<>(call);
        future.run();
        try {
            // If building or writing throws, get() raises ExecutionException, which is printed,
            // and no dialog appears.
            final String fileName = future.get();
            showCrashDialog(context, errorInfo, fileName);
        } catch (ExecutionException e) {
            e.printStackTrace();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    /**
     * Report layout: an "执行动作：" line when the action is non-empty, then the stack trace under
     * "错误信息：" when an exception is set, then a blank line, then the device info.
     */
    private static String buildReport(Context context, ErrorInfo errorInfo) {
        StringBuilder info = new StringBuilder();
        String action = errorInfo.getAction();
        if (!TextUtils.isEmpty(action)) {
            info.append("执行动作：");
            info.append(action);
            info.append("\n");
        }

        Exception exception = errorInfo.exception;
        if (exception != null) {
            info.append("错误信息：\n");
            info.append(Log.getStackTraceString(exception));
            info.append("\n");
        }

        info.append("\n");
        info.append(AppInstaller.buildDeviceInfo(context));
        info.append("\n");

        return info.toString();
    }

    /**
     * 显示对话框
     */
    private static void showCrashDialog(Context context, ErrorInfo errorInfo, String logFileName) {
        if (context == null) {
            return;
        }

        // A null ErrorInfo counts as a forced exit. HANDLE_TYPE_DIALOG and any unknown type show
        // nothing, so only the log file remains.
        int handleType = errorInfo != null ? errorInfo.handleType : ErrorInfo.HANDLE_TYPE_FORCE_EXIT;
        switch (handleType) {
            case ErrorInfo.HANDLE_TYPE_DIALOG:
                // 什么也不做
                break;
            // A forced exit still opens CrashDialog with ENDTYPEFINISH. Its exit button therefore
            // only closes the dialog, and sending feedback finishes it instead of restarting the
            // app.
            case ErrorInfo.HANDLE_TYPE_FORCE_EXIT:
                if (context != null) {
                    // 消息文本
                    String msg = "";
                    // A non-empty action is wrapped in 【】 before the apology, e.g. action "X"
                    // gives "【X】，出现未知错误，很抱歉…".
                    if (errorInfo != null && !TextUtils.isEmpty(errorInfo.action)) {
                        msg += "\u3010" + errorInfo.action + "\u3011\uff0c";  //【
                        msg += "\u51fa\u73b0\u672a\u77e5\u9519\u8bef\uff0c"; //出现未知错误，
                    }
                    msg += "\u5f88\u62b1\u6b49\u7ed9\u60a8\u7684\u4f7f\u7528\u5e26\u6765\u4e0d\u4fbf\uff01" //很抱歉给您的使用带来不便！
                            + "\u8bf7\u8f93\u5165\u51fa\u73b0\u6b64\u9519\u8bef"  //请输入出现此错误
                            + "\u524d\u7684\u64cd\u4f5c\u8fc7\u7a0b\uff0c" //前的操作过程，
                            + "\u70b9\u51fb\u63d0\u4ea4\u9519\u8bef\u4fe1\u606f\uff0c\u4ee5\u5e2e\u52a9\u6211\u4eec\u89e3\u51b3\u95ee\u9898\u3002" //点击提交错误信息，以帮助我们解决问题。
                            + "\n\u5982\u9700\u8981\u5176\u5b83\u5e2e\u52a9\uff0c\u8bf7\u8054\u7cfb\u6280\u672f\u652f\u6301\u4eba\u5458\u3002"; //\n如需要其它帮助，请联系技术支持人员。
                    // 显示错误反馈页面
                    CrashDialog.start(context, logFileName, "ENDTYPEFINISH", msg);
                }
                break;
        }
    }

    /**
     * 错误信息
     */
    public static class ErrorInfo {
        /**
         * 执行的动作
         */
        private String action = "功能";

        /**
         * 异常事件
         */
        private Exception exception;

        /**
         * 异常处理类型
         */
        private int handleType = HANDLE_TYPE_FORCE_EXIT;

        /**
         * 处理类型，提示对话框
         */
        public static final int HANDLE_TYPE_DIALOG = 1;

        /**
         * 处理类型，强制退出应用程序
         */
        public static final int HANDLE_TYPE_FORCE_EXIT = 2;

        /**
         * Passes "" as the action, which replaces the "功能" default. Reports from this constructor
         * carry no action line, and their message has no 【】 prefix.
         */
        public ErrorInfo() {
            this(HANDLE_TYPE_FORCE_EXIT, "");
        }

        /**
         * 构造函数
         */
        public ErrorInfo(int handleType, String action) {
            this.handleType = handleType;
            this.action = action;
        }

        public void setException(Exception exception) {
            this.exception = exception;
        }

        public void setHandleType(int type) {
            this.handleType = type;
        }

        public String getAction() {
            return this.action;
        }

        public void setAction(String action) {
            this.action = action;
        }
    }
}
