/*
 * Runs SQL against a native SQLite database (UniNativeDB) and turns its cursors into JSON arrays.
 * Queries are built by string concatenation: table names are wrapped in square brackets unless
 * they already contain '[', and plain field names are bracketed by getFields. cursorToJson is the
 * shared conversion step for queryRowsFull and queryJsonRows. It records lowercase column names on
 * a TableNameArray, so callers can read the columns even when no rows come back. Each query method
 * closes its cursor after reading; fillRows closes it only if the callback has not.
 */
package com.draderio.mapzone.data.provider;

import android.annotation.SuppressLint;
import android.content.Context;
import android.database.SQLException;
import android.text.TextUtils;

import com.draderio.layer.config.DataRowTypes;
import com.draderio.layer.config.FieldDefinition;
import com.draderio.layer.config.TableInfo;
import com.draderio.layer.config.TableNameArray;
import com.draderio.screen.SqliteFileUtil;
import com.calvira.dradavo.util.MzLog;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NativeSQLiteAccess implements ProviderConnection {
    /**
     * 数据库对象
     */
    private final UniNativeDB database;

    /**
     * Wraps an already-open native database given by its pointer; SQLiteDataProvider's
     * pointer-based constructor uses this.
     */
    public NativeSQLiteAccess(long pointer) {
        this.database = new UniNativeDB(pointer);
    }

    /**
     * 字段加引号，group => [group]
     *
     * @param fields
     * @return
     */
    private String getFields(String fields) {
        // Empty input or "*" is returned unchanged. Otherwise each comma-separated item is trimmed
        // and blank items are skipped. Items that start with '[' or contain '(' or a space pass
        // through as written. For example "name, COUNT(1) as rows,[group]" becomes
        // "[name],COUNT(1) as rows,[group]", which keeps names that are SQL keywords, such as
        // group, usable.
        if (!TextUtils.isEmpty(fields) && !fields.equals("*")) {
            StringBuilder sb = new StringBuilder();

            for (String field : fields.split(",")) {
                field = field.trim();
                if (field.length() == 0) {
                    continue;
                }

                char fc = field.charAt(0);
                // 表达式(如 COUNT(1) as rows)及带别名的字段原样保留，只给字段名加方括号
                if (fc == '[' || field.indexOf('(') >= 0 || field.indexOf(' ') >= 0) {
                    sb.append(field);
                    sb.append(',');
                } else {
                    sb.append('[');
                    sb.append(field);
                    sb.append(']');
                    sb.append(',');
                }
            }

            // Drops the comma appended after the last item.
            fields = sb.substring(0, sb.length() - 1);
        }

        return fields;
    }

    /**
     * 规范化罗马数字表示
     *
     * @param text
     * @return
     */
    private String normalize(String text) {
        // Shifts each character in the range 8560–8575 down by 16, so lowercase Roman numeral
        // characters become their uppercase forms (8560 becomes 8544). All other characters are
        // kept.
        char[] chars = text.toCharArray();
        int len = chars.length;
        int key = 0;

        for (int i = 0; i < len; i++) {
            key = chars[i];

            if (key >= 8560 && key <= 8575) {
                key = key - 16;
                chars[i] = (char) key;
            }
        }

        return new String(chars);
    }

    @Override
    public JSONArray queryJson(String table, String fields, String where, String group, String sort) {
        // The fourth and fifth arguments land in queryRowsFull's orderBy and limit slots. This is
        // how queryScalar's " LIMIT 1" becomes the LIMIT clause.
        return this.queryRowsFull(table, fields, where, "", "", "", group, sort, false);
    }

    @Override
    public boolean tableExists(String tableName) {
        boolean rtn = false;
        // The argument is evaluated as an SQL expression selected from SQLITE_MASTER; it is not
        // looked up as a name. The result is true when a row comes back whose value is anything
        // other than "0", and false when the master table has no rows.
        String sql = "SELECT (" + tableName + ") as datavalue FROM [SQLITE_MASTER]   LIMIT 1";

        UniNativeDBCursor c = database.query(sql);
        if (c.moveToNext()) {
            rtn = !c.getValue(0).equals("0");
        }

        c.close();
        return rtn;
    }

    @Override
    public boolean hasTable(String tableName) {
        if (TextUtils.isEmpty(tableName)) {
            return false;
        }

        tableName = tableName.trim();

        // Names are compared case-insensitively, and single quotes are doubled so the name stays
        // inside the literal. count(*) always yields one row, so the result of moveToNext needs no
        // check.
        String sql = "select count(*) from Sqlite_master where type ='table' and upper(name) = upper('"
                + tableName.replace("'", "''") + "')";
        UniNativeDBCursor c = database.query(sql);
        c.moveToNext();
        boolean result = (!"0".equals(c.getValue(0)));

        c.close();
        return result;
    }

    @Override
    public void close() {
        if (this.database != null) {
            this.database.close();
        }
    }

    @Override
    public boolean dropTable(String sql) {
        try {
            // Runs whatever statement it is given, not only DROP; SQLiteDataProvider sends inserts
            // and deletes through here. A SQLException is rethrown, so the checkpoint call after
            // it is skipped.
            this.database.execSQL(sql);

            SqliteFileUtil.checkpointIfWal(this.database);

        } catch (SQLException ex) {
            throw ex;
        }

        return true;
    }

    @SuppressLint("NewApi")
    @Override
    public TableInfo getTable(String tableName) {
        TableInfo tableInfo = new TableInfo(tableName);

        if (!TextUtils.isEmpty(tableName)) {
            if (tableName.indexOf('[') < 0) {
                tableName = "[" + tableName + "]";
            }

            // WHERE 1=0 returns no rows but still exposes the column list. Every column is
            // recorded lowercased and typed as string, whatever its declared SQLite type.
            String sql = "SELECT * FROM " + tableName + " WHERE 1=0";
            MzLog.logDebug("queryTableInfo sql查询语句 ： " + sql);

            UniNativeDBCursor c = database.rawQuery2(sql);
            if (!c.isClosed()) {
                int colCount = c.getColumnCount();

                for (int cl = 0; cl < colCount; cl++) {
                    String colName = c.getColumnName(cl).toLowerCase();

                    FieldDefinition fieldInfo = new FieldDefinition();
                    fieldInfo.fieldName = colName;
                    fieldInfo.fieldType = DataRowTypes.FieldType.FIELD_TYPE_STRING;

                    tableInfo.addField(fieldInfo);
                }

                c.close();
            }
        }

        MzLog.logDebug("queryTableInfo sql查询结果tableInfo=" + tableInfo);
        return tableInfo;
    }

    @Override
    public JSONArray queryJsonRows(String query, boolean withDelete) {
        // The caller's SQL runs as given, with no bracketing or field rewriting.
        UniNativeDBCursor cursor = database.query(query);
        JSONArray json = cursorToJson(cursor, withDelete);
        cursor.close();

        MzLog.logDebug("rawQuery 执行结果受影响的记录数count =  " + json.length());
        return json;
    }

    @SuppressLint("NewApi")
    public JSONArray queryRowsFull(String table, String fields, String where, String having,
                                   String distinct, String groupBy, String orderBy, String limit, boolean withDelete) {
        // An empty table name yields an empty TableNameArray and runs no query.
        if (TextUtils.isEmpty(table)) {
            return new TableNameArray();
        }

        if (table.indexOf('[') < 0) {
            table = "[" + table + "]";
        }

        fields = getFields(fields);
        // Clauses are appended in SQL order WHERE, ORDER BY, LIMIT; where and orderBy are inserted
        // verbatim.
        String sql = "SELECT " + fields + " FROM " + table;
        if (!TextUtils.isEmpty(where)) {
            sql += " WHERE " + where;
        }

        if (!TextUtils.isEmpty(orderBy)) {
            sql += " ORDER BY " + orderBy;
        }

        if (!TextUtils.isEmpty(limit)) {
            // The limit is uppercased and trimmed, and gets a LIMIT prefix when it lacks one: "10"
            // becomes "LIMIT 10", and " LIMIT 1" stays "LIMIT 1".
            limit = limit.toUpperCase().trim();

            if (!limit.startsWith("LIMIT")) {
                limit = "LIMIT " + limit;
            }

            sql += " " + limit;
        }


        UniNativeDBCursor c = this.database.rawQuery2(sql);
        JSONArray json = cursorToJson(c, withDelete);
        c.close();

        MzLog.logDebug("查询语句结果受影响记录数count = " + json.length());

        return json;
    }

    public NativeSQLiteAccess(Context context, String dbFilename) {
        this.database = new UniNativeDB(dbFilename);
    }

    @Override
    public void fillRows(RowCallback rowReader, String query) {
        // Roman numeral characters are normalized first, then the callback reads the cursor
        // directly. A null callback just opens and closes the cursor.
        query = normalize(query);
        UniNativeDBCursor cursor = this.database.query(query);
        if (rowReader != null) {
            rowReader.readNativeCursor(cursor);
        }

        if (!cursor.isClosed()) {
            cursor.close();
        }
    }

    public static JSONArray cursorToJson(UniNativeDBCursor c, boolean withDelete) {
        TableNameArray json = new TableNameArray();
        if (c.isClosed()) {
            return json;
        }

        int colCount = c.getColumnCount();

        // Names are lowercased in place and stored on the result, so
        // SQLiteDataProvider.getColumnNames can recover the columns even when no rows match.
        String[] columnNames = c.getColumnNames();
        int columnCount = columnNames.length;

        for (int i = 0; i < columnCount; i++) {
            columnNames[i] = columnNames[i].toLowerCase();
        }

        json.setTables(columnNames);

        try {
            while (c.moveToNext()) {
                JSONObject item = new JSONObject();

                for (int i = 0; i < colCount; ++i) {
                    String colValue = c.getValue(i);

                    // SQL NULL is stored as an empty string, so every row object has a key for
                    // every column.
                    if (colValue == null) {
                        colValue = "";
                    }

                    item.put(columnNames[i], colValue);
                }

                json.put(item);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return json;
    }

    @Override
    public String queryScalar(String text) {
        // Selects "(text) as datavalue" once from SQLITE_MASTER. getFields leaves the item
        // unbracketed because it contains '('. If no row comes back, getJSONObject(0) throws and
        // "" is returned.
        JSONArray json = this.queryJson("SQLITE_MASTER",
                "(" + text + ") as datavalue", "", "", " LIMIT 1");
        String expressionValue = "";
        try {
            JSONObject object = json.getJSONObject(0);
            expressionValue = object.getString("datavalue");
            MzLog.logDebug("expressionValue 执行语句结果：" + expressionValue);

        } catch (JSONException e) {
            e.printStackTrace();
        }
        return expressionValue;
    }

    @Override
    public boolean execute(String tableName, String fieldName) {
        boolean hasField = false;
        // Reports whether the table has a column named fieldName, compared case-insensitively. An
        // empty table or field name returns false without a query. The 0=1 filter returns no rows,
        // so only column names are read. An exception closes the cursor, and the result found so
        // far is returned.
        if (TextUtils.isEmpty(tableName) || TextUtils.isEmpty(fieldName)) {
            return hasField;
        }

        if (tableName.indexOf('[') < 0) {
            tableName = "[" + tableName + "]";
        }

        String sql = "select * from " + tableName + " where 0=1";
        UniNativeDBCursor cursor = database.query(sql);
        try {
            if (!cursor.isClosed()) {
                String[] strArray = cursor.getColumnNames();
                for (String item : strArray) {
                    if (fieldName.equalsIgnoreCase(item)) {
                        hasField = true;
                        break;
                    }
                }
                cursor.close();
            }
        } catch (Exception e) {
            cursor.close();
            e.printStackTrace();
        }

        MzLog.logDebug("isTablehasField 查询结果" + hasField);
        return hasField;
    }

}
