/*
 * Evaluates rule conditions as SQLite queries against a scratch database in the app's external
 * files directory. init must run first to set the directory and open the shared static handle.
 * buildSql turns an expression into a query by substituting a record's values, and
 * evaluateCondition runs that query and treats a first column equal to 1 as true.
 */
package com.lorvetec.common.expression;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import com.lorvetec.common.model.RecordModel;

import java.io.File;
import java.util.List;

public class ExpressionDatabase {
    private static SQLiteDatabase database;
    private static String dbDirectory;

    public static void init(Context context) {
        File externalDir = context.getExternalFilesDir(null);
        if (externalDir != null) {
            dbDirectory = externalDir.getAbsolutePath();
        }
        database = openDatabase();
    }

    private static SQLiteDatabase openDatabase() {
        // The first handle opened is cached and returned on later calls. If init found no external
        // directory, this returns null and evaluateCondition then yields false.
        if (database != null || TextUtils.isEmpty(dbDirectory)) {
            return database;
        }
        File file = new File(dbDirectory, "execute_expression.db");
        try {
            if (!file.getParentFile().exists()) {
                file.mkdirs();
            }
            database = SQLiteDatabase.openOrCreateDatabase(file.getAbsolutePath(), null);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return database;
    }

    public static boolean evaluateCondition(String sql) {
        if (TextUtils.isEmpty(sql)) {
            return false;
        }
        String sql2 = sql.trim();
        int result = 0;
        database = openDatabase();
        if (database != null) {
            if (!sql2.toLowerCase().startsWith("select")) {
                sql2 = "select " + sql2;
            }
            Cursor cursor = database.rawQuery(sql2, null);
            // Only an integer 1 in the first column counts as true: 'y' = 'y' gives 1, while 0,
            // NULL (read as 0) or no row gives false. A malformed statement makes rawQuery throw
            // an SQLiteException, which is not caught here.
            if (cursor.moveToFirst() && cursor.getColumnCount() > 0) {
                result = cursor.getInt(0);
            }
            cursor.close();
        }
        if (result == 1) {
            return true;
        }
        return false;
    }

    public static String buildSql(String expression, List<String> columns, String prefix, RecordModel record) {
        String expression2 = expression.replace("）", ")").replace("（", "(").replace("‘", "'").replace("’", "'").replace("\n", " ").replace("\t", " ").replace("  ", " ");
        // Each value becomes a quoted string literal, so #age with value 20 becomes '20', and a
        // missing value becomes ''.
        for (String column : columns) {
            String value = record.getValue(column);
            if (value == null) {
                value = "";
            }
            // 字段值作为SQL字符串字面量写入, 单引号需转义
            expression2 = expression2.replace(prefix + column, "'" + value.replace("'", "''") + "'");
        }
        return "select " + expression2;
    }
}
