/*
 * Stamps audit columns on a DataRow and then turns the row into one SQL statement for its table.
 * fillAuditFields reads the stored login JSON and decrypts the user id and name through
 * LoginCipher. It takes the current time and writes these values into the create_* columns for a
 * new row or the update_* columns otherwise, but only into columns that the table definition has.
 * SqlBuilder.buildSql runs that fill first, so the stamped values are part of the JSON that the
 * insert and update builders read. It then picks INSERT, UPDATE or DELETE from the row state; an
 * unmodified row yields an empty string.
 */
package com.draderio.mapzone.data.provider;

import android.text.TextUtils;

import com.draderio.screen.LoginCipher;
import com.draderio.layer.config.DataManager;
import com.draderio.layer.config.DataRow;
import com.draderio.layer.config.DataRowTypes;
import com.draderio.layer.config.FieldDefinition;
import com.draderio.layer.config.TableDefinition;
import com.calvira.dradavo.util.MapSettings;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implementing DataRowTypes brings its nested types, such as RowState, into scope without
 * qualification.
 */
public class AuditFieldFiller implements DataRowTypes {
    /**
     * 填充审计字段
     */
    public static void fillAuditFields(DataRow row) {
        // 用户信息
        String loginInfo_encrypt = MapSettings.getInstanceNoContext().getStringOrDefault("USER_LOGININFO_ENCRYPT_JSON",
                null);
        // Both values stay empty when no login JSON is stored, when a key is missing or when
        // parsing fails, and an empty value later keeps its column from being written.
        String userID = "";
        String userName = "";
        if (!TextUtils.isEmpty(loginInfo_encrypt)) {
            try {
                JSONObject json = new JSONObject(loginInfo_encrypt);
                if (json.has("userID")) {
                    // Each stored field goes through LoginCipher.decrypt, and only the decrypted
                    // text is used.
                    userID = LoginCipher.decrypt(json.getString("userID"));
                }

                if (json.has("userName")) {
                    userName = LoginCipher.decrypt(json.getString("userName"));
                }
            } catch (JSONException e) {
                // Malformed JSON is only logged, and any value decoded before the failure is kept.
                e.printStackTrace();
            }
        }

        // 时间信息
        SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        // The time is formatted to the second in the device's default time zone and stored as
        // text.
        String now = formatter.format(new Date());
        String createDateField = "create_date";
        String createUserIdField = "create_userid";
        String createUserNameField = "create_username";
        String editDateField = "update_date";
        String editUserIdField = "update_userid";
        String editUserNameField = "update_username";
        DataManager cm = DataManager.getInstance();
        // The table is looked up in DataManager by the row's table name, and the result is used
        // without a null check, so the table must be registered there.
        TableDefinition tableInfo = cm.getLayerByName(row.getTableName());
        /**
         * 新增记录填充create_date、create_userid、create_username，
         * 其余记录填充update_date、update_userid、update_username（字段存在时）。
         */
        String dateField;
        String userIDField;
        String userNameField;
        // Only DataRowNew picks the create set; every other state, a deleted row included, is
        // stamped with the update_* values.
        if (row.getState() == RowState.DataRowNew) {
            dateField = createDateField;
            userIDField = createUserIdField;
            userNameField = createUserNameField;
        } else {
            dateField = editDateField;
            userIDField = editUserIdField;
            userNameField = editUserNameField;
        }

        FieldDefinition dateFieldInfo = tableInfo.getField(dateField);
        FieldDefinition userIdFieldInfo = tableInfo.getField(userIDField);
        FieldDefinition userNameFieldInfo = tableInfo.getField(userNameField);

        // 设置值
        if (dateFieldInfo != null) {
            // The date is written whenever the column exists, even when no user is known.
            row.setValue(dateField, now);
        }
        // An empty id is never written, so the row keeps whatever value that column already had.
        if (userIdFieldInfo != null && !TextUtils.isEmpty(userID)) {
            row.setValue(userIDField, userID);
        }
        if (userNameFieldInfo != null && !TextUtils.isEmpty(userName)) {
            row.setValue(userNameField, userName);
        }
    }

    /**
     * Builds statements by string concatenation: values are quoted or taken from
     * DataRow.getSqlValue, and table names are wrapped in brackets unless they already contain
     * '['.
     */
    public static class SqlBuilder {
        public static String buildSql(String tableName, DataRow row, String key) {
            // An unmodified row returns "" so callers can skip it, and the audit fill below is
            // skipped too.
            if (!row.isModified()) {
                return "";
            }
            // 填充审计字段
            AuditFieldFiller.fillAuditFields(row);
            String sql = "";
            // Any state other than new, editing or deleted matches no case and gives an empty
            // string.
            switch (row.getState()) {
                case DataRowNew:
                    sql = buildInsert(tableName, row, row.getValues());
                    break;
                case DataRowInEditing:
                    // With a key only that one column is set; without one, every value except
                    // mzguid is set.
                    if (key == null) {
                        sql = buildUpdate(tableName, row, row.getValues());
                    } else {
                        sql = buildUpdateWithKey(tableName, row, row.getValues(), key);
                    }
                    break;
                case DataRowDeleted:
                    sql = buildDelete(tableName, row, row.getValues());
                    break;
            }
            return sql;
        }

        private static String buildInsert(String tableName, DataRow row, JSONObject rowValue) {
            // Index 0 holds the bracketed column list and index 1 the matching value list, in the
            // same key order.
            List<String> sql = buildColumnsAndValues(rowValue);
            String columns = sql.get(0);
            String values = sql.get(1);
            // A row with no values gives an empty string instead of an INSERT with empty
            // parentheses.
            if (columns.isEmpty()) {
                return "";
            }
            // A name that already contains '[' is left as given.
            if (tableName.indexOf('[') < 0) {
                tableName = "[" + tableName + "]"; // 加上[]是防止关键字
            }
            return "INSERT INTO " + tableName + "(" + columns + ")VALUES(" + values + ")";
        }

        private static List<String> buildColumnsAndValues(JSONObject fieldValues) {
            StringBuilder sb = new StringBuilder();
            StringBuilder sb1 = new StringBuilder();
            Iterator<String> it = fieldValues.keys();
            while (it.hasNext()) {
                String key = it.next();
                // Every key gets a column entry, so columns and values stay aligned even when
                // reading a value fails and it falls back to "".
                sb.append((sb.length() == 0 ? "" : ",") + "[" + key + "]");
                String value = "";
                try {
                    value = fieldValues.getString(key);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                // Empty text becomes SQL null, and otherwise single quotes are doubled; for
                // example O'Neil becomes 'O''Neil' and "" becomes null.
                sb1.append((sb1.length() == 0 ? "" : ",")
                        + (value.isEmpty() ? "null" : ("'" + value.replace("'", "''") + "'")));
            }
            List<String> sqlArr = new ArrayList<String>();
            sqlArr.add(sb.toString()); // 列名
            sqlArr.add(sb1.toString()); // 列值
            return sqlArr;
        }

        private static String buildUpdateWithKey(String tableName, DataRow row, JSONObject rowValue, String key) {
            String updateSet = buildUpdateSingle(row, rowValue, key);
            if (tableName.indexOf('[') < 0) {
                tableName = "[" + tableName + "]"; // 加上[]是防止关键字
            }
            return "UPDATE " + tableName + " SET " + updateSet;
        }

        private static String buildUpdate(String tableName, DataRow row, JSONObject rowValue) {
            String updateSet = buildUpdateSet(tableName, row, rowValue);
            if (tableName.indexOf('[') < 0) {
                tableName = "[" + tableName + "]"; // 加上[]是防止关键字
            }
            return "UPDATE " + tableName + " SET " + updateSet;
        }

        private static String buildUpdateSet(String tableName, DataRow row, JSONObject rowValue) {
            // No values give an empty SET text.
            if (rowValue.length() == 0) {
                return "";
            }
            StringBuilder sb = new StringBuilder();
            int length = 0;
            try {
                Iterator<String> keys = rowValue.keys();
                while (keys.hasNext()) {
                    String key = keys.next();
                    // The mzguid column is never set, and the name is matched without regard to
                    // case.
                    if("mzguid".equalsIgnoreCase(key)) {
                        continue;
                    }
                    sb.append((sb.length() == 0 ? "" : ","));
                    String value = rowValue.getString(key);
                    // The literal comes from DataRow.getSqlValue, while the JSON string only
                    // decides whether the column is set to null.
                    String sqlValue = row.getSqlValue(key);
                    if (value.isEmpty()) {
                        sb.append("[" + key + "]=null"); // 值不存在时赋null
                    } else {
                        sb.append("[" + key + "]=" + sqlValue);
                    }
                    length++;
                }
                // The WHERE clause comes from the row itself, not from tableName.
                sb.append(" WHERE " + row.getWhereClause());
            } catch (JSONException e) {
                e.printStackTrace();
            }
            // When no column was added, for example because every key was mzguid, the result is
            // empty.
            if (length == 0) {
                return "";
            }
            return sb.toString();
        }

        private static String buildUpdateSingle(DataRow row, JSONObject rowValue, String key) {
            if (rowValue.length() == 0) {
                return "";
            }
            StringBuilder sb = new StringBuilder();
            // The values JSON must hold the column under its lowercase name; a missing key throws
            // JSONException, which leaves the SET text empty.
            String field = key.toLowerCase();
            try {
                String oldValue = rowValue.getString(field);
                String sqlValue = row.getSqlValue(field);
                if (oldValue.isEmpty()) {
                    sb.append("[" + field + "]=null"); // 值不存在时赋null
                } else {
                    sb.append("[" + field + "]=" + sqlValue);
                }
                sb.append(" WHERE " + row.getWhereClause());
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return sb.toString();
        }

        public static String buildDelete(String tableName, DataRow row, JSONObject rowValue) {
            if (tableName.indexOf('[') < 0) {
                tableName = "[" + tableName + "]"; // 加上[]是防止关键字
            }
            // Which rows are deleted depends entirely on row.getWhereClause().
            return "DELETE FROM " + tableName + " WHERE " + row.getWhereClause();
        }
    }
}
