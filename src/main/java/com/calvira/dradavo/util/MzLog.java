/*
 * Writes log messages to rotating files in the background and can mirror them to Logcat. The log
 * methods format a timestamped line and put it on a bounded queue, but only while running. start()
 * hands that queue and the current config to a LogWriter on an executor thread. The writer prunes
 * old files, opens a new one and drains the queue into it, moving to a fresh file once past the
 * size limit. stop() clears the running flag and wakes the writer so it closes its file, and
 * configure() must come before start() to affect the writer.
 */
package com.calvira.dradavo.util;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * 日志记录类，可用于主动记录一般消息日志，或记录 catch 住的异常信息
 */
public class MzLog {

    /**
     * Bounded to 5000 entries; once it is full, put() in the log methods blocks the calling thread
     * until the writer catches up.
     */
    private static final BlockingQueue<String> logQueue = new LinkedBlockingQueue<>(5000);

    private static LogWriter logWriter;

    public static ExecutorService executor = Executors.newCachedThreadPool();
    /**
     * Defaults are 1048576000 bytes (1000 MiB) in total, at most 50 files and 20971520 bytes (20
     * MiB) per file, in the directory given by MapSettings.
     */
    public static LogConfig config = new LogConfig(MapSettings.getInstanceNoContext().getLogDir(), 1048576000, 50, 20971520, "MZRunLog");
    private static boolean debugEnabled = false;
    private static AtomicBoolean running = new AtomicBoolean(false);

    /**
     * 配置日志参数
     *
     * @param appName        未使用
     * @param maxTotalSize   日志文件占用粗磁盘最大容量
     * @param maxFileCount   日志文件数量限制
     * @param fileSizeLimit  单个日志文件最大容量
     * @param fileNamePrefix 日志文件名前缀
     * @param dir            日志文件目录
     */
    public static void configure(String appName, long maxTotalSize, int maxFileCount, int fileSizeLimit, String fileNamePrefix, String dir) {
        // Only replaces the static config; a writer already running keeps the config it was built
        // with, so this takes effect at the next start(). appName is not stored.
        config = new LogConfig(dir, maxTotalSize, maxFileCount, fileSizeLimit, fileNamePrefix);
    }

    public static void start() {
        if (running.get()) {
            return;
        }
        // Each start builds a new LogWriter over the same shared queue, so entries left in the
        // queue after a stop are written by the next writer.
        running.set(true);
        logWriter = new LogWriter(config, logQueue);
        // stop() shuts the executor down, so a restart needs a fresh pool.
        if (executor.isShutdown()) {
            executor = Executors.newCachedThreadPool();
        }
        executor.execute(logWriter);
    }

    public static void stop() {
        // getAndSet makes only the first of several stop calls act.
        if (running.getAndSet(false)) {
            running.set(false);
            // Two empty entries wake a writer blocked in take(); writing an empty string adds no
            // bytes, and the loop then sees running is false and exits.
            logQueue.add("");
            logQueue.add("");
            // shutdownNow also interrupts the writer thread, as a second way to wake it.
            executor.shutdownNow();
        }
    }

    public static boolean isRunning() {
        return running.get();
    }

    public static void setDebugEnabled(boolean isOn) {
        debugEnabled = isOn;
    }

    /**
     * 记录错误信息日志
     *
     * @param msg
     */
    public static void logError(String msg) {
        // While not running the message is not queued for the file; Logcat output depends only on
        // debugEnabled.
        if (running.get()) {
            try {
                logQueue.put(DateUtil.currentTime() + " [ERROR] " + msg + "\n");
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
        if (debugEnabled) {
            Log.e("MZStabilityTag", msg);
        }
    }

    /**
     * 记录一般消息日志
     *
     * @param msg
     */
    public static void logInfo(String msg) {
        if (running.get()) {
            try {
                logQueue.put(DateUtil.currentTime() + " " + msg + "\n");
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
        if (debugEnabled) {
            Log.i("MZStabilityTag", msg);
        }
    }

    public static void logDebug(String msg) {
        Thread currentThread = Thread.currentThread();
        StackTraceElement[] stackTrace = currentThread.getStackTrace();
        // Frame 3 is read as the calling class and method, because the frames before it belong to
        // the stack-walking calls and logDebug itself on Android. Calling this through another
        // wrapper method would report the wrapper instead.
        StackTraceElement stackTraceElement = stackTrace[3];
        msg = DateUtil.currentTime() + " [(" + currentThread.getId() + ")" +
                stackTraceElement.getClassName() + " : " +
                stackTraceElement.getMethodName() + "]" + ">>" + msg + "\n";
        if (running.get()) {
            try {
                logQueue.put(msg);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
        if (debugEnabled) {
            Log.d("MZStabilityTag", msg);
        }
    }

    /**
     * 记录异常信息日志
     *
     * @param e
     */
    public static void logException(Exception e) {
        // formatException adds its own timestamp, so the file entry shows the time twice.
        String exceptionMsg = formatException(e);
        if (running.get()) {
            try {
                logQueue.put(DateUtil.currentTime() + " [ERROR] " + exceptionMsg + "\n");
            } catch (InterruptedException e1) {
                e1.printStackTrace();
            }
        }
        if (debugEnabled) {
            Log.e("MZStabilityTag", exceptionMsg);
        }
    }

    /**
     * 输出设备信息
     */
    public static void printDevice(Context context) {
        // Throws RuntimeException when logging is not started, because logInfo would otherwise
        // drop the device report silently.
        if (isRunning()) {
            MzLog.logInfo(AppInstaller.buildDeviceInfo(context));
        } else {
            throw new RuntimeException("必须再启动日志记录后再调用 MzLog.printDevice() 方法。");
        }
    }

    /**
     * Owns the output stream and the byte counter; only the thread executing run() touches them.
     */
    static class LogWriter implements Runnable {
        private LogConfig config;
        private BlockingQueue<String> queue;
        private FileOutputStream outputStream = null;
        /**
         * Bytes written to the current file; reset to 0 after each rotation.
         */
        private long totalBytesWritten = 0;

        public LogWriter(LogConfig config, BlockingQueue<String> queue) {
            this.config = config;
            this.queue = queue;
        }

        private boolean ensureFile(File f) {
            // Up to 30 passes. A false createNewFile waits one second before retrying, an
            // IOException retries without waiting, and if the file already exists each pass does
            // nothing and the result is true.
            int tryCount = 30;
            while (tryCount-- > 0) {
                if (!f.exists()) {
                    try {
                        if (f.createNewFile()) {
                            break;
                        }
                        Thread.sleep(1000);
                    } catch (IOException e) {
                        e.printStackTrace();
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            }
            return f.exists();
        }

        /**
         * Returns null when the file cannot be created or opened; run() treats null as fatal and
         * clears running.
         */
        private FileOutputStream openNewFile(LogConfig config) {
            String fileName = config.nextFileName();
            File f = new File(fileName);
            FileOutputStream fos = null;
            if (ensureFile(f)) {
                try {
                    fos = new FileOutputStream(f);
                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                }
            }
            return fos;
        }

        /**
         * Counts only regular files whose names start with the configured prefix and end in
         * .mzlog, the form nextFileName produces. Other files in the directory are never pruned.
         */
        private List<LogFile> listLogFiles(LogConfig config) {
            List<LogFile> result = new ArrayList<>();
            File dir = new File(config.dir);
            if (dir.exists() && !dir.isFile()) {
                File[] files = dir.listFiles();
                // listFiles can return null, for example on an I/O error; that case is treated
                // like an empty directory.
                if (files == null) {
                    return result;
                }
                for (File f : files) {
                    if (f.isFile()) {
                        String name = f.getName();
                        if (name.startsWith(config.fileNamePrefix) && name.endsWith(".mzlog")) {
                            result.add(new LogFile(f, f.lastModified(), f.length()));
                        }
                    }
                }
            }
            return result;
        }

        @Override
        public void run() {
            // Pruning happens only here, once per start, before the new file is created. Rotations
            // inside the loop do not prune, so a long run can go past maxFileCount or maxTotalSize
            // until the next start.
            pruneOldLogs(config);
            outputStream = openNewFile(config);
            if (outputStream == null) {
                // Clearing running makes the log methods stop queueing, since no writer will drain
                // the queue.
                running.set(false);
                return;
            }
            while (running.get() &&
                    !Thread.currentThread().isInterrupted()) {
                try {
                    byte[] bytes = queue.take().getBytes();
                    outputStream.write(bytes);
                    this.totalBytesWritten += bytes.length;
                    // The check comes after the write, so a file can end slightly over the limit.
                    // With a 20971520-byte limit and 20971500 bytes written, a 100-byte line stays
                    // in the current file (20971600 bytes) and the next line goes to a new file.
                    if (this.totalBytesWritten > config.fileSizeLimit) {
                        outputStream.flush();
                        outputStream.close();

                        outputStream = openNewFile(config);
                        if (outputStream == null) {
                            running.set(false);
                            return;
                        }
                        totalBytesWritten = 0;
                    }

                } catch (InterruptedException e) {
                    // Catching InterruptedException clears the thread's interrupt flag, so after
                    // stop() the loop ends because running is false, not through isInterrupted.
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

            // Reached after stop() or a cleared running flag; the file stays open until then.
            try {
                outputStream.flush();
                outputStream.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        private void pruneOldLogs(LogConfig config) {
            List<LogFile> logFiles = listLogFiles(config);
            if (logFiles == null || logFiles.isEmpty()) {
                return;
            }

            long totalBytes = totalSize(logFiles);
            // Nothing is deleted while both limits still have room.
            if (totalBytes < config.maxTotalSize && logFiles.size() < config.maxFileCount) {
                return;
            }

            // Oldest first by last-modified time, so the earliest files are deleted first.
            sortByTime(logFiles);
            int deleteTryCount = 0;
            int order = 0;
            // Both limits are tested with >=, so pruning leaves fewer than maxFileCount files and
            // room for the file run() opens next. With the limit 50 and 50 files present, one is
            // deleted.
            while ((totalBytes >= config.maxTotalSize || logFiles.size() >= config.maxFileCount) &&
                    order < logFiles.size()) {
                // The entry leaves the list even if delete fails, so the loop stops at the latest
                // when the list is exhausted. After more than three failures in a row, order moves
                // up by one and the front entries are passed over.
                LogFile toDelete = logFiles.remove(order);
                long fileSize = toDelete.size;
                boolean deleted = toDelete.file.delete();
                if (!deleted) {
                    deleteTryCount++;
                    if (deleteTryCount > 3) {
                        order++;
                    }
                } else {
                    // Subtracts the size recorded at listing time.
                    totalBytes -= fileSize;
                    deleteTryCount = 0;
                }
            }
        }

        private long totalSize(List<LogFile> files) {
            int j = 0;
            for (LogFile f : files) {
                j += f.file.length();
            }
            return j;
        }
    }

    /**
     * Sorts in place by ascending lastModified; Collections.sort is stable, so files with equal
     * times keep their listed order.
     */
    public static void sortByTime(List<LogFile> logFiles) {
        Collections.sort(logFiles, new Comparator<LogFile>() {
            @Override
            public int compare(LogFile o1, LogFile o2) {
                return compareTimes(o1.lastModified, o2.lastModified);
            }

            public int compareTimes(long time1, long time2) {
                if (time1 < time2) {
                    return -1;
                } else if (time1 == time2) {
                    return 0;
                } else {
                    return 1;
                }
            }
        });
    }

    private static class LogFile {
        public File file;
        public long lastModified;
        public long size;

        public LogFile(File f, long lastModified, long size) {
            this.file = f;
            this.lastModified = lastModified;
            this.size = size;
        }
    }

    public static class LogConfig {
        /**
         * LogWriter reads these fields directly, including the private ones, because both classes
         * are nested in MzLog.
         */
        final String dir;
        private long maxTotalSize;
        private int maxFileCount;
        public int fileSizeLimit;
        private String fileNamePrefix;

        /**
         * 构造方法
         *
         * @param dir            日志文件目录
         * @param maxTotalSize   日志文件占用粗磁盘最大容量
         * @param maxFileCount   日志文件数量限制
         * @param fileSizeLimit  单个日志文件最大容量
         * @param fileNamePrefix 日志文件名前缀
         */
        public LogConfig(String dir, long maxTotalSize, int maxFileCount, int fileSizeLimit, String fileNamePrefix) {
            this.dir = dir;
            this.maxTotalSize = maxTotalSize;
            this.maxFileCount = maxFileCount;
            this.fileSizeLimit = fileSizeLimit;
            this.fileNamePrefix = fileNamePrefix;

            // A null or empty prefix falls back to the default, so file names and the listLogFiles
            // filter always have a prefix.
            if (TextUtils.isEmpty(fileNamePrefix)) {
                this.fileNamePrefix = "MZRunLog";
            }
        }

        public String nextFileName() {
            // Names have one-second resolution: prefix, a dash, the yyyy-MM-dd-HH-mm-ss time and
            // .mzlog, as an absolute path under dir.
            String ts = new SimpleDateFormat("yyyy-MM-dd-HH-mm-ss").format(new Date(System.currentTimeMillis()));
            String fileName = this.fileNamePrefix + "-" + ts;
            return (new File(this.dir, fileName + ".mzlog")).getAbsolutePath();
        }

    }

    /**
     * @param e
     * @return 异常信息描述
     */
    public static String formatException(Throwable e) {
        StringBuilder sb = new StringBuilder();
        // 时间
        sb.append("异常时间：\n");
        sb.append(DateUtil.currentTime());
        sb.append("\n\n");
        // 异常名称
        sb.append("异常类型：\n");
        sb.append(e.getClass().getName());
        sb.append("\n\n");
        // 异常描述
        sb.append("异常信息：\n");
        // A null message is appended as the text null.
        sb.append(e.getMessage());
        sb.append("\n\n");
        // 异常栈
        sb.append("异常堆栈：\n");
        StringWriter writer = new StringWriter();
        PrintWriter printWriter = new PrintWriter(writer);
        e.printStackTrace(printWriter);
        // Each cause's trace is appended again after the full trace, which already carries its
        // Caused by sections, so causes show up more than once.
        Throwable cause = e.getCause();
        while (cause != null) {
            cause.printStackTrace(printWriter);
            cause = cause.getCause();
        }
        printWriter.close();
        String result = writer.toString();
        sb.append(result);
        return sb.toString();
    }

}
