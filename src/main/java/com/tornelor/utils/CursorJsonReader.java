/*
 * Streams rows of one SQLite table out as JSON arrays in batches. openCursor must run first: it
 * counts the rows matching the filter into totalCount and then leaves a select-all cursor open
 * with the same filter. readColumn and readRows advance that shared cursor by up to count rows per
 * call, so each call continues where the last one stopped. readColumn emits one column as
 * single-element arrays, readRows emits whole rows, and both add to exportedRows across batches.
 */
package com.tornelor.utils;

import android.database.Cursor;
import android.text.TextUtils;

import com.tornelor.FieldInfo;

import java.util.List;

import org.json.JSONArray;

public class CursorJsonReader {

    Cursor cursor;
    long totalCount = 0;
    long exportedRows = 0;

    public boolean openCursor(SqliteHelper helper, String tableName, String whereClause) {
        totalCount = 0;
        exportedRows = 0;
        cursor = null;
        if (helper == null)
            return false;

        String sql = null;
        if (whereClause.length() > 0)
            sql = "select count(*) from " + tableName + " Where " + whereClause;
        else
            sql = "select count(*) from " + tableName;
        cursor = helper.query(sql);

        if (cursor.moveToNext())
            totalCount = cursor.getInt(0);
        if (totalCount < 0)
            return false;

        if (whereClause.length() > 0)
            sql = "select * from " + tableName + " Where " + whereClause;
        else
            sql = "select * from " + tableName;
        cursor = helper.query(sql);
        return cursor != null ? true : false;
    }

    public JSONArray readColumn(List<FieldInfo> fields, int index, int count) {
        if (fields == null || count == 0 || index < 0)
            return null;

        int fieldCount = fields.size();
        if (fieldCount == 0)
            return null;

        String value = null;
        JSONArray jsonArr = new JSONArray();
        int handled = 0;
        // A negative count never equals handled, so the loop then reads until the cursor runs out.
        while (handled != count) {
            if (!cursor.moveToNext())
                break;
            handled++;
            JSONArray jsArr = new JSONArray();
            value = cursor.getString(index);
            // A null or empty value still counts toward handled but is added neither to the batch
            // nor to exportedRows, so 5 rows with 2 empty values give 3 one-element arrays.
            if (TextUtils.isEmpty(value))
                jsArr.put("");
            else {
                jsArr.put(value);
                jsonArr.put(jsArr);
                exportedRows++;
            }
        }
        return handled > 0 ? jsonArr : null;
    }

    public JSONArray readRows(List<FieldInfo> fields, int count, boolean ignorePrimaryKey) {
        if (fields == null || count == 0)
            return null;

        int fieldCount = fields.size();
        if (fieldCount == 0)
            return null;

        String value = null;
        JSONArray jsonArr = new JSONArray();
        int handled = 0;
        while (handled != count) {
            if (!cursor.moveToNext())
                break;
            handled++;
            JSONArray jsArr = new JSONArray();
            for (int i = 0; i < fieldCount; i++) {
                // Blob columns are hex-encoded and every other type is read as text; field i is
                // read from cursor column i, so fields must follow the table's column order.
                if (fields.get(i).fieldType.equals(ColumnType.BYTEARRAY))
                    value = FileUtils.bytesToHex(cursor.getBlob(i));
                else
                    value = cursor.getString(i);
                if (TextUtils.isEmpty(value))
                    jsArr.put("");
                else {
                    // The key column is dropped only when it has a value; an empty key still adds
                    // "" so the row keeps that slot.
                    if (ignorePrimaryKey && fields.get(i).fieldName.equals(DataConstants.PK_UID_COLUMN))
                        continue;
                    else
                        jsArr.put(value);
                }
            }
            jsonArr.put(jsArr);
            exportedRows++;
        }
        // null means the cursor was already exhausted, which tells callers to stop asking for
        // batches.
        return handled > 0 ? jsonArr : null;
    }
}
