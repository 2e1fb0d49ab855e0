/*
 * Wraps a native database connection held as a long handle, where 0 marks a closed or unopened
 * connection. Opening a path also sets a busy timeout from DataManager. execSQL and both query
 * methods log the native error text on failure, but only rawQuery2 normalizes lowercase Roman
 * numerals first. Backups copy pages between two open connections through initBackup, stepBackup
 * and finishBackup.
 */
package com.draderio.mapzone.data.provider;

import com.draderio.layer.config.DataManager;
import com.calvira.dradavo.util.MzLog;

public class UniNativeDB {
    private long handle;
    /**
     * This is the native status for success, and execSQL compares its result against it.
     */
    private int okResult = 0;

    public UniNativeDB() {
    }

    public UniNativeDB(String dbPath) {
        handle = native_db_open(dbPath);
        // The timeout is set right after opening, so that waits on a locked database use the
        // app-wide value.
        setBusyTimeout(DataManager.timeoutMillis);
    }

    public UniNativeDB(long nativeHandle) {
        handle = nativeHandle;
    }

    public void close() {
        MzLog.logDebug("nativeHandle = " + handle + "");
        // The handle is zeroed after the first close, so a second close does nothing.
        if (handle != 0) {
            native_db_close(handle);
            handle = 0;
        }
    }

    private native void native_db_close(long handle);

    private native long native_db_open(String dbPath);

    private native String native_db_errorMsg(long handle);

    private native int native_db_setBusyTimeout(long handle, int milli);

    private native int native_db_execSQL(long handle, String sql);

    private native long native_db_rawQuery(long handle, String sql);

    private native long native_db_backupInit(long dstNativeHandle, String dstDbName, long srcNativeHandle,
            String srcDbName);

    private native int native_db_backupStep(long backupHandle, int pageCount);

    private native int native_db_backupFinish(long backupHandle);

    private String normalizeChars(String sql) {
        char[] chars = sql.toCharArray();
        int count = chars.length;
        char ch;
        for (int i = 0; i < count; i++) {
            ch = chars[i];
            // 小写罗马数字(U+2170~U+217F)转为大写罗马数字(U+2160~U+216F)
            if (ch >= 8560 && ch <= 8575) {
                // Example: U+2170 (8560) becomes U+2160 (8544).
                chars[i] = (char) (ch - 16);
            }
        }
        return new String(chars);
    }

    public int execSQL(String sql) {
        MzLog.logDebug("执行SQL " + " : sql = " + sql + ";");
        // The SQL runs as given, without normalizeChars, and a non-zero result is only logged
        // before being returned to the caller.
        int result = native_db_execSQL(handle, sql);
        if (result != okResult) {
            String errorMsg = "执行SQL 出错 : sql = " + sql + "; \n错误信息：\n" + native_db_errorMsg(handle);
            MzLog.logDebug(errorMsg);
        }
        return result;
    }

    public UniNativeDBCursor rawQuery2(String sql) {
        // Only this query path maps lowercase Roman numerals to uppercase before the SQL runs.
        sql = normalizeChars(sql);
        long result = native_db_rawQuery(handle, sql);
        if (result == 0) {
            String errorMsg = "执行SQL 出错 : sql = " + sql + "; \n错误信息：\n" + native_db_errorMsg(handle);
            MzLog.logDebug(errorMsg);
        }
        // A cursor is returned even on failure; its handle is then 0, so isClosed() reports true
        // for it.
        return new UniNativeDBCursor(result);
    }

    public int setBusyTimeout(int milli) {
        return native_db_setBusyTimeout(handle, milli);
    }

    public BackupHandle initBackup(UniNativeDB destinationDB, String destinationDbName, UniNativeDB sourceDB,
            String sourceDbName) {
        BackupHandle backupHandle = new BackupHandle(
                native_db_backupInit(destinationDB.handle, "main", sourceDB.handle, "main"));
        return backupHandle;
    }

    public int stepBackup(BackupHandle backupHandle, int pageCount) {
        return native_db_backupStep(backupHandle.handle, pageCount);
    }

    public int finishBackup(BackupHandle backupHandle) {
        return native_db_backupFinish(backupHandle.handle);
    }

    /**
     * Works like rawQuery2, except that the SQL is logged first and is not normalized.
     */
    public UniNativeDBCursor query(String sql) {
        MzLog.logDebug("sql语句: " + sql);
        long cursorHandle = native_db_rawQuery(handle, sql);
        // 返回0表示查询失败
        if (cursorHandle == 0) {
            String errMsg = "data保存:rawQuery(" + sql + ") 失败，错误信息： " + native_db_errorMsg(handle);
            MzLog.logDebug(errMsg);
        }
        return new UniNativeDBCursor(cursorHandle);
    }
}
