/*
 * Reports whether any of the given tables has pending changes. It counts rows with RecordState '0'
 * in each table's companion table, named with a "_M" suffix, in the database at DataManager's
 * path. Each call opens its own SqliteHelper and closes it before returning.
 */
package com.tornelor.utils;

import android.database.Cursor;

import com.draderio.layer.config.DataManager;

/**
 * 检查当前工程数据是否有待上传的修改：每个表的修改记录在同名加 "_M" 的表中，RecordState 为 '0' 的记录为待上传
 */
public class DataChangeUtils {
    // 附件上传方式的设置项(MapSettings)，"0" 表示默认方式
    public static String uploadAttachmentFormat = "uploadAttachmentFormat";

    /**
     * 任一表的 _M 表中有待上传记录时返回 true；没有 _M 表的表跳过
     */
    public static boolean tablesHaveRecords(String[] tableNames) {
        SqliteHelper helper = new SqliteHelper(DataManager.getInstance().getDbPath());
        try {
            for (String tableName : tableNames) {
                if (!helper.tableExists(tableName + "_M")) {
                    continue;
                }
                // The name is wrapped in square brackets, SQLite's identifier quoting, so names
                // with spaces or reserved words still work.
                Cursor cursor = helper.query("select count(*) from [" + tableName + "_M] where RecordState='0'");
                try {
                    if (cursor.moveToFirst() && cursor.getInt(0) > 0) {
                        // Returns at the first table whose count is above zero; the finally blocks
                        // still close the cursor and the helper.
                        return true;
                    }
                } finally {
                    cursor.close();
                }
            }
            return false;
        } finally {
            helper.close();
        }
    }

    /**
     * 图层表(要素数据)是否有待上传的修改
     */
    public static boolean hasRecordsInHierarchy(String[] tableNames) {
        // Gives exactly the same result as tablesHaveRecords.
        return tablesHaveRecords(tableNames);
    }
}
