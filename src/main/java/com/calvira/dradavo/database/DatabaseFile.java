package com.calvira.dradavo.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.io.File;

/**
 * SQLite 数据库文件的简单封装：打开一个库文件，对其增删改查
 */
public class DatabaseFile {
    private static DatabaseFile instance;
    private SQLiteDatabase db;

    public DatabaseFile() {
    }

    public static synchronized DatabaseFile getInstance() {
        if (instance == null) {
            instance = new DatabaseFile();
        }
        return instance;
    }

    /**
     * 打开(不存在时创建)库文件，先关闭已打开的库
     */
    public synchronized void open(File file) {
        close();
        if (file.getParentFile() != null && !file.getParentFile().exists()) {
            file.getParentFile().mkdirs();
        }
        db = SQLiteDatabase.openOrCreateDatabase(file, null);
    }

    public synchronized void close() {
        if (db != null) {
            db.close();
            db = null;
        }
    }

    public boolean isOpen() {
        return db != null && db.isOpen();
    }

    public boolean Connection() {
        return isOpen();
    }

    public boolean isActive() {
        return isOpen();
    }

    public void execSQL(String sql) {
        db.execSQL(sql);
    }

    public Cursor query(String table, String[] columns, String selection, String[] selectionArgs) {
        return db.query(table, columns, selection, selectionArgs, null, null, null);
    }

    public Cursor rawQuery(String sql, String[] selectionArgs) {
        return db.rawQuery(sql, selectionArgs);
    }

    public long insert(String table, ContentValues values) {
        return db.insert(table, null, values);
    }

    public int update(String table, ContentValues values, String whereClause, String[] whereArgs) {
        return db.update(table, values, whereClause, whereArgs);
    }

    public int delete(String table, String whereClause, String[] whereArgs) {
        return db.delete(table, whereClause, whereArgs);
    }
}
