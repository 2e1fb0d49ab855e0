package com.draderio.action;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.util.Log;

import com.draderio.R;
import com.draderio.rules.model.TableMetadata;
import com.draderio.screen.SqliteFileUtil;
import com.calvira.dradavo.listener.SafeCallback;
import com.calvira.dradavo.util.MapSettings;
import com.calvira.dradavo.util.MzLog;
import com.calvira.dradavo.view.DialogUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class DatabaseEncryptHelper {
    /**
     * Appended to table names during an upgrade. An empty suffix leaves every name as it is,
     * because endsWith("") is always true.
     */
    private static String tableSuffix = "";
    /**
     * When false, verification reports success without opening the database, and initTableSuffix
     * clears the suffix.
     */
    public static boolean encryptEnabled = false;

    public static String getMetadataTableName() {
        return "system_metadata_s";
    }

    /**
     * When true, data without a tag triggers a prompt before the upgrade; when false, the upgrade
     * runs at once on the background thread.
     */
    public static boolean showUpgradePrompt = true;
    /**
     * True selects encryption type 0, which folds the secondary id into the tag, and false selects
     * type 1; it also decides whether initTableSuffix appends the secondary id.
     */
    public static boolean useSecondaryId = true;

    /**
     * 正式老数据的加密处理： 读取表FL_SYS_TABLEMETADATA中FL_SYS_DATA_CONFIG的字段ENCRY_TYPE,该记录为密码的计算方式。
     * 默认值为0：
     * 赋值0采用变态算法，计算得到附加整数
     * 赋值1则无附加整数
     */
    public static void verifyProjectEncryption(final Context context, final String path,
                                               final SafeCallback<String> callback) {
        // The database work runs on the shared AsyncTask pool, so the callback and a prompt-free
        // upgrade run on a pool thread, while dialogs are posted to the UI thread.
        AsyncTask.THREAD_POOL_EXECUTOR.execute(new Runnable() {
            public void run() {
                String SWITCHM = MapSettings.getInstanceNoContext().getStringOrDefault("SWITCHMODEL",
                        "official");
                // A SWITCHMODEL value of "test", in any case, skips the check just as disabled
                // encryption does.
                if (!encryptEnabled || SWITCHM.equalsIgnoreCase("test")) {
                    // 不加密的不用进来验证一下了
                    callback.dispatch(true, "");
                    return;
                }

                String databaseFileName = resolveDatabasePath(path);
                if (TextUtils.isEmpty(databaseFileName)) {
                    callback.dispatch(false, "打开的工程路径不正确：" + path);
                    return;
                }

                // Opened read-write because restoreEncryptedTable may rename a table and write the
                // type before anything is read.
                SQLiteDatabase db = SQLiteDatabase.openDatabase(databaseFileName, null,
                        SQLiteDatabase.OPEN_READWRITE);
                int encryType;
                long encryptionTag;
                try {
                    // 处理加密表
                    restoreEncryptedTable(db);
                    // 读取加密方式
                    encryType = readEncryptType(db);
                    // 读取密码
                    encryptionTag = readEncryptionTag(db);
                } catch (Exception e) {
                    MzLog.logDebug("verifyProject," + Log.getStackTraceString(e));
                    db.close();
                    callback.dispatch(false, "打开的工程数据读取失败：" + path);
                    return;
                }
                db.close();
                // A tag of zero means user_version was never set or the metadata table is absent;
                // such data is treated as old and upgraded with the type chosen by useSecondaryId.
                if (encryptionTag <= 0) {
                    // 没有读取到密码,加密读取不到密码的历史数据 写入密码，按标准写入
                    int encryType1 = useSecondaryId ? 0 : 1;
                    if (showUpgradePrompt) {
                        showUpgradePromptDialog(context, databaseFileName, callback, encryType1);
                    } else {
                        // 不显示提示,直接升级
                        updateProjectEncryption(context, databaseFileName, callback, encryType1);
                    }
                } else {
                    // The expected tag is recomputed with the type stored in the database, not the
                    // current useSecondaryId choice, so data upgraded under either type still
                    // matches.
                    long currentEncryptionTag = computeEncryptionTag(context, encryType);
                    // On a mismatch only the dialog is shown; the callback is not dispatched in
                    // that branch.
                    if (currentEncryptionTag == encryptionTag) {
                        // 状态OK的，正常
                        callback.dispatch(true, null);
                    } else {
                        // 密码错误的提示
                        showWrongAppDialog(context);
                    }
                }
            }
        });
    }

    // 加密表未升级时，改回元数据表名并写入加密方式
    private static void restoreEncryptedTable(SQLiteDatabase db) {
        // The existing table with the metadata name is dropped first so the rename cannot collide
        // with it; the type is then written using the current useSecondaryId choice.
        String metadataTable = getMetadataTableName();
        if (containsTable(db, "Encry_FL_SYS_GEODATASET")) {
            db.execSQL("drop table if exists " + metadataTable + ";");
            db.execSQL("ALTER TABLE [Encry_FL_SYS_GEODATASET] RENAME TO [" + metadataTable + "];");
            setEncryType(db, useSecondaryId ? 0 : 1);
        }
    }

    /**
     * Accepts a directory, a .zdb file or a .mzmap file. Any other input, including an empty or
     * missing path, gives an empty string, which the caller reports as a wrong project path.
     */
    private static String resolveDatabasePath(String path) {
        if (TextUtils.isEmpty(path)) {
            return "";
        }

        File file = new File(path);
        boolean isDirectory = file.isDirectory();
        if (isDirectory) {
            // 目录，在目录中查找zdb
            return SqliteFileUtil.findZdbFileInDir(file);
        } else if (file.exists()) {
            // 实体文件,按后缀判断是地图工程还是zdb
            String suffix = file.getName().trim().toUpperCase();
            if (suffix.endsWith(".ZDB")) {
                return file.getAbsolutePath();
            }
            // For a map project file, the database is looked up in the directory that contains it.
            if (suffix.endsWith(".MZMAP")) {
                // 地图工程，返回所在目录下的zdb
                File parentFile = file.getParentFile();
                return SqliteFileUtil.findZdbFileInDir(parentFile);
            }
        }

        return "";
    }

    /**
     * Upserts the ENCRY_TYPE config row: a lookup decides between UPDATE and INSERT, so repeated
     * calls leave a single row with the latest type, stored in s_datatype.
     */
    private static void setEncryType(SQLiteDatabase db, int encryType) {
        // 获取加密方式
        Cursor cursor = db.rawQuery("SELECT *  FROM FL_SYS_TABLEMETADATA where s_tableid='FL_SYS_DATA_CONFIG' and s_fieldname='ENCRY_TYPE' limit 1;", null);
        boolean isExists = cursor.getCount() > 0;
        MzLog.logDebug("setEncryType,isExists =" + isExists);
        cursor.close();
        if (isExists) {
            //有修改
            String update_type = "UPDATE FL_SYS_TABLEMETADATA set s_datatype='" + encryType + "' where s_tableid='FL_SYS_DATA_CONFIG' and s_fieldname='ENCRY_TYPE';";
            MzLog.logDebug("setEncryType,insert =" + update_type);
            db.execSQL(update_type);
        } else {
            //没有数据则插入
            String insert_type = "INSERT INTO FL_SYS_TABLEMETADATA (s_tableid,s_fieldname,s_datatype) VALUES ('FL_SYS_DATA_CONFIG', 'ENCRY_TYPE','" + encryType + "')";
            MzLog.logDebug("setEncryType,update_type =" + insert_type);
            db.execSQL(insert_type);
        }
    }

    /**
     * Returns s_datatype from the first ENCRY_TYPE row; with no row, or if the read throws, it
     * falls back to 0, so missing config counts as type 0.
     */
    private static int readEncryptType(SQLiteDatabase db) {
        Cursor cursor3 = db.rawQuery("SELECT s_datatype as ENCRY_TYPE  FROM FL_SYS_TABLEMETADATA where s_tableid='FL_SYS_DATA_CONFIG' and s_fieldname='ENCRY_TYPE'", null);
        int s_datatype = 0;
        try {
            if (cursor3.moveToNext()) {
                s_datatype = cursor3.getInt(0);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        cursor3.close();
        return s_datatype;
    }

    /**
     * The tag lives in SQLite's user_version header field, which is 0 until set. A nonzero value
     * still yields 0 when the TableMetadata table is absent. If hasTable throws, the version
     * already read is returned.
     */
    private static long readEncryptionTag(SQLiteDatabase db) {
        long encryptionTag = 0;
        try {
            Cursor cursor = db.rawQuery("Pragma user_version;", null);
            long userVersion = 0;
            if (cursor.moveToNext()) {
                userVersion = cursor.getLong(0);
            }
            cursor.close();
            if (userVersion == 0) {
                return encryptionTag;
            }
            encryptionTag = userVersion;
            // 没有元数据表的按未加密处理
            if (!hasTable(db, TableMetadata.TABLE_NAME)) {
                return 0;
            }
            return encryptionTag;
        } catch (Exception e) {
            e.printStackTrace();
            MzLog.logDebug("getEncryptionData_Data," + Log.getStackTraceString(e));
        }
        return encryptionTag;
    }

    private static void showUpgradePromptDialog(Context context, String path,
                                                SafeCallback<String> callback, int encryType) {
        // The context must be an Activity; any other type makes this cast throw ClassCastException
        // on the calling thread.
        Activity activity = (Activity) context;
        activity.runOnUiThread(new UpgradeDialogRunnable(context, path, callback, encryType));
    }

    private static void showWrongAppDialog(Context context) {
        Activity activity = (Activity) context;
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                DialogUtils.showMessageDialog(context, "正在打开的数据不是【此应用】的数据，程序无法加载此数据。");
            }
        });
    }

    /**
     * 老数据加密
     */
    static void updateProjectEncryption(Context context, String databaseFileName,
                                        SafeCallback<String> callback, int encryType) {
        // FL_SYS_GEODATASET修改为system_metadata_s
        // 写入密码，按标准写入
        MzLog.logDebug("updateProject,encryType =" + encryType);
        // Called directly from the verification thread, or from the confirm handler of the upgrade
        // dialog.
        SQLiteDatabase db = SQLiteDatabase.openDatabase(databaseFileName, null,
                SQLiteDatabase.OPEN_READWRITE);
        boolean success = false;
        // The tag, the type and all renames are written in one transaction, so an exception at any
        // step rolls back the changes made inside it, and the callback then reports failure.
        db.beginTransaction();
        try {
            long currentEncryptionTag = computeEncryptionTag(context, encryType);
            MzLog.logDebug("updateProject,currentEncryptionTag =" + currentEncryptionTag);
            db.execSQL("Pragma user_version=" + Long.toString(currentEncryptionTag) + ";");

            // 写入加密方式
            setEncryType(db, encryType);
            MzLog.logDebug("updateProject,写入加密信息完成");

            String metadataTable = getMetadataTableName();
            // The plain legacy name takes precedence over the Encry_ variant; if neither exists,
            // the current metadata table is kept and only its rows are updated.
            if (containsTable(db, "FL_SYS_GEODATASET")) {
                // 有old表
                MzLog.logDebug("updateProject,FL_SYS_GEODATASET 存在");
                db.execSQL("drop table if exists " + metadataTable + ";");
                MzLog.logDebug("updateProject,drop table if exists " + metadataTable + ";");
                db.execSQL("ALTER TABLE [FL_SYS_GEODATASET] RENAME TO [" + metadataTable + "];");
                MzLog.logDebug("updateProject,ALTER TABLE [FL_SYS_GEODATASET] RENAME TO [" + metadataTable + "];");

            } else if (containsTable(db, "Encry_FL_SYS_GEODATASET")) {
                // 表加密、未升级
                MzLog.logDebug("setEncryType,FL_SYS_GEODATASET 不存在");
                db.execSQL("drop table if exists " + metadataTable + ";");
                MzLog.logDebug("updateProject,drop table if exists " + metadataTable + ";");
                db.execSQL("ALTER TABLE [Encry_FL_SYS_GEODATASET] RENAME TO [" + metadataTable + "];");
                MzLog.logDebug("updateProject,ALTER TABLE [Encry_FL_SYS_GEODATASET] RENAME TO [" + metadataTable + "];");
            }

            // Runs after the metadata table has its final name, because it reads that table's
            // rows.
            renameProjectTables(db, metadataTable, tableSuffix);

            MzLog.logDebug("updateProject,修改表名完成");
            db.setTransactionSuccessful();// 设置事务标志为成功，当结束事务时就会提交事务
            success = true;
            MzLog.logDebug("updateProject,提交事务成功");
        } catch (Exception e) {
            MzLog.logDebug("updateProject," + Log.getStackTraceString(e));
        } finally {
            db.endTransaction();// 结束事务，有两种情况：
            // 1.commit,2.rollback,事务提交或回滚
        }
        // Closed only after endTransaction has committed or rolled back.
        db.close();
        // Reports failure when the transaction rolled back.
        callback.dispatch(success, success ? "" : "工程升级失败：" + databaseFileName);
    }

    /**
     * Holds one metadata row so the cursor can be closed before the UPDATE statements run against
     * the same table.
     */
    private static class TableEntry {
        public int objectId;
        public String tableName;

        public TableEntry(int objId, String tbName) {
            objectId = objId;
            tableName = tbName;
        }
    }

    private static void renameProjectTables(SQLiteDatabase db, String metadataTable, String tableSuffix) {
        List<TableEntry> tbList = new ArrayList<TableEntry>();

        Cursor cursor = db.rawQuery("SELECT objectid,s_table_name FROM " + metadataTable, null);
        while (cursor.moveToNext()) {
            int objectId = cursor.getInt(0);
            String tableName = cursor.getString(1);
            tbList.add(new TableEntry(objectId, tableName));
        }
        cursor.close();

        for (final TableEntry item : tbList) {
            // Names that already end with the suffix are skipped, so a repeated upgrade does not
            // append it twice; e.g. with suffix "_12", "roads" becomes "roads_12" and "roads_12"
            // stays. Only the S_TABLE_NAME value in the metadata row changes here.
            if (!item.tableName.endsWith(tableSuffix)) {
                String updateSql = "UPDATE " + metadataTable
                        + " SET S_TABLE_NAME=?"
                        + " where objectId=?";
                String newTableName = item.tableName + tableSuffix;
                MzLog.logDebug("modifyTableName,updateSql = " + updateSql + ", S_TABLE_NAME = " + newTableName
                        + ", objectId = " + item.objectId);
                db.execSQL(updateSql, new Object[]{newTableName, item.objectId});
            }
        }
    }

    /**
     * Case-insensitive lookup in sqlite_master that compares upper-cased names; a null name is
     * searched as an empty string.
     */
    private static boolean hasTable(SQLiteDatabase db, String tableName) {
        String sql = "select count(*) as c from sqlite_master where type ='table' and UPPER(name) ='"
                + (tableName != null ? tableName : "").toUpperCase() + "' ";
        int num = 0;
        Cursor cursor = db.rawQuery(sql, null);
        while (cursor.moveToNext()) {
            num = cursor.getInt(0);
        }
        cursor.close();
        if (num > 0) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Same query and result as hasTable, and used for the legacy table names.
     */
    private static boolean containsTable(SQLiteDatabase db, String tableName) {
        String sql = "SELECT COUNT(*) as CNT FROM sqlite_master where type='table' and UPPER(name)='"
                + (tableName != null ? tableName : "").toUpperCase() + "' ";
        int num = 0;
        Cursor cursor = db.rawQuery(sql, null);
        while (cursor.moveToNext()) {
            num = cursor.getInt(0);
        }
        cursor.close();
        if (num > 0) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Builds "_" plus mapzone_id, then adds the secondary id when useSecondaryId is set and it is
     * not empty; e.g. ids "12" and "AB" give "_12AB".
     */
    public static void initTableSuffix(Context context) {
        if (encryptEnabled) {
            String newSuffix = "_" + context.getResources().getString(R.string.mapzone_id);
            if (useSecondaryId) {
                String appSuffix = context.getResources().getString(R.string.secondary_mapzone_id);
                if (!TextUtils.isEmpty(appSuffix)) {
                    newSuffix += appSuffix;
                }
            }
            tableSuffix = newSuffix;
        } else {
            tableSuffix = "";
        }
        // Runs only after tableSuffix has been assigned.
        TableMetadata.init();
    }

    public static String getTableSuffix() {
        return tableSuffix;
    }

    /**
     * 仅仅根据对应的mapzone_id生成期望的加密值,从跟数据库里读到的比对就行
     */
    public static long computeEncryptionTag(Context appContext, int encryType) {
        String mapzoneId = appContext.getResources().getString(R.string.mapzone_id);
        long id = 0;
        if (!TextUtils.isEmpty(mapzoneId)) {
            id = Long.parseLong(mapzoneId);
        }
        long appSubIds = 0;
        String secondaryIdStr = appContext.getResources().getString(R.string.secondary_mapzone_id);
        if (encryType == 0 && !TextUtils.isEmpty(secondaryIdStr)) {
            //正式的加密
            int length = secondaryIdStr.length();
            for (int i = 0; i < length; i++) {
                int a = secondaryIdStr.charAt(i);
                appSubIds += a;
            }

            appSubIds = appSubIds % 100;

        }
        return id * 100 + appSubIds;
    }

}
