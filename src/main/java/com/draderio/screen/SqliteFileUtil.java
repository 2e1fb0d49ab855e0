/*
 * Finds the first .zdb file in a directory. It also forces a full WAL checkpoint for either an
 * Android SQLiteDatabase or a UniNativeDB, and does nothing when the database is not in WAL mode.
 */
package com.draderio.screen;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.draderio.mapzone.data.provider.UniNativeDB;
import com.draderio.mapzone.data.provider.UniNativeDBCursor;

import java.io.File;

/**
 * 工程数据库(.zdb)文件的查找与 WAL 日志处理
 */
public class SqliteFileUtil {

    /**
     * 数据库是否处于 WAL 日志模式
     */
    public static boolean isWalEnabled(SQLiteDatabase db) {
        Cursor cursor = null;
        try {
            cursor = db.rawQuery("PRAGMA journal_mode", null);
            return cursor.moveToFirst() && "wal".equalsIgnoreCase(cursor.getString(0));
        } catch (Exception e) {
            // Any query error counts as not WAL, so checkpointIfWal then skips the checkpoint.
            return false;
        } finally {
            if (cursor != null) cursor.close();
        }
    }

    /**
     * WAL 模式时把日志写回数据库文件，使其他连接读到最新数据
     */
    public static void checkpointIfWal(SQLiteDatabase db) {
        if (isWalEnabled(db)) {
            Cursor cursor = db.rawQuery("PRAGMA wal_checkpoint(FULL)", null);
            cursor.moveToFirst();
            cursor.close();
        }
    }

    public static void checkpointIfWal(UniNativeDB db) {
        UniNativeDBCursor cursor = db.query("PRAGMA journal_mode");
        // A null cursor or an empty result both mean not WAL, and the cursor is closed before any
        // checkpoint runs.
        boolean wal = cursor != null && cursor.moveToNext() && "wal".equalsIgnoreCase(cursor.getValue(0));
        if (cursor != null) cursor.close();
        if (wal) {
            db.execSQL("PRAGMA wal_checkpoint(FULL)");
        }
    }

    /**
     * 在目录中查找 zdb 文件，没有时返回空串
     */
    public static String findZdbFile(String dir) {
        if (dir == null) {
            return "";
        }
        return findZdbFileInDir(new File(dir));
    }

    public static String findZdbFileInDir(File dir) {
        if (dir == null || !dir.isDirectory()) {
            return "";
        }
        File[] files = dir.listFiles();
        // listFiles returns null on an I/O error or when access is denied.
        if (files == null) {
            return "";
        }
        // Only the first match in listFiles order is returned, and that order is not defined, so
        // with several .zdb files the result can vary.
        for (File f : files) {
            // The extension check is case-insensitive, so DATA.ZDB matches; subdirectories are not
            // searched.
            if (f.isFile() && f.getName().toLowerCase().endsWith(".zdb")) {
                return f.getAbsolutePath();
            }
        }
        return "";
    }
}
