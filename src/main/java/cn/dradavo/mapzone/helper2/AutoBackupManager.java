/*
 * Copies a project's zdb SQLite file into a per-project automatic backup folder under the app base
 * directory. It does so only when the file passes an integrity check, the device has room, and the
 * file's MD5 differs from the hash saved after the last successful backup. backup() drives the
 * flow: it resolves the database path, runs checkBeforeBackup, copies into a timestamped ".back"
 * file, then saves the new hash and trims the folder to max_backup_count files. Each failure is
 * added to the caller's CheckError list with a negative code and also returned. Oldest and newest
 * copies are found by the "_yyyy-MM-dd-HH-mm-ss" suffix that buildBackupFileName writes.
 */
package cn.dradavo.mapzone.helper2;

import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import com.draderio.screen.SqliteFileUtil;
import com.draderio.mapzone.data.provider.BackupHandle;
import com.draderio.mapzone.data.provider.UniNativeDB;
import com.calvira.dradavo.util.MapSettings;
import com.calvira.dradavo.util.MzLog;

import cn.dradavo.mapzone.helper2.CheckError;

import java.io.File;
import java.io.FileInputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.security.MessageDigest;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * 自动备份管理器
 */
public class AutoBackupManager {

    /**
     * Lazily created by getInstance; the class has no instance fields, so the instance carries no
     * per-call state.
     */
    private static AutoBackupManager instance = null;

    private AutoBackupManager() {
    }

    public static AutoBackupManager getInstance() {
        if (instance == null) {
            instance = new AutoBackupManager();
        }

        return instance;
    }

    /**
     * Number of ".back" files kept per backup folder; with 53 files, pruneOldBackups deletes the 3
     * oldest.
     */
    private static int max_backup_count = 50; // 最大备份数量

    /**
     * Tag on every CheckError this class reports, including those added by the static
     * copyDatabase.
     */
    private static String backupTag = "autoBackup"; // 自动备份标识

    /**
     * 工作函数，将zdb文件自动备份到工作空间的自动备份目录下
     */
    public int backup(String path, List<CheckError> checkErrors, boolean isExit) {

        // Return codes are -10 (no zdb found), -200 (corrupt) or -21 (low space) from the
        // pre-check, -30 (copy failed), -40 (hash not saved) and -41 (pruning failed). A return of
        // 0 means either the copy succeeded or the file was unchanged.
        MzLog.logDebug("自动备份path = " + path);

        // 自动备份
        String zdb = getZdbPath(path);

        MzLog.logDebug("getZDBPath :" + zdb);

        // 没有zdb文件
        if (TextUtils.isEmpty(zdb)) {
            // isExit only selects the wording for closing versus opening the project; the checks
            // are the same either way.
            String errorMsg = (isExit ? "关闭工程时" : "打开工程时") + "ZDB文件自动备份失败：没有找到zdb文件，无法进行自动备份操作！";

            checkErrors.add(new CheckError(backupTag, errorMsg, -10));

            MzLog.logDebug("getZDBPath出错 = " + errorMsg);

            return -10;
        }

        // 检查是否需要备份，0表示已经备份过了
        int ok = checkBeforeBackup(zdb, checkErrors, isExit);

        // A result of 0 here means the hash is unchanged, so nothing is copied and no error is
        // added; only a result of 1 goes on to copy.
        if (ok == 0)
            return 0;
        else if (ok < 0) {
            MzLog.logDebug("备份前检查出错，错误码: " + ok);

            return ok;
        }

        if (backupToNewFile(zdb, checkErrors, isExit)) {
            // The timestamp is stored before the hash is saved and before pruning, so it is
            // recorded even when those later steps fail.
            MapSettings.getInstanceNoContext().saveLong("lastAutoBackup", System.currentTimeMillis());

            // The hash is computed from the zdb file just copied, so the next call compares
            // against the content of this backup.
            if (!saveHash(zdb)) {
                String errorMsg = (isExit ? "关闭工程时" : "打开工程时") + "ZDB文件自动备份错误：当前ZDB文件生成Hash值后保存失败！";

                MzLog.logDebug(errorMsg);

                checkErrors.add(new CheckError(backupTag, errorMsg, -40));

                return -40;
            }

            // getBackupDir recreates the folder if it is missing, so pruning runs against the same
            // folder the copy was written to.
            if (!pruneOldBackups(getBackupDir(zdb))) {
                String errorMsg = (isExit ? "关闭工程时" : "打开工程时") + "ZDB文件自动备份错误：清除历史备份文件失败！";

                MzLog.logDebug(errorMsg);

                checkErrors.add(new CheckError(backupTag, errorMsg, -41));

                return -41;
            }

        } else {

            // Deletes the ".back" file with the latest timestamp, which is normally the empty or
            // partial file this failed copy left behind.
            removeLatestBackup(zdb);

            // No error is added here, because copyDatabase returns false only after adding its own
            // error (-30 or -400).
            return -30;
        }

        return 0;
    }

    /**
     * 备份到新的备份文件
     *
     * @param file
     * @param checkErrors
     * @param isExit
     * @return
     */
    private boolean backupToNewFile(String file, List<CheckError> checkErrors, boolean isExit) {

        // getBackupPath also makes sure the backup folder exists before the target file is
        // created.
        String path = getBackupPath(file);

        MzLog.logDebug("getBackupPath = " + path);

        // Passing true for isAutoBackup picks the automatic-backup wording for any error message.
        return copyDatabase(file, path, checkErrors, isExit, true);
    }

    /**
     * 备份前检查
     */
    private int checkBeforeBackup(String zdb, List<CheckError> checkErrors, boolean isExit) {

        // 验证当前zdb是否损坏
        if (isDatabaseCorrupt(zdb)) {
            // Corruption is checked first, so a damaged file is never copied and never compared by
            // hash.
            String errorMsg = (isExit ? "关闭工程时" : "打开工程时") + "ZDB文件自动备份失败：数据库文件（zdb）已损坏，请检查并确认数据库文件是否正常后再重新打开工程！";

            checkErrors.add(new CheckError(backupTag, errorMsg, -200));

            MzLog.logDebug("检查备份环境出错，原因 " + errorMsg);

            return -200;
        }

        // 空间判断
        if (!FileUtils.isSpaceEnough(zdb)) {
            // The message wording depends on isExit; the code -21 is the same for both cases.
            String errorMsg = (isExit ? "关闭" : "打开") +
                    "工程时，ZDB文件自动备份失败:\n设备剩余存储空间不足导致自动备份失败，继续" + (isExit ? "关闭" : "打开") + "工程将不会自动备份，请先清理出足够空间后再自动备份！\n建议：请先退出程序手动清理出足够空间后，再进行自动备份操作！";

            checkErrors.add(new CheckError(backupTag, errorMsg, -21));

            MzLog.logDebug("判断备份空间是否充足，原因 " + errorMsg);

            return -21;
        }

        // 数据库文件Hash值对比
        if (isHashDifferent(zdb))
            return 1;

        // This is reached when the stored hash matches. On a first backup no hash is stored, so
        // the check above returns 1 instead.
        return 0;
    }

    /**
     * 获取当前的zdb文件
     */
    public String getZdbPath(String filePath) {

        // An empty path yields "", which backup reports as error -10.
        if (TextUtils.isEmpty(filePath))
            return "";

        String upperPath = filePath.trim().toUpperCase();

        // The extension is compared after trimming and uppercasing, but the original string is
        // returned, so "Proj.zdb" and "PROJ.ZDB" are both accepted as they are.
        if (upperPath.endsWith(".ZDB"))
            return filePath;

        // For any other file, such as "/x/ProjA/layer.shp", the zdb is searched for in its parent
        // folder "/x/ProjA".
        File f = new File(filePath);

        String path = f.getParent();

        return SqliteFileUtil.findZdbFile(path);
    }

    /**
     * 验证当前zdb是否损坏
     */
    private boolean isDatabaseCorrupt(String zdb) {

        // A file that cannot be opened or checked counts as corrupt; the read-only mode
        // keeps the check from modifying the file.
        SQLiteDatabase db = null;

        try {
            db = SQLiteDatabase.openDatabase(zdb, null, SQLiteDatabase.OPEN_READONLY);

            ArrayList<CheckError> resultList = new ArrayList<CheckError>();

            // The checker's detail list is discarded; only the boolean result decides corruption.
            boolean intact = DatabaseIntegrityChecker.getInstance().checkIntegrity(db, resultList);

            return !intact;
        } catch (Exception e) {
            e.printStackTrace();

            return true;
        } finally {
            // Closing in finally releases the handle on every path, including when the checker
            // throws.
            if (db != null)
                db.close();
        }
    }

    /**
     * 获取工程对应的自动备份目录，不存在时创建
     *
     * @return 自动备份目录地址
     */
    private String getBackupDir(String dbPath) {
        // zdb所在目录名
        String dbName = new File(dbPath).getParentFile().getName();

        // The path has the form base/备份/自动备份/<name of the zdb's folder>/. It ends with a separator
        // because getBackupPath appends the file name directly. For example, /x/ProjA/data.zdb
        // maps to the folder .../ProjA/.
        String backupWithTimeDirStr = MapSettings.getInstanceNoContext().getBaseDir() + File.separator
                + "备份" + File.separator + "自动备份"
                + File.separator + dbName + File.separator;

        File backupWithTimeDir = new File(backupWithTimeDirStr);
        if (!backupWithTimeDir.exists()) {
            // Every caller goes through here first, so the folder exists before any copy, hash
            // read or hash write.
            backupWithTimeDir.mkdirs();
        }

        return backupWithTimeDirStr;
    }

    /**
     * 清理历史备份
     */
    private boolean pruneOldBackups(String dir) {

        // listFiles gives null for a missing or unreadable folder, which is treated as nothing to
        // prune.
        File[] files = listBackupFiles(dir);

        if (files == null)
            return true;

        int size = files.length;

        // 备份文件数量超过阈值，删除最老的备份
        if (size > max_backup_count) {

            // The loop runs once per surplus file, e.g. 53 files with a limit of 50 gives 3
            // rounds.
            int deleteCount = files.length - max_backup_count;

            MzLog.logDebug("备份文件数大于" + max_backup_count + "，需要删除" + deleteCount);

            int failCount = 0;

            for (int i = 0; i < deleteCount; i++) {

                // Each round picks the oldest file from the current listing rather than sorting
                // once.
                File early = selectBackupByTime(files, 1);

                // 删除最老的备份
                if (early != null && early.exists()) {

                    MzLog.logDebug("删除备份文件：" + early.getName());

                    // A failed delete leaves that file in the listing, so the next round picks it
                    // again. Fewer files are removed, and failCount makes the method return false.
                    if (!early.delete())
                        failCount++;
                }

                // 重新列出剩余的备份文件
                files = listBackupFiles(dir);
            }

            // 删除过程出错
            if (failCount != 0)
                return false;
        }

        return true;
    }

    /**
     * 列出所有备份文件
     */
    private File[] listBackupFiles(String dir) {

        // The filter matches ".back" case-insensitively, so the "_backup_hash" file in the same
        // folder is never listed, selected or deleted.
        File backupDir = new File(dir);

        return backupDir.listFiles(new FilenameFilter() {

            @Override
            public boolean accept(File dir, String filename) {
                filename = filename.toLowerCase();

                return filename.endsWith(".back");
            }
        });
    }

    /**
     * 选择特定的备份文件
     *
     * @param files 备份文件
     * @param order 1: 选择最早的，2: 选择最晚的
     */
    private File selectBackupByTime(File[] files, int order) {
        MzLog.logDebug("");

        // A null or empty array gives null, which every caller checks before use.
        if (files == null || files.length == 0)
            return null;

        // 选择文件的临时变量
        long chooseTime = 0;

        File chooseFile = null;

        for (File file : files) {
            String fileName = file.getName();

            // Strips the extension; listed files always end in ".back", so a dot is present.
            fileName = fileName.substring(0, fileName.lastIndexOf("."));

            if (fileName.contains("_")) {

                // Takes the text after the last underscore, e.g. "data_yyyy-MM-dd-HH-mm-ss" yields
                // the timestamp part. Names without an underscore are skipped.
                String timeStr = fileName.substring(fileName.lastIndexOf("_") + 1, fileName.length());

                long fileTime = parseBackupTime(timeStr);

                // 更新chooseTime和chooseFile变量
                if (chooseTime == 0 || (order == 1 && chooseTime > fileTime) || (order == 2 && chooseTime < fileTime)) {
                    // Order 1 keeps the smallest time (oldest) and order 2 the largest (newest).
                    // While chooseTime is still 0, the current file is taken unconditionally to
                    // seed the comparison.
                    chooseFile = file;
                    chooseTime = fileTime;
                }
            }
        }

        return chooseFile;
    }

    /**
     * 将备份时间解析为时间戳
     */
    private long parseBackupTime(String timeStr) {
        MzLog.logDebug("");

        // An empty suffix or "0" counts as the current time, so such a file ranks as newest.
        if (TextUtils.isEmpty(timeStr) || timeStr.equals("0"))
            return System.currentTimeMillis();

        // The pattern matches the one buildBackupFileName writes, and both use the default locale
        // and time zone.
        DateFormat format = new SimpleDateFormat("yyyy-MM-dd-HH-mm-ss");

        Date date = null;

        try {
            date = format.parse(timeStr);
        } catch (ParseException e1) {
            e1.printStackTrace();
        }

        // A suffix that fails to parse gives 0.
        return date == null ? 0 : date.getTime();
    }

    /**
     * 生成备份文件名称
     */
    private String buildBackupFileName(String fileName) {
        MzLog.logDebug("");

        // Keeps only the base name without extension, so "/x/ProjA/data.zdb" becomes
        // "data_<timestamp>.back". The timestamp resolves only to the second, so two calls within
        // the same second produce the same name.
        String name = new File(fileName).getName();

        if (name.contains("."))
            name = name.substring(0, name.lastIndexOf("."));

        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd-HH-mm-ss");

        Date d = new Date(System.currentTimeMillis());

        return name + "_" + simpleDateFormat.format(d) + ".back";
    }

    /**
     * 获取备份文件路径
     */
    private String getBackupPath(String pathFrom) {

        // Relies on getBackupDir ending in a separator, so no extra one is added here.
        String backupPath = getBackupDir(pathFrom) + buildBackupFileName(pathFrom);

        return backupPath;
    }

    /**
     * 复制数据库文件
     *
     * @param checkErrors 检查错误
     * @param isExit      是否是关闭工程时
     * @return 数据库复制是否成功
     */
    public static boolean copyDatabase(String pathFrom, String backupPath, List<CheckError> checkErrors, boolean isExit, boolean isAutoBackup) {

        // isAutoBackup and isExit only affect message wording; the copy steps are the same.
        MzLog.logDebug((isExit ? "关闭工程时" : "打开工程时") + "备份");

        // 记录开始备份时间
        long StartBackupTime = System.currentTimeMillis();

        MzLog.logDebug("sourcePath = " + pathFrom + ", destPath " + backupPath);

        // 1. db对象
        UniNativeDB dbBackUp = new UniNativeDB();

        // 2. 将路径包装成文件对象
        File toDir = new File(backupPath);
        // An existing target is reused as is. If creating it throws, error -30 is added and false
        // is returned before any database handle is opened.
        if (!toDir.exists()) {
            try {
                toDir.createNewFile();
            } catch (IOException e) {
                e.printStackTrace();

                MzLog.logDebug("创建备份目标数据库文件失败");

                String errorMsg = isAutoBackup ? (isExit ? "关闭工程时" : "打开工程时") + "自动备份失败：创建自动备份目标数据库文件失败！" : "数据备份失败：创建备份目标数据库ZDB文件失败！";

                checkErrors.add(new CheckError(backupTag, errorMsg, -30));

                return false;
            }
        }

        // 1.1 自动备份后的数据库
        UniNativeDB saveToDB = new UniNativeDB(backupPath);
        // 1.2 被自动备份的数据库
        UniNativeDB beBackupedDB = new UniNativeDB(pathFrom);

        // 3. 开启备份功能
        BackupHandle backUp = dbBackUp.initBackup(saveToDB, "main", beBackupedDB, "main");

        // 4. 开始备份copyStep
        int backupCopyStatus = dbBackUp.stepBackup(backUp, -1);

        // The step count of -1 and the codes 0 and 101 follow SQLite's online backup convention,
        // where -1 asks for all remaining pages in one step.
        MzLog.logDebug("db.backupStep(backUp, -1) = " + backupCopyStatus);

        // 5. 结束备份
        int backupFinishStatus = dbBackUp.finishBackup(backUp);
        // The finish status is only logged; success below is judged from the step status alone.
        MzLog.logDebug(" db.backupFinish(backUp) = " + backupFinishStatus);

        // 6. 关闭数据库
        saveToDB.close();
        MzLog.logDebug(" destDb.close()");
        // Both database handles are closed whatever the result, before the status is evaluated.
        beBackupedDB.close();
        MzLog.logDebug("sourceDb.close()");

        // 7. 耗时统计（0: SQLITE_OK，101: SQLITE_DONE）
        boolean ok = (backupCopyStatus == 0 || backupCopyStatus == 101);

        long consume = System.currentTimeMillis() - StartBackupTime;

        MzLog.logDebug(ok ? "备份zdb成功" : "备份zdb失败(" + ok + ")， 耗时 " + consume + "ms");

        // On failure, error -400 is added with the SQLite status code, and backup then returns
        // -30.
        if (!ok) {

            String errorMsg = isAutoBackup
                    ? (isExit ? "关闭工程时" : "打开工程时") + "自动备份失败，原因：复制ZDB数据库文件出错，错误CODE（"
                    + backupCopyStatus
                    + ")，若继续操作工程时可能会产生数据错误，程序将自动退出，请重新运行程序！"
                    : "数据备份失败，原因：复制ZDB数据库文件出错，错误CODE（"
                    + backupCopyStatus
                    + ")，若继续操作工程时可能会产生数据错误，程序将自动退出，请重新运行程序！";

            checkErrors.add(new CheckError(backupTag, errorMsg, -400));
        }

        return ok;
    }

    /**
     * 判断当前ZDB数据库文件Hash值与上一次ZDB文件备份的Hash值是否相等（相等即无需再次备份）
     */
    private boolean isHashDifferent(String zdb) {
        // The result is inverted, so true means a backup is needed.
        boolean isSame = isHashUnchanged(zdb);

        MzLog.logDebug("判断当前ZDB数据库文件Hash值与上一次ZDB文件备份的Hash值是否相等" + isSame);

        return !isSame;
    }

    /**
     * 判断当前ZDB文件Hash值与上一次备份时是否相同
     */
    private boolean isHashUnchanged(String zdb) {

        String lastBackUpHash = readStoredHash(zdb);// 读取上一次ZDB文件备份Hash值

        // 存储文件Hash值为空，说明是第一次ZDB文件备份，直接返回Hash值不相同
        if (TextUtils.isEmpty(lastBackUpHash))
            return false;

        // computeFileMd5 returns "" on any failure. That never equals a non-empty stored hash, so
        // an unreadable file counts as changed.
        String currentHash = computeFileMd5(new File(zdb)); // 读取当前ZDB文件

        // The comparison ignores case, so the stored and computed hex strings only need the same
        // digits.
        return currentHash.equalsIgnoreCase(lastBackUpHash);
    }

    /**
     * 返回Hash值存储文件路径
     */
    private String getHashFilePath(String zdb) {

        // The folder already ends in a separator, so this yields a doubled separator that
        // java.io.File normalizes.
        String dir = getBackupDir(zdb);

        File dd = new File(zdb);

        // For example, data.zdb gives "data.zdb_backup_hash"; it does not end in ".back", so it is
        // never pruned.
        String fileName = dd.getName() + "_backup_hash";

        return dir + File.separator + fileName;
    }

    /**
     * 读取存储的Hash值文件，返回上一次备份的Hash值
     */
    private String readStoredHash(String zdb) {

        String hashFilePath = getHashFilePath(zdb);

        if (TextUtils.isEmpty(hashFilePath))
            return "";

        File hashfilefile = new File(hashFilePath);

        // A missing file means no backup has recorded a hash yet.
        if (!hashfilefile.exists()) {// 尚未保存过Hash值
            return "";
        }
        List<String> textInFile = FileUtils.readLines(hashfilefile);

        // Only a file with exactly one line is accepted; anything else counts as no stored hash,
        // so the next call backs up.
        if (textInFile.isEmpty() || textInFile.size() != 1)
            return "";

        return textInFile.get(0);

    }

    /**
     * 删除最近备份的文件
     */
    private void removeLatestBackup(String zdb) {

        File[] files = listBackupFiles(getBackupDir(zdb));

        if (files == null || files.length == 0)
            return;

        // Order 2 selects the newest timestamp in the folder.
        File recent = selectBackupByTime(files, 2);

        if (recent == null || !recent.exists())
            return;

        recent.delete();
    }

    /**
     * 存储ZDB对应的Hash值
     */
    private boolean saveHash(String zdb) {

        // An empty hash from a failed read is written as is.
        String hashData = computeFileMd5(new File(zdb));

        String xmlStr = hashData;

        String hashPath = getHashFilePath(zdb);

        return FileUtils.writeString(xmlStr, new File(hashPath), false);
    }

    /**
     * 计算文件的Hash
     */
    private static String computeFileMd5(File file) {

        // A null, missing or non-regular file yields "", the same value callers get when reading
        // fails.
        if (file == null || !file.exists() || !file.isFile())
            return "";

        MessageDigest digest = null;

        FileInputStream inputStream = null;

        // The file is streamed through the digest in 30 KB chunks, so memory use does not grow
        // with file size.
        byte[] buffer = new byte[30 * 1024];

        int len;

        String hashResult = "";

        try {
            digest = MessageDigest.getInstance("MD5");

            inputStream = new FileInputStream(file);

            while ((len = inputStream.read(buffer, 0, buffer.length)) != -1) {
                digest.update(buffer, 0, len);
            }

            byte[] bytes = digest.digest();

            hashResult = toHexString(bytes);

        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        return hashResult;
    }

    /**
     * Converts each byte to two lowercase hex digits, giving 32 characters for the 16-byte MD5.
     */
    private static String toHexString(byte[] bytes) {
        StringBuilder builder = new StringBuilder(bytes.length * 2);
        for (byte b : bytes) {
            int value = (b & 0xFF);
            // Pads single-digit values, e.g. 0x0A becomes "0a" rather than "a", so every byte
            // takes exactly two characters.
            if (value < 0x10) {
                builder.append("0");
            }
            builder.append(Integer.toHexString(value));
        }
        return builder.toString();
    }

}
