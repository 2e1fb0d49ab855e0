package com.tornelor.utils;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import com.draderio.screen.SqliteFileUtil;
import com.tornelor.FieldInfo;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class SqliteHelper {

    private SQLiteDatabase database;
    private String path;

    /**
     * With needOpen false the file is only created, and database stays null until reopen is
     * called.
     */
    public SqliteHelper(String path, boolean needOpen) {
        if (!TextUtils.isEmpty(path)) {
            this.path = path;
            File file = new File(this.path);
            File dir = new File(file.getParent());
            if (!dir.exists()) {
                dir.mkdirs();
            }
            if (!file.exists()) {
                try {
                    file.createNewFile();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            if (needOpen)
                database = SQLiteDatabase.openOrCreateDatabase(this.path, null);
        }
    }

    public SqliteHelper(String path) {
        if (!TextUtils.isEmpty(path)) {
            this.path = path;
            File file = new File(this.path);
            File dir = new File(file.getParent());
            // Here the empty file is created only when its directory was missing; otherwise
            // openOrCreateDatabase creates it when opening.
            if (!dir.exists()) {
                dir.mkdirs();
                if (!file.exists()) {
                    try {
                        file.createNewFile();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
            database = SQLiteDatabase.openOrCreateDatabase(this.path, null);
        }
    }

    public void reopen() {
        database = SQLiteDatabase.openOrCreateDatabase(this.path, null);
    }

    public boolean createTable(List<FieldInfo> list, String tableName) {
        // An empty field list, an empty name or an existing table returns false without changing
        // the schema.
        if (list.size() == 0 || TextUtils.isEmpty(tableName)) { // 空检查
            return false;
        }
        if (tableExists(tableName)) { // 表存在
            return false;
        }
        StringBuilder attrBuilder = new StringBuilder("CREATE TABLE ");
        attrBuilder.append(tableName);
        attrBuilder.append("(");
        for (FieldInfo fi : list) {
            if (fi == null) {
                continue;
            }
            attrBuilder.append("[" + fi.fieldName + "]");
            attrBuilder.append(" ");
            // The key column always becomes an autoincrement INTEGER whatever its declared type;
            // for fields [PK_UID_COLUMN, name] this builds CREATE TABLE T([PK_UID_COLUMN]  INTEGER
            // PRIMARY KEY autoincrement,[name]  type), with the trailing comma cut off below.
            if (isPrimaryKeyColumn(fi)) {
                attrBuilder.append(" INTEGER PRIMARY KEY autoincrement");// 主键
            } else {
                attrBuilder.append(" ");
                attrBuilder.append(fi.fieldType);
            }
            attrBuilder.append(",");
        }
        String sql = attrBuilder.substring(0, attrBuilder.length() - 1);
        sql += ")";
        if (sql.length() > 0) {
            database.execSQL(sql);
            SqliteFileUtil.isWalEnabled(database);
            return true;
        }
        return false;
    }

    public void execSql(String sql) {
        database.execSQL(sql);
        SqliteFileUtil.isWalEnabled(database);
    }

    public void execSqlWithArgs(String sql, Object[] args) {
        database.execSQL(sql, args);
    }

    /**
     * Callers pair these as begin, mark successful, end; ending without marking rolls the work
     * back, as SQLiteDatabase defines.
     */
    public void beginTransaction() {
        database.beginTransaction();
    }

    public void markTransactionSuccessful() {
        database.setTransactionSuccessful();
    }

    public void endTransaction() {
        database.endTransaction();
    }

    public void insertRow(String tableName, ContentValues values) {
        // An insert into a missing table is skipped silently, and each call runs an extra
        // sqlite_master lookup.
        if (tableExists(tableName)) {
            database.insert(tableName, null, values);
        }
    }

    public void updateRows(String tableName, ContentValues values, String whereClause, String[] whereArgs) {
        database.update(tableName, values, whereClause, whereArgs);
    }

    public void deleteRows(String tableName, String whereClauses, String[] whereArgs) {
        database.delete(tableName, whereClauses, whereArgs);
    }

    /**
     * The caller owns the returned cursor and must close it.
     */
    public Cursor query(String sql) {
        return database.rawQuery(sql, null);
    }

    public List<String> getTableNames() {
        List<String> tableNames = new ArrayList<String>();
        // Sorted by name, and the list includes SQLite's own tables such as sqlite_sequence, which
        // exists once an autoincrement table has been created.
        Cursor c = database.rawQuery("select name from sqlite_master where type='table' order by name", null);
        while (c.moveToNext()) {
            tableNames.add(c.getString(0));// 存放表名的列索引从0开始
        }
        if (c != null) {
            c.close();
        }
        return tableNames;
    }

    public List<FieldInfo> getTableColumns(String tableName) {
        List<FieldInfo> elements = new ArrayList<FieldInfo>();
        Cursor c = database.rawQuery("PRAGMA table_info([" + tableName + "])", null);
        FieldInfo fi;
        while (c.moveToNext()) {
            fi = new FieldInfo();
            fi.fieldName = c.getString(c.getColumnIndex("name"));
            fi.fieldType = parseFieldType(c.getString(c.getColumnIndex("type")));
            fi.length = 0;
            fi.decimals = 0;
            elements.add(fi);
        }
        if (c != null) {
            c.close();
        }
        return elements.size() == 0 ? null : elements; // null-不存在 非null-存在
    }

    public boolean tableSqlMatches(String tableName, String[] contains) {
        boolean contain = false;
        if (TextUtils.isEmpty(tableName) && (contains == null || contains.length == 0)) {
            return contain;
        }
        String contains_field = "";
        String table_field = "";
        StringBuilder sql = null;
        Cursor query_contains = null;
        // 查询参数：表名在前，其后依次为各 LIKE 模式
        List<String> args = new ArrayList<String>();
        args.add(String.valueOf(tableName));
        // Checks that the stored CREATE statement contains every fragment, ignoring case: with
        // contains {"A","B"} the query gets two upper(sql) LIKE upper(?) terms and the args
        // [tableName, %A%, %B%].
        for (int i = 0; i < contains.length; i++) {
            table_field = contains[i];
            args.add("%" + table_field + "%");
            if (i == contains.length - 1) {
                contains_field += " upper(sql) LIKE upper(?) ";
            } else {
                contains_field += " upper(sql) LIKE upper(?) and  ";
            }
        }

        // The name is compared exactly here, unlike tableExists, which uppercases both sides.
        sql = new StringBuilder("select count(*) from sqlite_master where name = ?");

        if (contains_field.length() > 0) {
            sql.append(" and " + contains_field);
        }

        query_contains = database.rawQuery(sql.toString(), args.toArray(new String[0]));
        int columnIndex = -1;
        if (query_contains != null && query_contains.moveToFirst()) {
            columnIndex = query_contains.getInt(query_contains.getColumnIndex("count(*)"));
        }
        // Only a count of exactly 1 is a match; 0 means either the table is missing or a fragment
        // was not found.
        if (columnIndex == 1) {
            contain = true;
        } else {
            contain = false;
        }

        if (query_contains != null) {
            query_contains.close();
        }
        return contain;
    }

    public boolean tableExists(String tableName) {
        if (tableName == null) {
            return false;
        }
        boolean result = false;
        String sql = "";
        Cursor c = null;
        try {
            // The name is trimmed and compared without regard to case, and only entries of type
            // table count, so views and indexes are ignored; any error is printed and reported as
            // false.
            sql = "select count(*) from Sqlite_master where type ='table' and upper(name) = upper(?)";
            c = database.rawQuery(sql, new String[]{tableName.trim()});
            if (c.moveToNext()) {
                int count = c.getInt(0);
                if (count > 0) {
                    result = true;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (c != null) {
                c.close();
                c = null;
            }
        }
        return result;
    }

    private ColumnType parseFieldType(String type) {
        // Only whole type names match, so a declared type such as VARCHAR(20) or NUMERIC falls
        // through to NoDefault; INT32 and INTEGER both map to INTEGER.
        if (type.equalsIgnoreCase("INT64")) {
            return ColumnType.INT64;
        } else if (type.equalsIgnoreCase("INT32") || type.equalsIgnoreCase("INTEGER")) {
            return ColumnType.INTEGER;
        } else if (type.equalsIgnoreCase("DATE")) {
            return ColumnType.DATE;
        } else if (type.equalsIgnoreCase("DATETIME")) {
            return ColumnType.DATETIME;
        } else if (type.equalsIgnoreCase("VARCHAR") || type.equalsIgnoreCase("TEXT")) {
            return ColumnType.TEXT;
        } else if (type.equalsIgnoreCase("DOUBLE") || type.equalsIgnoreCase("REAL")) {
            return ColumnType.DOUBLE;
        } else if (type.equalsIgnoreCase("BLOB") || type.equalsIgnoreCase("LONGBLOB")) {
            return ColumnType.BYTEARRAY;
        }
        return ColumnType.NoDefault;
    }

    public void close() {
        database.close();
    }

    private boolean isPrimaryKeyColumn(FieldInfo fi) {// 按字段名判断是否为主键
        // Case-insensitive, unlike readRows in CursorJsonReader, which matches PK_UID_COLUMN with
        // equals.
        if (fi.fieldName.equalsIgnoreCase(DataConstants.PK_UID_COLUMN)) {
            return true;
        } else {
            return false;
        }
    }
}
