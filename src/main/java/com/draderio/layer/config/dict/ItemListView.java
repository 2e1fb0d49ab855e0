/*
 * Repairs a ZDB dictionary database by working on a temporary copy of it. When a ZMD file sits in
 * the same directory, its copy is attached as schema ZMD and its connections, registrations, table
 * configuration, field metadata, check items and table relations are merged into the local FL_SYS
 * tables. The rows of every code table referenced by field metadata are then copied into
 * FL_SYS_BACKUPDICTS under a domain name, and the metadata conditions are rewritten to select them
 * there. DbSession handles the files, and only after every step succeeds does it swap the temp
 * copy in with ".backup" renames. All steps share one open SQLiteDatabase and each runs in its own
 * transaction, while lastError and errorTraces hold the outcome of the last run.
 */
package com.draderio.layer.config.dict;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;
import android.text.TextUtils;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

/**
 * Merges the configuration of a ZMD file into the ZDB dictionary database and
 * moves the code tables referenced by the metadata into FL_SYS_BACKUPDICTS.
 */
public class ItemListView {
    /**
     * Prefix of the WHERE clause used when remapping I_PARID in insertTreeLevels; the domain is
     * bound as the next parameter, so the clause reads "[C_DOMAINNAME]=? AND I_ISEDIT=?".
     */
    private static final String DICTBACKUP_TABLE_CONDITION = "[C_DOMAINNAME]=";
    /**
     * File-type tags taken from the last three characters of a connection path; FILED_TYPE_ZDB is
     * also the default for paths of three characters or fewer, and both serve as extensions when
     * listing files.
     */
    private static final String FILED_TYPE_ZDB = "zdb";
    private static final String FILED_TYPE_ZMD = "zmd";
    /**
     * Eagerly created singleton; the constructor is private, so callers reach the repair through
     * getInstance.
     */
    private static ItemListView instance = new ItemListView();
    /**
     * Message of the last failed backup-dictionary repair, static and shared across calls;
     * repairBackupDicts resets it to "" at start and any non-empty value ends its loop with
     * failure.
     */
    private static String lastError = "";
    /**
     * Locale used for lower-casing file names, extensions and connection paths.
     */
    public static final Locale locale = Locale.getDefault();
    /**
     * Set at the start of repairDictionary and read at its end to log the total duration.
     */
    private static long startTime;
    /**
     * Stack traces of exceptions caught by the merge steps, cleared at the start of each
     * repairDictionary run once the file check passes, and exposed through getErrorTraces.
     */
    private ArrayList<StackTraceElement[]> errorTraces;

    /**
     * One registration row: table id, table name and connection id come from a DATAREG table, the
     * connection path from the matching CONNECTION row, and the tree and code field lists are
     * filled in later from a TABLE configuration table by loadDataRegsWithFields.
     */
    private class DataRegEntry {
        public String codeFields;
        public String connectionId;
        public String connectionPath;
        public String fileType;
        public String tableId;
        public String tableName;
        public String treeFields;

        /**
         * Short form used by loadDataRegEntries; tree and code field lists start as empty strings.
         */
        public DataRegEntry(String tableId, String tableName, String connectionId, String connectionPath) {
            this(tableId, tableName, connectionId, connectionPath, "", "");
        }

        /**
         * Tables of ZMD type live in the attached schema, so queries against the temp database
         * need the "ZMD." prefix; e.g. type "zmd" and name "DM_TDLY" give "ZMD.DM_TDLY".
         */
        public String getQualifiedTableName() {
            return ItemListView.FILED_TYPE_ZMD.equals(this.fileType) ? "ZMD." + this.tableName : this.tableName;
        }

        public DataRegEntry(String tableId, String tableName, String connectionId, String connectionPath, String treeFields, String codeFields) {
            this.tableId = tableId;
            this.tableName = tableName;
            this.connectionId = connectionId;
            // A registration without a matching connection gets "", which then falls to the zdb
            // type below.
            if (connectionPath == null) {
                connectionPath = "";
            }
            this.connectionPath = connectionPath;
            // the last three characters of the connection path give the file type
            if (connectionPath.length() > 3) {
                // e.g. "/data/dict/base.ZMD" yields "zmd", lower-cased with the shared locale.
                this.fileType = this.connectionPath.substring(connectionPath.length() - 3).toLowerCase(ItemListView.locale);
            } else {
                // Paths of three characters or fewer, including the empty path, count as zdb.
                this.fileType = ItemListView.FILED_TYPE_ZDB;
            }
            this.treeFields = treeFields;
            this.codeFields = codeFields;
        }
    }

    /**
     * Row of a code table read by queryIdRows; only the value of the first tree field (the row's
     * own id) is kept, and it is used to find and remap that row's children.
     */
    private class IdRow {
        public String id;

        public IdRow(String id, String code) {
            this.id = id;
        }
    }

    /**
     * One FL_SYS_TABLEMETADATA field that references a code table: S_CODETABLEPK names that
     * table's registration and S_CODETABLEWHERE selects its rows; every value except the alias is
     * trimmed, and nulls become "".
     */
    private class MetadataRow {
        public String codeTablePk;
        public String codeTableWhere;
        public String fieldAlias;
        public String fieldName;
        public String relationGroup;
        public String rowTableId;

        public MetadataRow(String tableId, String fieldName, String fieldAlias, String codeTablePk, String codeTableWhere, String relationGroup, String relationIndex) {
            String str = null;
            this.rowTableId = tableId != null ? tableId.trim() : "";
            this.fieldName = fieldName != null ? fieldName.trim() : "";
            this.fieldAlias = fieldAlias == null ? "" : fieldAlias;
            this.codeTablePk = codeTablePk != null ? codeTablePk.trim() : "";
            this.codeTableWhere = codeTableWhere != null ? codeTableWhere.trim() : "";
            this.relationGroup = relationGroup != null ? relationGroup.trim() : "";
            if (relationIndex != null) {
                str = relationIndex.trim();
            }
        }

        @Override
        public String toString() {
            return this.fieldAlias;
        }
    }

    /**
     * File state of one repair run. All work happens on copies named path + ".temp" (and ZMD file
     * + ".temp"), created lazily on first use; the original files are touched only by
     * replaceWithTemp.
     */
    private static class DbSession {
        private SQLiteDatabase database;
        private String directory;
        private String path;
        private String tempPath;
        private String tempZmdPath;
        private String zmdPath;
        /**
         * Stays 0 unless isValidDictFile finds no file, which sets it to -100.
         */
        private int errorCode;

        public DbSession(String dbPath){
            directory = "";
            zmdPath = "";
            tempZmdPath = "";
            tempPath = "";
            path = dbPath;
            errorCode = 0;
        }

        /**
         * Copies the dictionary to path + ".temp" the first time it is asked for; later calls
         * return the same path without copying again, so the copy reflects the file as it was at
         * first request.
         */
        private String getTempPath() {
            if (TextUtils.isEmpty(this.tempPath)) {
                this.tempPath = this.path + ".temp";
                ItemListView.copyFile(this.path, this.tempPath);
            }
            return this.tempPath;
        }

        /**
         * Same lazy copy for the ZMD file; each caller here checks hasZmdFile first, which
         * resolves zmdPath before it is used.
         */
        private String getTempZmdPath() {
            if (TextUtils.isEmpty(this.tempZmdPath)) {
                this.tempZmdPath = this.zmdPath + ".temp";
                ItemListView.copyFile(this.zmdPath, this.tempZmdPath);
            }
            return this.tempZmdPath;
        }

        /**
         * Failure path: the database is closed first so the temp files are no longer in use, then
         * both copies are deleted and the originals stay untouched.
         */
        public void deleteTempFiles() {
            closeDatabase();
            deleteFile(getTempPath());
            if (hasZmdFile()) {
                deleteFile(getTempZmdPath());
            }
        }
        /**
         * Opens the temp copy read-write once and caches it; when a ZMD file exists, its temp copy
         * is attached as schema ZMD, which every "ZMD." table name in this class depends on.
         */
        public SQLiteDatabase openDatabase() {
            if (this.database == null) {
                this.database = SQLiteDatabase.openDatabase(getTempPath(), null, SQLiteDatabase.OPEN_READWRITE);
                if (hasZmdFile()) {
                    String tempZmd = getTempZmdPath();
                    // The path is bound as a parameter, so it needs no quoting.
                    this.database.execSQL("ATTACH DATABASE ? AS 'ZMD'", new Object[]{tempZmd});
                }
            }
            return this.database;
        }
        /**
         * Parent directory of the dictionary, cached; it stays "" when the file does not exist.
         */
        public String getDirectory() {
            if (TextUtils.isEmpty(this.directory)) {
                File dictFile = new File(this.path);
                if (dictFile.exists()) {
                    this.directory = dictFile.getParent();
                }
            }
            return this.directory;
        }

        public int getErrorCode() {
            return this.errorCode;
        }

        /**
         * First file ending in ".zmd" (case-insensitive) in the dictionary's directory, in
         * directory-listing order. It is cached once found, and "" when there is none, in which
         * case the ZMD steps are skipped.
         */
        public String getZmdFilePath() {
            if (TextUtils.isEmpty(this.zmdPath)) {
                ArrayList<String> zmdFiles = ItemListView.listFilesWithExtension(getDirectory(), ItemListView.FILED_TYPE_ZMD);
                if (zmdFiles.size() > 0) {
                    this.zmdPath = zmdFiles.get(0);
                }
            }
            return this.zmdPath;
        }

        public boolean hasZmdFile() {
            return !TextUtils.isEmpty(getZmdFilePath());
        }

        /**
         * Success path, where order matters: the database is closed before any rename, and the
         * original becomes path + ".backup" before the temp copy takes its name. The ZMD temp copy
         * is discarded and the ZMD original is renamed to ".backup", so a later run finds no .zmd
         * file to merge again.
         */
        public void replaceWithTemp() {
            closeDatabase();
            ItemListView.renameFile(this.path, this.path + ".backup");
            ItemListView.renameFile(getTempPath(), this.path);
            if (hasZmdFile()) {
                deleteFile(getTempZmdPath());
                ItemListView.renameFile(getZmdFilePath(), getZmdFilePath() + ".backup");
            }
        }

        // a dictionary that already has FL_SYS_BACKUPDICTS needs no repair
        private boolean isValidDictFile(String path) {
            // True here means the file needs repair: it exists and has no FL_SYS_BACKUPDICTS
            // table. A file that already has that table returns false with error code 0, which
            // repairDictionary returns unchanged.
            if (new File(path).exists()) {
                SQLiteDatabase database = SQLiteDatabase.openDatabase(path, null, SQLiteDatabase.OPEN_READWRITE);
                if (ItemListView.tableExists(database, "FL_SYS_BACKUPDICTS")) {
                    database.close();
                    return false;
                }
                database.close();
                return true;
            }
            // Code for a missing dictionary file.
            this.errorCode = -100;
            return false;
        }
        /**
         * Returns false for an empty path or a file that does not exist.
         */
        private boolean deleteFile(String path) {
            if (TextUtils.isEmpty(path)) {
                return false;
            }
            File file = new File(path);
            if (file.exists()) {
                return file.delete();
            }
            return false;
        }
        /**
         * Detaches ZMD before closing, matching the ATTACH in openDatabase.
         */
        public void closeDatabase() {
            if (hasZmdFile()) {
                this.database.execSQL("DETACH DATABASE 'ZMD'");
            }
            this.database.close();
        }
    }

    /**
     * True when the registration table has any row with the given S_TABLEID; the table name is
     * concatenated, so it may carry a schema prefix such as "ZMD.".
     */
    public static boolean hasTableRegistration(SQLiteDatabase database, String dataRegTable, String tableId) {
        Cursor cursor = database.rawQuery("SELECT * FROM " + dataRegTable + " WHERE S_TABLEID=?", new String[]{tableId});
        boolean rs = cursor.getCount() > 0;
        cursor.close();
        return rs;
    }

    /**
     * False when either path is empty; otherwise the result of File.renameTo.
     */
    public static boolean renameFile(String oldFilePath, String newFilePath) {
        if (!TextUtils.isEmpty(oldFilePath)) {
            return TextUtils.isEmpty(newFilePath) ? false : new File(oldFilePath).renameTo(new File(newFilePath));
        } else {
            return false;
        }
    }

    /**
     * Copies a file through FileChannel.transferTo after deleting and recreating any existing
     * target. Returns false for empty paths, for a missing source, or when an I/O error occurs (it
     * is printed). Otherwise it returns true once the transfer call has returned.
     */
    public static boolean copyFile(String oldFilePath, String newFilePath) {
        if (!TextUtils.isEmpty(oldFilePath)) {
            if (TextUtils.isEmpty(newFilePath)) {
                return false;
            }
            File oldFile = new File(oldFilePath);
            if (!oldFile.exists()) {
                return false;
            }
            File newFile = new File(newFilePath);
            // Deleting first makes the copy start from an empty file rather than overwrite in
            // place.
            if (newFile.exists()) {
                newFile.delete();
            }
            try {
                newFile.createNewFile();
            } catch (IOException e) {
                e.printStackTrace();
            }
            FileChannel in = null;
            FileChannel out = null;
            boolean isCopied = false;
            try {
                in = new FileInputStream(oldFile).getChannel();
                out = null;
                out = new FileOutputStream(newFile).getChannel();
                // One transferTo call from position 0 for the whole source size.
                in.transferTo(0, in.size(), out);
                isCopied = true;
                try {
                    if (in != null) {
                        in.close();
                    }
                    if (out != null) {
                        out.close();
                    }
                    return isCopied;
                } catch (IOException e2) {
                    e2.printStackTrace();
                    return isCopied;
                }
            } catch (FileNotFoundException e3) {
                e3.printStackTrace();
                try {
                    if (in != null) {
                        in.close();
                    }
                    if (out != null) {
                        out.close();
                    }
                    return isCopied;
                } catch (IOException e22) {
                    e22.printStackTrace();
                    return isCopied;
                }
            } catch (IOException e4) {
                e4.printStackTrace();
                try {
                    if (in != null) {
                        in.close();
                    }
                    if (out != null) {
                        out.close();
                    }
                    return isCopied;
                } catch (IOException e222) {
                    e222.printStackTrace();
                    return isCopied;
                }
            } catch (Throwable th) {
                try {
                    if (in != null) {
                        in.close();
                    }
                    if (out != null) {
                        out.close();
                    }
                } catch (IOException e2222) {
                    e2222.printStackTrace();
                }
                throw th;
            }
        } else {
            return false;
        }
    }

    /**
     * Absolute paths of the regular files in a directory whose trimmed, lower-cased name ends with
     * "." plus the extension; e.g. extension "zmd" matches "Base.ZMD". Returns an empty list when
     * the path is not a directory.
     */
    public static ArrayList<String> listFilesWithExtension(String path, String extension) {
        ArrayList<String> filterPaths = new ArrayList<>();
        File dict = new File(path);
        if (dict.isDirectory()) {
            File[] files = dict.listFiles();
            extension = "." + extension.toLowerCase(locale);
            for (File f : files) {
                if (f.isFile() && f.getName().trim().toLowerCase(locale).endsWith(extension)) {
                    filterPaths.add(f.getAbsolutePath());
                }
            }
        }
        return filterPaths;
    }

    /**
     * Holds only the result of the last repairBackupDicts run, or the fallback text set by
     * repairDictionary.
     */
    public static String getLastError() {
        return lastError;
    }

    public static ItemListView getInstance() {
        return instance;
    }

    private ItemListView() {
        this.errorTraces = new ArrayList();
    }

    /**
     * True when the condition, compared in upper case, does not contain "DOMAINNAME"; null counts
     * as empty and gives true.
     */
    private boolean isNotDomainNameColumn(String where) {
        if (where == null) {
            where = "";
        }
        return !where.toUpperCase().contains("DOMAINNAME");
    }

    /**
     * WHERE 1>1 matches no row, so only the column names are read.
     */
    private String[] getTableColumns(SQLiteDatabase db, String table) {
        Cursor cursor = db.rawQuery("SELECT * FROM " + table + " where 1>1", null);
        String[] cns = cursor.getColumnNames();
        cursor.close();
        return cns;
    }

    /**
     * Copies ZMD.FS_DATA_TABLERELATION into FL_SYS_TABLERELATION, and a missing ZMD table counts
     * as success. A missing local table is created from the ZMD one with CREATE TABLE AS SELECT.
     * Otherwise rows are appended with INSERT OR IGNORE, which skips rows that break a constraint
     * of the local table. Only the append path catches exceptions.
     */
    private boolean migrateTableRelations(SQLiteDatabase db) {
        if (!tableExists(db, "ZMD.FS_DATA_TABLERELATION")) {
            return true;
        }
        if (!tableExists(db, "FL_SYS_TABLERELATION")) {
            db.execSQL("CREATE TABLE " + "FL_SYS_TABLERELATION" + " AS SELECT * FROM  " + "ZMD.FS_DATA_TABLERELATION");
            return true;
        } else {
            boolean isSuccess = false;
            try {
                db.execSQL("INSERT OR IGNORE INTO " + "FL_SYS_TABLERELATION" + " SELECT * FROM " + "ZMD.FS_DATA_TABLERELATION");
                isSuccess = true;
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            return isSuccess;
        }
    }

    /**
     * Runs the ZMD merge steps in a fixed order and stops at the first failure. Connections and
     * registrations come first because they may renumber table ids in the ZMD schema, which the
     * table and metadata copies then read. Returns 0, or -10 to -14 to name the failing step.
     */
    private int runMigrations(SQLiteDatabase db) {
        if (!migrateConnections(db)) {
            return -10;
        }
        if (!migrateTables(db)) {
            return -11;
        }
        if (!migrateTableMetadata(db)) {
            return -12;
        }
        if (!migrateDataCheckItems(db)) {
            return -13;
        }
        if (migrateTableRelations(db)) {
            return 0;
        }
        return -14;
    }

    /**
     * Reads the CREATE statement of FS_DATACHECK_ITEM from the main schema and reports whether it
     * contains "PRIMARY"; a missing entry or an empty statement gives false.
     */
    private boolean hasPrimaryKey(SQLiteDatabase db, String table) {
        Cursor cursor = db.rawQuery("Select sql From MAIN.[sqlite_master] WHERE name='" + "FS_DATACHECK_ITEM" + "'", null);
        if (cursor.moveToNext()) {
            String sql = cursor.getString(0);
            if (!TextUtils.isEmpty(sql) && sql.toUpperCase().contains("PRIMARY")) {
                cursor.close();
                return true;
            }
        }
        cursor.close();
        return false;
    }

    // a name starting with "ZMD" is looked up in the attached ZMD database
    private static boolean tableExists(SQLiteDatabase db, String alias) {
        // e.g. "ZMD.FS_DATA_TABLE" queries ZMD.sqlite_master for "FS_DATA_TABLE", while
        // "FL_SYS_TABLE" queries the main schema; names compare case-insensitively and only type
        // 'table' counts.
        boolean rv = false;
        String tableName = "sqlite_master";
        if (alias.startsWith("ZMD")) {
            tableName = "ZMD.sqlite_master";
            if (alias.length() > 4) {
                alias = alias.substring(4);
            }
        }
        Cursor cursor = db.rawQuery("select count(*)  from " + tableName + " where type='table' and UPPER(name) = ?", new String[]{alias.toUpperCase()});
        if (cursor.moveToNext()) {
            if (cursor.getInt(0) > 0) {
                rv = true;
            }
        }
        cursor.close();
        return rv;
    }

    /**
     * Loads the metadata fields that reference a code table, meaning those with both a non-empty
     * S_CODETABLEPK and a non-empty S_CODETABLEWHERE, highest I_RELATIONINDEX first;
     * repairBackupDicts handles them in this order.
     */
    private ArrayList<MetadataRow> loadMetadataRows(SQLiteDatabase db) {
        Cursor cursor = db.rawQuery("SELECT S_TABLEID,S_FIELDNAME,S_FIELDALIASNAME,S_CODETABLEPK,S_CODETABLEWHERE,S_RELATIONGROUP,I_RELATIONINDEX FROM " + "FL_SYS_TABLEMETADATA" + " WHERE S_CODETABLEPK IS NOT NULL AND  S_CODETABLEPK <> '' AND S_CODETABLEWHERE IS NOT NULL AND S_CODETABLEWHERE <>''  ORDER BY I_RELATIONINDEX DESC", null);
        ArrayList<MetadataRow> metadatas = new ArrayList(cursor.getCount());
        while (cursor.moveToNext()) {
            metadatas.add(new MetadataRow(cursor.getString(0), cursor.getString(1), cursor.getString(2), cursor.getString(3), cursor.getString(4), cursor.getString(5), cursor.getString(6)));
        }
        cursor.close();
        return metadatas;
    }

    /**
     * S_TABLEID under which FL_SYS_BACKUPDICTS is registered, or "" when it is not registered.
     */
    private String findBackupDictId(SQLiteDatabase db) {
        String id = "";
        Cursor cursor = db.rawQuery("SELECT S_TABLEID FROM " + "FL_SYS_DATAREG" + " WHERE S_TABLENAME='" + "FL_SYS_BACKUPDICTS" + "'", null);
        if (cursor.moveToNext()) {
            id = cursor.getString(0);
        }
        cursor.close();
        return id;
    }

    /**
     * Picks the clause naming DOMAINNAME out of an AND chain, splitting case-insensitively; e.g.
     * "C_DOMAINNAME='TDLY' and I_JB=1" gives "C_DOMAINNAME='TDLY'". Unless it contains both "AND"
     * and "DOMAINNAME", the condition is returned unchanged.
     */
    private String extractDomainNameCondition(String codeWhere) {
        String upperWhere = codeWhere.toUpperCase();
        if (upperWhere.contains("AND") && upperWhere.contains("DOMAINNAME")) {
            for (String dd : codeWhere.split("(?i)AND")) {
                if (dd.toUpperCase().contains("DOMAINNAME")) {
                    return dd.trim();
                }
            }
        }
        return codeWhere;
    }

    /**
     * Replaces local field metadata with the ZMD version one field at a time, for each table id in
     * ZMD.FS_DATA_TABLEMETADATA. A local row with the same table id and field name is deleted, the
     * ZMD row is copied in, and the copy gets OBJECTID = current max + 1, since OBJECTID is not
     * among the copied columns. Local fields that ZMD does not list are kept. Everything runs in
     * one transaction, and an exception rolls it back and returns false.
     */
    private boolean migrateTableMetadata(SQLiteDatabase db) {
        boolean success=true;
          Iterator it;
         ArrayList<String> tableIds = queryDistinctValues(db, "ZMD.FS_DATA_TABLEMETADATA", "S_TABLEID");
        try {
            db.beginTransaction();
            // The two column lists must stay in the same order; the two placeholders select one
            // field of one table.
            String sql = "INSERT INTO " + "FL_SYS_TABLEMETADATA" + "([I_VERSION]," + "[S_TABLEID]," + "[I_FIELDID], " + "[S_FIELDNAME], " + "[S_FIELDALIASNAME], " + "[S_DATATYPE], " + "[S_ISAUTO], " + "[S_ISKEY], " + "[S_UNIQUEGROUP], " + "[I_MAXLEN]," + "[I_DECIMALDIGITS], " + "[S_CODETABLEPK], " + "[S_CODETABLEWHERE], " + "[S_CODERULE], " + "[S_CODERULEEXP], " + "[S_ALLOWNULL], " + "[S_READONLY], " + "[S_DEFAULTVALUE]," + "[S_CONTROLTYPE], " + "[I_CONTROLWIDTH], " + "[S_RELATIONGROUP], " + "[I_RELATIONINDEX], " + "[S_CANSHOW], " + "[S_UNIT], " + "[S_GROUP], " + "[S_ISESSENTIAL], " + "[S_ISCRUCIAL])" + " SELECT " + "[I_VERSION]," + "[S_TABLEID]," + "[I_FIELDID], " + "[S_FIELDNAME], " + "[S_FIELDALIASNAME], " + "[S_DATATYPE], " + "[S_ISAUTO], " + "[S_ISKEY], " + "[S_UNIQUEGROUP], " + "[I_MAXLEN]," + "[I_DECIMALDIGITS], " + "[S_CODETABLEPK], " + "[S_CODETABLEWHERE], " + "[S_CODERULE], " + "[S_CODERULEEXP], " + "[S_ALLOWNULL], " + "[S_READONLY], " + "[S_DEFAULTVALUE]," + "[S_CONTROLTYPE], " + "[I_CONTROLWIDTH], " + "[S_RELATIONGROUP], " + "[I_RELATIONINDEX], " + "[S_CANSHOW], " + "[S_UNIT], " + "[S_GROUP], " + "[S_ISESSENTIAL], " + "[S_ISCRUCIAL] " + " FROM " + "ZMD.FS_DATA_TABLEMETADATA " + " WHERE S_TABLEID=? AND S_FIELDNAME=?";
            SQLiteStatement insertStmt = db.compileStatement(sql);
            SQLiteStatement delStmt = db.compileStatement("DELETE FROM " + "FL_SYS_TABLEMETADATA" + " " + " WHERE S_TABLEID=? AND S_FIELDNAME=?");
            SQLiteStatement editStmt = db.compileStatement("UPDATE " + "FL_SYS_TABLEMETADATA" + " SET OBJECTID=? " + " WHERE S_TABLEID=? AND S_FIELDNAME=?");
            it = tableIds.iterator();
            while (it.hasNext()) {
                String tableId = (String) it.next();
                ArrayList<String> fieldNames = listFieldNames(db, "ZMD.FS_DATA_TABLEMETADATA", tableId);
                ArrayList<String> localNames = listFieldNames(db, "FL_SYS_TABLEMETADATA", tableId);
                Iterator fit = fieldNames.iterator();
                while (fit.hasNext()) {
                    String fieldName = (String) fit.next();
                    if (localNames.contains(fieldName)) {
                        delStmt.bindString(1, tableId);
                        delStmt.bindString(2, fieldName);
                        delStmt.executeInsert();
                    }
                    insertStmt.bindString(1, tableId);
                    insertStmt.bindString(2, fieldName);
                    insertStmt.executeInsert();
                    // Computed per row after that row's insert, so consecutive copies get
                    // increasing ids.
                    editStmt.bindLong(1, nextObjectId(db, "FL_SYS_TABLEMETADATA"));
                    editStmt.bindString(2, tableId);
                    editStmt.bindString(3, fieldName);
                    editStmt.executeUpdateDelete();
                }
            }
            db.setTransactionSuccessful();
        } catch (Exception ex) {
            success = false;
            recordError(ex);
        } finally {
            db.endTransaction();
        }
        return success;
    }

    public ArrayList<StackTraceElement[]> getErrorTraces() {
        return this.errorTraces;
    }

    /**
     * Checks a directory holding exactly one .zdb file and reports whether that file lacks
     * FL_SYS_BACKUPDICTS; with zero or several .zdb files it returns true.
     */
    public boolean isBackupDictAbsent(String sysDictPath) {
        ArrayList<String> dictPathList = listFilesWithExtension(sysDictPath, FILED_TYPE_ZDB);
        if (dictPathList.size() == 1) {
            SQLiteDatabase db = SQLiteDatabase.openDatabase(dictPathList.get(0), null, SQLiteDatabase.OPEN_READWRITE);
            if (tableExists(db, "FL_SYS_BACKUPDICTS")) {
                db.close();
                return false;
            }
            db.close();
        }
        return true;
    }

    /**
     * Returns -100 for a missing file, and 0 with no work when the dictionary already has
     * FL_SYS_BACKUPDICTS. A failed merge step returns -10 to -14, and a failed backup dictionary
     * repair returns -3 with the reason in lastError. After success the repaired copy replaces the
     * original and 0 is returned. On every failure after opening, the temp copies are deleted and
     * the original files stay as they were.
     */
    public int repairDictionary(String dictFilePath) {
        DbSession dbSession = new DbSession(dictFilePath);
        if (!dbSession.isValidDictFile(dictFilePath)) {
            return dbSession.getErrorCode();
        }
        startTime = System.currentTimeMillis();
        this.errorTraces.clear();
        SQLiteDatabase tempDb = dbSession.openDatabase();
        // Without a ZMD file only the backup dictionary repair runs.
        if (dbSession.hasZmdFile()) {
            int  errorCode = runMigrations(tempDb);
            if (errorCode != 0) {
                dbSession.deleteTempFiles();
                return errorCode;
            }
        }
        // Runs after the merge so that the merged metadata and registrations are what gets moved
        // into FL_SYS_BACKUPDICTS.
        if (!repairBackupDicts(tempDb)) {
            if (TextUtils.isEmpty(lastError)) {
                lastError = "整理字典出错:出现未知异常";
            }
            dbSession.deleteTempFiles();
            return -3;
        }
        dbSession.replaceWithTemp();
        Log.i("TAG", "整理数据和新建字典 总耗时：" + ( System.currentTimeMillis()- startTime));
        return 0;
    }

    /**
     * Merges registrations from ZMD.FS_DATA_DATAREG into FL_SYS_DATAREG. For each ZMD
     * registration, local ones with the same table name and file type are deleted. The ZMD row is
     * then copied in under an id that is free locally, and its connection and OBJECTID are
     * rewritten. One transaction covers everything, and an exception rolls back and returns false.
     */
    private boolean migrateConnections(SQLiteDatabase db) {
        SQLiteStatement editStmt;
        SQLiteStatement insertStmt;
        SQLiteStatement delStmt;
        boolean success;
        HashMap<String, DataRegEntry> zmdRegs = loadDataRegEntries(db, "ZMD.FS_DATA_CONNECTION", "ZMD.FS_DATA_DATAREG");
        HashMap<String, DataRegEntry> localRegs = loadDataRegEntries(db, "FL_SYS_CONNECTION", "FL_SYS_DATAREG");
        Collection<DataRegEntry> zmdRegValues = zmdRegs.values();
        Collection<DataRegEntry> localRegValues = localRegs.values();
        // Connection ids of the first local registration, in map order, whose connection path ends
        // in ".zdb" or ".zmd"; "" when there is none.
        String localZdbId = findTableIdByExtension(localRegValues, FILED_TYPE_ZDB);
        String localZmdId = findTableIdByExtension(localRegValues, FILED_TYPE_ZMD);
        success=true;
        try {
            db.beginTransaction();
            delStmt = db.compileStatement("DELETE FROM " + "FL_SYS_DATAREG" + " WHERE S_TABLEID=?");
            insertStmt = db.compileStatement("INSERT INTO " + "FL_SYS_DATAREG" + " SELECT * FROM " + "ZMD.FS_DATA_DATAREG WHERE S_TABLEID=?");
            editStmt = db.compileStatement("UPDATE " + "FL_SYS_DATAREG" + " SET S_CONNECTIONID=?,OBJECTID=? WHERE S_TABLEID=?");
            String oldTableId = "";
            for (DataRegEntry zmdReg : zmdRegValues) {
                List<DataRegEntry> localRegsWithSameName = filterByTableId(localRegValues, zmdReg.tableName);
                boolean needUpdateField = false;
                for(DataRegEntry localReg:localRegsWithSameName){
                    DataRegEntry localReg2 =  localReg;
                    if (zmdReg.fileType.equals(localReg2.fileType)) {
                        delStmt.bindString(1, localReg2.tableId);
                        delStmt.executeUpdateDelete();
                        // A matching local table under a different id means its FL_SYS_TABLE and
                        // metadata rows must be moved to the new id afterwards.
                        if (!zmdReg.tableId.equals(localReg2.tableId)) {
                            needUpdateField = true;
                            oldTableId = localReg2.tableId;
                        }
                    }
                }
                // May rename the table id inside the ZMD schema, so the insert below selects by
                // the returned id.
                String newTableId = allocateUniqueTableId(db, zmdReg.tableId);
                insertStmt.bindString(1, newTableId);
                insertStmt.executeInsert();
                long max = nextObjectId(db, "FL_SYS_DATAREG");
                String connId ;
                // ZMD-type tables share one local connection. That is the existing local zmd
                // connection or, on first need, a copy of the ZMD connection row, which later ZMD
                // tables then reuse. Every other table is pointed at the local zdb connection.
                if (FILED_TYPE_ZMD.equals(zmdReg.fileType)) {
                    if (TextUtils.isEmpty(localZmdId)) {
                        connId = copyConnection(db, zmdReg.connectionId);
                    } else {
                        connId = localZmdId;
                    }
                    localZmdId = connId;
                } else {
                    connId = localZdbId;
                }
                editStmt.bindString(1, connId);
                editStmt.bindLong(2, max);
                editStmt.bindString(3, newTableId);
                editStmt.executeUpdateDelete();
                // the table got a new id, so move its configuration to that id
                if (needUpdateField) {
                    db.execSQL("UPDATE  " + "FL_SYS_TABLE" + " SET S_TABLEID=? WHERE S_TABLEID=?", new Object[]{newTableId, oldTableId});
                    db.execSQL("UPDATE  " + "FL_SYS_TABLEMETADATA" + " SET S_TABLEID=? WHERE S_TABLEID=?", new Object[]{newTableId, oldTableId});
                    // References to the old id as a code table follow as well.
                    db.execSQL("UPDATE  " + "FL_SYS_TABLEMETADATA" + " SET S_CODETABLEPK=? WHERE S_CODETABLEPK=?", new Object[]{newTableId, oldTableId});
                }
            }
            db.setTransactionSuccessful();
        } catch (Exception ex) {
            success = false;
            recordError(ex);
        } finally {
            db.endTransaction();
        }
        return success;
    }

    /**
     * True when any FL_SYS_BACKUPDICTS row already uses this C_DOMAINNAME.
     */
    private boolean domainNameExists(SQLiteDatabase db, String domainName) {
        Cursor cursor = db.rawQuery("SELECT * FROM FL_SYS_BACKUPDICTS WHERE C_DOMAINNAME=?", new String[]{domainName});
        boolean rs = cursor.getCount() > 0;
        cursor.close();
        return rs;
    }

    /**
     * Returns the id unchanged when FL_SYS_DATAREG does not use it. Otherwise letters from 'A' are
     * appended until the local id is free; e.g. "T1" taken and "T1A" free gives "T1A". If that id
     * is also used in ZMD, the counter's decimal value is appended instead ("T166", "T167", ...).
     * The chosen id is written into the ZMD registration, table and metadata rows, so later ZMD
     * reads see it.
     */
    private String allocateUniqueTableId(SQLiteDatabase db, String oldTableId) {
        int i = 65;
        String newTableId = oldTableId;
        while (hasTableRegistration(db, "FL_SYS_DATAREG", newTableId)) {
            newTableId = oldTableId + ((char) i);
            i++;
        }
        if (newTableId.equals(oldTableId)) {
            return newTableId;
        }
        while (hasTableRegistration(db, "ZMD.FS_DATA_DATAREG", newTableId)) {
            newTableId = oldTableId + i;
            i++;
        }
        db.execSQL("UPDATE " + "ZMD.FS_DATA_DATAREG SET S_TABLEID=? WHERE S_TABLEID=?", new Object[]{newTableId, oldTableId});
        db.execSQL("UPDATE " + "ZMD.FS_DATA_TABLE SET S_TABLEID=? WHERE S_TABLEID=?", new Object[]{newTableId, oldTableId});
        db.execSQL("UPDATE " + "ZMD.FS_DATA_TABLEMETADATA SET S_TABLEID=? WHERE S_TABLEID=?", new Object[]{newTableId, oldTableId});
        db.execSQL("UPDATE " + "ZMD.FS_DATA_TABLEMETADATA SET S_CODETABLEPK=? WHERE S_CODETABLEPK=?", new Object[]{newTableId, oldTableId});
        return newTableId;
    }

    /**
     * Moves each referenced code table into FL_SYS_BACKUPDICTS, creating and registering that
     * table if missing. For each metadata row it finds the code table registration by
     * S_CODETABLEPK and validates its field lists. It then copies the rows under a domain name and
     * rewrites S_CODETABLEWHERE to select them. The first problem sets lastError and returns
     * false; the transaction then ends without success, so nothing of this step is kept.
     */
    private boolean repairBackupDicts(SQLiteDatabase db) {
        lastError = "";
        String backupDictId = "";
        if (!tableExists(db, "FL_SYS_BACKUPDICTS")) {
            backupDictId = createBackupDictsTable(db);
        } else {
            backupDictId = findBackupDictId(db);
        }
        // Per-run caches: domain condition key to created domain name, qualified table name to
        // domain name for whole-table copies, and table ids whose field lists passed validation.
        HashMap<String, String> backupIdHistory = new HashMap();
        HashMap<String, String> isDomainNameTables = new HashMap();
        HashMap<String, Boolean> validFields = new HashMap();
        HashMap<String, DataRegEntry> localRegs = loadDataRegsWithFields(db, "FL_SYS_CONNECTION", "FL_SYS_DATAREG", "FL_SYS_TABLE");
        MetadataRow item = null;
        ArrayList<MetadataRow> metaRows = loadMetadataRows(db);
        try {
            db.beginTransaction();
            for(MetadataRow row:metaRows)   {
                 item = row;
                // The keys of localRegs are lower-cased table ids, so this lookup is
                // case-insensitive.
                DataRegEntry reg = localRegs.get(item.codeTablePk.toLowerCase());
                if (reg == null) {
                    lastError = "FL_SYS_TABLEMETADATA 中 S_TABLEID ='" + item.rowTableId + "', S_FIELDNAME = '" + item.fieldName + "'的记录所配置的字典表 (" + item.codeTablePk + ")在FL_SYS_DATAREG中没有注册信息";
                } else if (tableExists(db, reg.getQualifiedTableName())) {
                    // the code table configuration is checked once per table
                    if (!validFields.containsKey(reg.tableId.toLowerCase())) {
                        if (TextUtils.isEmpty(reg.codeFields)) {
                            if (TextUtils.isEmpty(reg.treeFields)) {
                                lastError = "在FL_SYS_TABLE 表中 S_TABLEID ='" + reg.tableName + "' 的记录没有配置S_CODETABLEFIELD";
                                return false;
                            }
                            // Falls back to the third and fourth tree fields as code and
                            // description columns; e.g. tree fields "XH,FXH,DM,MC,JB" give code
                            // fields "DM,MC". The value is stored on the shared entry, so later
                            // rows for the same table see it.
                            String[] arr = reg.treeFields.split(",");
                            if (arr.length < 4) {
                                lastError = "在FL_SYS_TABLE 表中 S_TABLEID ='" + reg.tableName + "' 的记录没有配置S_CODETABLEFIELD";
                                return false;
                            }
                            reg.codeFields = arr[2] + "," + arr[3];
                        }
                        if (reg.codeFields.split(",").length < 2) {
                            lastError = "在FL_SYS_TABLE 表中 S_TABLEID ='" + reg.tableName + "' 的记录所配置的S_CODETABLEFIELD字段不正确";
                            return false;
                        }
                        if (TextUtils.isEmpty(reg.treeFields)) {
                            lastError = "在FL_SYS_TABLE 表中 S_TABLEID ='" + reg.tableName + "' 的记录没有配置的S_TREETABLEFIELD字段";
                            return false;
                        } else if (reg.treeFields.split(",").length < 5) {
                            lastError = "在FL_SYS_TABLE 表中 S_TABLEID ='" + reg.tableName + "' 的记录所配置的S_TREETABLEFIELD字段不正确,最少需要配置5项";
                            return false;
                        } else {
                            validFields.put(reg.tableId.toLowerCase(), Boolean.valueOf(true));
                        }

                    }
                    String where = item.codeTableWhere;
                    String updateSql;
                    // A condition that does not name the domain copies the whole code table once.
                    // The new condition selects that copy by domain name, plus a clause on I_JB
                    // when a level clause is found.
                    if (isNotDomainNameColumn(where)) {
                        String domainName = isDomainNameTables.get(reg.getQualifiedTableName());
                        if (TextUtils.isEmpty(domainName)) {
                            domainName = copyTreeFromTable(db, reg, item);
                            isDomainNameTables.put(reg.getQualifiedTableName(), domainName);
                        }
                        // Quotes are doubled for the SQL string literal.
                        updateSql = "[C_DOMAINNAME]='" + domainName.replace("'", "''") + "'";
                        String sJB = buildJbCondition(item, findJbColumn(db, reg));
                        if (!sJB.isEmpty()) {
                            updateSql = updateSql + " AND " + sJB;
                        }
                    } else {
                        // A condition that names the domain copies just that domain. The key joins
                        // the code table id and the domain clause, e.g.
                        // "DM01-C_DOMAINNAME='TDLY'", so fields sharing a domain share one copy.
                        String backupDictRef = item.codeTablePk + "-" + extractDomainNameCondition(where);
                        String newBackupDictId = backupIdHistory.get(backupDictRef);
                        if (TextUtils.isEmpty(newBackupDictId)) {
                            newBackupDictId = resolveBackupDictId(db, reg, item);
                            backupIdHistory.put(backupDictRef, newBackupDictId);
                        }
                        updateSql = buildDomainCondition(newBackupDictId, reg, item);
                    }
                    // Rewritten per field; S_CODETABLEPK still names the old code table until the
                    // update after the loop.
                    db.execSQL("UPDATE FL_SYS_TABLEMETADATA SET S_CODETABLEWHERE=? WHERE S_TABLEID=? AND S_FIELDNAME=?", new Object[]{updateSql, item.rowTableId, item.fieldName});
                } else {
                    lastError = "FL_SYS_TABLEMETADATA 中 S_TABLEID ='" + item.rowTableId + "', S_FIELDNAME = '" + item.fieldName + "'的记录所配置的字典表 (" + reg.tableName + ")在数据库中找不到";
                }
                if (!TextUtils.isEmpty(lastError)) {
                    return false;
                }
            }
            // Clears, on every row, the temporary use of I_ISEDIT as the old parent id.
            db.execSQL("UPDATE " + "FL_SYS_BACKUPDICTS" + " SET I_ISEDIT=1");
            // The code-table references remapped above now point at the single FL_SYS_BACKUPDICTS
            // registration. This step must run after the loop, because the loop looks
            // registrations up by the old S_CODETABLEPK.
            db.execSQL("UPDATE " + "FL_SYS_TABLEMETADATA" + " SET S_CODETABLEPK=? WHERE S_CODETABLEPK IS NOT NULL AND  S_CODETABLEPK!='' AND S_CODETABLEWHERE IS NOT NULL AND S_CODETABLEWHERE <>''", new Object[]{backupDictId});
            db.setTransactionSuccessful();
            return true;
        } catch (Exception ex) {
            // The message names the metadata field that was being processed when the exception
            // occurred.
            if (item != null) {
                lastError = "整理 FL_SYS_TABLEMETADATA 中  S_TABLEID = '" + item.rowTableId + "' S_FIELDNAME ='" + item.fieldName + "'  挂接的字典出错。 异常信息：" + ex.toString();
            } else {
                lastError = "整理字典出错,捕获异常信息如下：" + ex.toString();
            }
            recordError(ex);
        } finally {
            db.endTransaction();
        }
        return false;
    }

    /**
     * Chooses the C_DOMAINNAME for a copied domain. The domain column is the ninth tree field, or
     * else the first column whose name contains DOMAINNAME. Fields in a relation group use their
     * alias or field name. Otherwise the name is the domain column value of the first code row
     * matching S_CODETABLEWHERE, and no matching row returns "". An empty name falls back to alias
     * or field name. Example: "TDLY" already present gives "TDLYA".
     */
    private String resolveDomainName(SQLiteDatabase db, DataRegEntry reg, MetadataRow item) {
        String tableName = reg.getQualifiedTableName();
        String domainColumn = "";
        if (!TextUtils.isEmpty(reg.treeFields)) {
            String[] arr = reg.treeFields.split(",");
            if (arr.length > 8) {
                domainColumn = arr[8];
            }
        }
        if (TextUtils.isEmpty(domainColumn)) {
            String[] columns = getTableColumns(db, tableName);
            int count = columns.length;
            for (int j = 0; j < count; j++) {
                String column = columns[j];
                if (column.toUpperCase(locale).contains("DOMAINNAME")) {
                    domainColumn = column;
                    break;
                }
            }
        }
        String domainName="";
        if (!TextUtils.isEmpty(item.relationGroup)) {
            if (TextUtils.isEmpty(item.fieldAlias)) {
                domainName = item.fieldName;
            } else {
                domainName = item.fieldAlias;
            }
        } else if (!TextUtils.isEmpty(domainColumn)) {
            // The stored condition is concatenated into the query as it is.
            Cursor cur = db.rawQuery(" SELECT " + domainColumn + " FROM " + tableName + " WHERE " + item.codeTableWhere, null);
            if (cur.moveToNext()) {
                domainName = cur.getString(0);
                cur.close();
            } else {
                cur.close();
                return "";
            }
        }
        if (TextUtils.isEmpty(domainName)) {
            if (TextUtils.isEmpty(item.fieldAlias)) {
                domainName = item.fieldName;
            } else {
                domainName = item.fieldAlias;
            }
        }
        // append A, B, C ... until the domain name is not used yet
        String domainNameValue = domainName;
        int i = 65;
        while (domainNameExists(db, domainNameValue)) {
            domainNameValue = domainName + ((char) i);
            i++;
        }
        return domainNameValue;
    }

    /**
     * Id of the first connection, in map order, whose trimmed, lower-cased path ends with ".zdb";
     * "" when none does. New tables are registered on it.
     */
    private static String findZdbConnectionId(SQLiteDatabase db, String regTable) {
        String zdbConnection = "";
        HashMap<String, String> localConns = loadConnectionPaths(db, regTable);
        for (String connId : localConns.keySet()) {
            String connPath = localConns.get(connId).trim().toLowerCase(locale);
            if (connPath.endsWith(".zdb")) {
                return connId;
            }
        }
        return zdbConnection;
    }

    /**
     * Creates the check item table and registers it in FL_SYS_DATAREG as "FS_DATACHECK_ITEM", or
     * with a letter suffix when that id is taken. It also adds an FL_SYS_TABLE row with empty
     * field lists.
     */
    private void createCheckItemTable(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE FS_DATACHECK_ITEM (OBJECTID  INTEGER PRIMARY KEY AUTOINCREMENT,I_VERSION  INT,I_POBJECTID  INT,I_SCHEMEID  INT,C_DATACHECTITEMNAME  TEXT,I_DATACHECTITEMID  TEXT,I_CHECKITEMGROUPTYPE  INT,I_CHECKSTATE  INT,I_ERRORCOUNT  INT,I_ISAPPLY  INT,B_DATACHECKPARAMETER  BLOB,C_ATTRIBUTEFILTER  TEXT,I_CHECKTYPE  INT)");
        String tableId = "FS_DATACHECK_ITEM";
        int i = 65;
        while (hasTableRegistration(db, "FL_SYS_DATAREG", tableId)) {
            tableId = "FS_DATACHECK_ITEM" + ((char) i);
            i++;
        }
        db.execSQL("INSERT INTO FL_SYS_DATAREG(OBJECTID,I_VERSION,I_GROUPNAME,S_TABLEID,S_TABLENAME,S_CONNECTIONID,S_TABLEALIASNAME) VALUES(?,1,'数据质检',?,'FS_DATACHECK_ITEM',?,'数据质检')", new Object[]{nextObjectId(db, "FL_SYS_DATAREG"), tableId, findZdbConnectionId(db, "FL_SYS_CONNECTION")});
        db.execSQL("INSERT INTO FL_SYS_TABLE(I_VERSION,S_TABLEID,S_TABLEALIASNAME,S_TREETABLEFIELD,S_CODETABLEFIELD,I_TABLETYPE,S_TABLEGROUP) VALUES(1,?,'数据质检','','','1','数据质检')", new Object[]{tableId});
    }

    /**
     * Creates FL_SYS_BACKUPDICTS and registers it the same way. All nine columns are declared as
     * tree fields and C_CODE,C_DESCRIBE as code fields, so the field-driven code can read this
     * table too. Returns the registration id, e.g. "FL_SYS_BACKUPDICTSA" when the plain id is
     * taken. There is no existence check here, so callers check for the table first.
     */
    public static String createBackupDictsTable(SQLiteDatabase db) {
        String tableId = "FL_SYS_BACKUPDICTS";
        db.execSQL("CREATE TABLE FL_SYS_BACKUPDICTS(I_ID INTEGER PRIMARY KEY AUTOINCREMENT,I_PARID BIGINT ,C_CODE NVARCHAR(20) ,C_DESCRIBE NVARCHAR(20) ,I_JB INT ,I_ISUSED SMALLINT ,I_ISEDIT SMALLINT ,I_BH INT ,C_DOMAINNAME NVARCHAR(50) )");
        int i = 65;
        while (hasTableRegistration(db, "FL_SYS_DATAREG", tableId)) {
            tableId = "FL_SYS_BACKUPDICTS" + ((char) i);
            i++;
        }
        db.execSQL("INSERT INTO FL_SYS_DATAREG(OBJECTID,I_VERSION,I_GROUPNAME,S_TABLEID,S_TABLENAME,S_CONNECTIONID,S_TABLEALIASNAME) VALUES(?,1,'数据字典',?,'FL_SYS_BACKUPDICTS',?,'数据字典')", new Object[]{nextObjectId(db, "FL_SYS_DATAREG"), tableId, findZdbConnectionId(db, "FL_SYS_CONNECTION")});
        db.execSQL("INSERT INTO FL_SYS_TABLE(I_VERSION,S_TABLEID,S_TABLEALIASNAME,S_TREETABLEFIELD,S_CODETABLEFIELD,I_TABLETYPE,S_TABLEGROUP) VALUES(1,?,'数据字典','I_ID,I_PARID,C_CODE,C_DESCRIBE,I_JB,I_ISUSED,I_ISEDIT,I_BH,C_DOMAINNAME','C_CODE,C_DESCRIBE','1','数据字典')", new Object[]{tableId});
        return tableId;
    }

    /**
     * Appends every ZMD check item to the local FS_DATACHECK_ITEM, creating that table first if
     * needed; local rows are never deleted. A missing ZMD table counts as success. One transaction
     * is used, and an exception rolls back and returns false.
     */
    private boolean migrateDataCheckItems(SQLiteDatabase db) {
        boolean success = true;
        boolean hasPk = false;
        if (!tableExists(db, "ZMD.FS_DATACHECK_ITEM")) {
            return true;
        }
        if (!tableExists(db, "FS_DATACHECK_ITEM")) {
            createCheckItemTable(db);
        }
        // with a primary key the local table generates its own OBJECTID
        hasPk = hasPrimaryKey(db, "FS_DATACHECK_ITEM");
        // The column lists must match in order on both sides; OBJECTID is added to both or to
        // neither.
        StringBuffer sql = new StringBuffer();
        sql.append("INSERT INTO ");
        sql.append("FS_DATACHECK_ITEM");
        sql.append("(");
        if (!hasPk) {
            sql.append("OBJECTID,");
        }
        sql.append("I_VERSION,I_POBJECTID,I_SCHEMEID,C_DATACHECTITEMNAME,I_DATACHECTITEMID");
        sql.append(",I_CHECKITEMGROUPTYPE,I_CHECKSTATE,I_ERRORCOUNT,I_ISAPPLY,B_DATACHECKPARAMETER");
        sql.append(",C_ATTRIBUTEFILTER,I_CHECKTYPE) SELECT ");
        if (!hasPk) {
            sql.append("OBJECTID,");
        }
        sql.append("I_VERSION,I_POBJECTID,I_SCHEMEID");
        sql.append(",C_DATACHECTITEMNAME,I_DATACHECTITEMID,I_CHECKITEMGROUPTYPE,I_CHECKSTATE");
        sql.append(",I_ERRORCOUNT,I_ISAPPLY,B_DATACHECKPARAMETER,C_ATTRIBUTEFILTER,I_CHECKTYPE");
        sql.append(" FROM ");
        sql.append("ZMD.FS_DATACHECK_ITEM");
        String sqlText = sql.toString();
        try {
            db.beginTransaction();
            db.execSQL(sqlText);
            db.setTransactionSuccessful();
        } catch (Exception ex) {
            success = false;
            recordError(ex);
        } finally {
            db.endTransaction();
        }
        return success;
    }

    /**
     * max(OBJECTID) + 1; an empty table gives NULL, read as 0, so the result is 1.
     */
    private static long nextObjectId(SQLiteDatabase db, String table) {
        long objectid = 0;
        Cursor cursor = db.rawQuery("SELECT max(OBJECTID) FROM " + table, null);
        if (cursor.moveToNext()) {
            objectid = cursor.getLong(0);
        }
        cursor.close();
        return objectid + 1;
    }

    /**
     * Builds SELECT firstTreeField, firstCodeField FROM the qualified table with an optional
     * WHERE, ordered by the second tree field (the parent) descending when it exists.
     */
    private ArrayList<IdRow> queryIdRows(SQLiteDatabase db, DataRegEntry reg, String where) {
        String codeColumn = reg.codeFields.split(",")[0];
        StringBuilder append = new StringBuilder();
        append.append(" SELECT ");
        String[] arr = reg.treeFields.split(",");
        String idColumn = arr[0];
        String parIdColumn = "";
        if (arr.length > 1) {
            parIdColumn = arr[1];
        }
        append.append(idColumn + "," + codeColumn);
        append.append(" FROM ");
        append.append(reg.getQualifiedTableName());
        if (!TextUtils.isEmpty(where)) {
            append.append(" WHERE ");
            append.append(where);
        }
        if (!TextUtils.isEmpty(parIdColumn)) {
            append.append(" ORDER BY ");
            append.append(parIdColumn + " DESC");
        }
        Cursor cursor = db.rawQuery(append.toString(), null);
        ArrayList<IdRow> idRows = new ArrayList(cursor.getCount());
        while (cursor.moveToNext()) {
            idRows.add(new IdRow(cursor.getString(0), cursor.getString(1)));
        }
        cursor.close();
        return idRows;
    }

    /**
     * True when any row of the given table has this S_CONNECTIONID.
     */
    private boolean hasConnectionReferences(SQLiteDatabase db, String regTable, String connectionId) {
        Cursor cursor = db.rawQuery("SELECT * FROM " + regTable + " WHERE S_CONNECTIONID=?", new String[]{connectionId});
        boolean rs = cursor.getCount() > 0;
        cursor.close();
        return rs;
    }

    /**
     * Builds the new S_CODETABLEWHERE for a domain copy. The domain clause becomes one on
     * C_DOMAINNAME, other AND parts are kept upper-cased, and the code table's field names are
     * swapped for backup columns by position. Example: id "TDLY", condition "c_domainname='x' and
     * jb=2", tree fields "XH,FXH,DM,MC,JB": the first part gives "[C_DOMAINNAME]='TDLY' AND JB=2",
     * and "JB" then becomes "I_JB".
     */
    private String buildDomainCondition(String backupDictId, DataRegEntry reg, MetadataRow item) {
        String sql = "[C_DOMAINNAME]='" + backupDictId.replace("'", "''") + "'";
        String[] arr = item.codeTableWhere.toUpperCase().split("AND");
        StringBuilder append = new StringBuilder(sql);
        int i=0;
        for(String d:arr){
            if (!d.contains("DOMAINNAME")) {
                append.append(" AND ");
                append.append(d.trim());
            }
        }
        sql = append.toString();
        // replace the code table's field names with the columns of FL_SYS_BACKUPDICTS
        String[] fields = splitTreeFields(reg);
        String columns = "I_ID,I_PARID,C_CODE,C_DESCRIBE,I_JB,I_ISUSED,I_ISEDIT,I_BH,C_DOMAINNAME";
        String[] listColumns = columns.split(",");
        // splitTreeFields returns exactly nine entries, one for each backup column.
        int count = Math.min(fields.length, listColumns.length);
        for (i = 0; i < count; i++) {
            if (!TextUtils.isEmpty(fields[i])) {
                sql = sql.replace(fields[i], listColumns[i]);
            }
        }
        return sql;
    }

    /**
     * Copies FL_SYS_TABLE configuration from ZMD.FS_DATA_TABLE. For each ZMD registration, local
     * rows of same-named, same-type tables are deleted and the ZMD row is inserted by its id. This
     * runs after migrateConnections, so the ZMD ids read here already include any renaming. One
     * transaction is used.
     */
    private boolean migrateTables(SQLiteDatabase db) {
        ArrayList<DataRegEntry> zmdRegValues = new ArrayList(loadDataRegsWithFields(db, "ZMD.FS_DATA_CONNECTION", "ZMD.FS_DATA_DATAREG", "ZMD.FS_DATA_TABLE").values());
        ArrayList<DataRegEntry> localRegValues = new ArrayList(loadDataRegsWithFields(db, "FL_SYS_CONNECTION", "FL_SYS_DATAREG", "FL_SYS_TABLE").values());
        boolean success = true;
        try {
            db.beginTransaction();
            SQLiteStatement delStmt = db.compileStatement("DELETE FROM " + "FL_SYS_TABLE" + " WHERE S_TABLEID=?");
            SQLiteStatement insertStmt = db.compileStatement("INSERT INTO " + "FL_SYS_TABLE" + "([I_VERSION]," + "[S_TABLEID]," + "[S_TABLEALIASNAME]," + "[S_TREETABLEFIELD]," + "[S_CODETABLEFIELD]," + "[I_TABLETYPE]," + "[S_TABLEGROUP]," + "[S_SPATIALREFERENCE]" + ") SELECT  " + "[I_VERSION]," + "[S_TABLEID]," + "[S_TABLEALIASNAME]," + "[S_TREETABLEFIELD]," + "[S_CODETABLEFIELD]," + "[I_TABLETYPE]," + "[S_TABLEGROUP]," + "[S_SPATIALREFERENCE]" + " FROM " + "ZMD.FS_DATA_TABLE" + " WHERE S_TABLEID=?");
            for (DataRegEntry zmdReg : zmdRegValues) {
                for (DataRegEntry localReg : filterByTableId(localRegValues, zmdReg.tableName)) {
                    if (zmdReg.fileType.equals(localReg.fileType)) {
                        delStmt.bindString(1, localReg.tableId);
                        delStmt.executeUpdateDelete();
                    }
                }
                insertStmt.bindString(1, zmdReg.tableId);
                insertStmt.executeInsert();
            }
            db.setTransactionSuccessful();
        } catch (Exception ex) {
            success = false;
            recordError(ex);
        } finally {
            db.endTransaction();
        }
        return success;
    }

    /**
     * Copies a whole code table into FL_SYS_BACKUPDICTS as a tree, using the code table id itself
     * as the domain name. Returns "" without copying when no level column is found or the insert
     * cannot be built (fewer than two code fields or fewer than two tree fields).
     */
    private String copyTreeFromTable(SQLiteDatabase db, DataRegEntry reg, MetadataRow item) {
        String backupDictId = item.codeTablePk;
        String idColumn = findJbColumn(db, reg);
        if (TextUtils.isEmpty(idColumn)) {
            return "";
        }
        int[] levels = queryDistinctLevels(db, reg, idColumn);
        String insSql = buildInsertBackupSql(reg, "", backupDictId, true);
        if (TextUtils.isEmpty(insSql)) {
            return "";
        }
        insertTreeLevels(db, reg, "", backupDictId, levels, insSql);
        return backupDictId;
    }

    // the first level is copied at once; the rows of the other levels one by one,
    // setting I_PARID of the rows copied with the old id to the new I_ID
    private void insertTreeLevels(SQLiteDatabase db, DataRegEntry reg, String where, String backupDictId, int[] levels, String insSql) {
        // Levels arrive highest first, so deeper rows are already present when their parent is
        // copied. Example: a level-3 row is inserted with I_ISEDIT "12". At level 2 the row with
        // id 12 is inserted and its new I_ID, 57, comes back from executeInsert. Every row of this
        // domain with I_ISEDIT "12" then gets I_PARID 57.
        int i = 0;
        StringBuilder append;
        // A non-empty outer condition is joined with " AND " so the level clause can follow it.
        if (!TextUtils.isEmpty(where)) {
            append = new StringBuilder();
            append.append(where);
            append.append(" AND ");
            where = append.toString();
        }
        String idColumn = findJbColumn(db, reg);
        while (i < levels.length) {
            append = new StringBuilder();
            append.append(where);
            append.append(idColumn + "=" + Integer.toString(levels[i]));
            String childWhere = append.toString();
            if (i == 0) {
                db.execSQL(insSql + " WHERE " + childWhere);
            } else {
                ArrayList<IdRow> idRows = queryIdRows(db, reg, childWhere);
                if (idRows.size() > 0) {
                    SQLiteStatement updateParent = db.compileStatement("UPDATE " + "FL_SYS_BACKUPDICTS" + " SET I_PARID=? WHERE " + DICTBACKUP_TABLE_CONDITION + "? AND I_ISEDIT=?");
                    SQLiteStatement preinsertStmt = db.compileStatement(insSql + " WHERE " + where + getFirstTreeField(reg) + "=?");
                    for (IdRow idRow : idRows) {
                        preinsertStmt.bindString(1, idRow.id);
                        // executeInsert returns the rowid, which is I_ID because I_ID is the
                        // INTEGER PRIMARY KEY.
                        updateParent.bindLong(1, preinsertStmt.executeInsert());
                        updateParent.bindString(2, backupDictId);
                        updateParent.bindString(3, idRow.id);
                        updateParent.executeUpdateDelete();
                    }
                }
            }
            i++;
        }
    }

    /**
     * Returns exactly nine trimmed tree fields, padded with "" and cut at nine; when code fields
     * are set, their first two entries override slots 2 and 3. Example: tree "ID,PID" with code
     * "DM,MC" gives ID, PID, DM, MC and five "".
     */
    private String[] splitTreeFields(DataRegEntry reg) {
        int index = 0;
        String treeFields = reg.treeFields;
        String[] tree = new String[]{"", "", "", "", "", "", "", "", ""};
        if (!TextUtils.isEmpty(treeFields)) {
            String[] fields = treeFields.split(",");

            for(String t:fields){
                int i = index + 1;
                tree[index] = t.trim();
                if (i == tree.length) {
                    break;
                }
                index = i;
            }
        }
        String codeFields = reg.codeFields;
        if (!TextUtils.isEmpty(codeFields)) {
            String[] arr = codeFields.split(",");
            tree[2] = arr[0].trim();
            tree[3] = arr[1].trim();
        }
        return tree;
    }

    /**
     * Maps each S_CONNECTIONID to the part of S_CONNECTIONSTR before the first ';', e.g.
     * "dict/base.zdb;mode=1" gives "dict/base.zdb"; an empty map when the table does not exist.
     */
    private static HashMap<String, String> loadConnectionPaths(SQLiteDatabase db, String connTable) {
        HashMap<String, String> lrs = new HashMap();
        if (tableExists(db, connTable)) {
            Cursor cursor = db.rawQuery("SELECT " + "[S_CONNECTIONID]," + "[S_CONNECTIONSTR]" + " FROM " + connTable, null);
            while (cursor.moveToNext()) {
                String path = cursor.getString(1);
                String[] arr = path.split(";");
                lrs.put(cursor.getString(0), arr[0]);
            }
            cursor.close();
        }
        return lrs;
    }

    /**
     * Distinct values of the level column over the whole table, highest first.
     */
    private int[] queryDistinctLevels(SQLiteDatabase db, DataRegEntry reg, String idColumn) {
        Cursor cursor = db.rawQuery("SELECT DISTINCT " + idColumn + " FROM " + reg.getQualifiedTableName() + " ORDER BY " + idColumn + " DESC", null);
        int[] levels = new int[cursor.getCount()];
        int i = 0;
        while (cursor.moveToNext()) {
            levels[i] = cursor.getInt(0);
            i++;
        }
        cursor.close();
        return levels;
    }

    /**
     * With five or more tree fields, the fifth is the level column. Otherwise the table's columns
     * are searched for I_JB or L_JB, then for any name containing "JB". The match is returned
     * upper-cased, and "" when none is found.
     */
    private String findJbColumn(SQLiteDatabase db, DataRegEntry reg) {
        String[] arr = reg.treeFields.split(",");
        if (arr.length <= 4) {
            String[] cols = getTableColumns(db, reg.getQualifiedTableName());
            for(String col:cols){
                col=col.toUpperCase();
                if (col.equals("I_JB") ||col.equals("L_JB")){
                    return  col;
                }
            }
            for(String cc:cols){
                cc=cc.toUpperCase();
                if (cc.contains("JB")){
                    return cc;
                }
            }
            return "";
        }
        return arr[4];
    }

    /**
     * Copies the rows of one domain and returns its domain name, or "" when no name or insert
     * could be built. The copy is flat when there are no tree fields or fewer than two distinct
     * levels in the domain. Otherwise it goes level by level so parent ids are remapped.
     */
    private String resolveBackupDictId(SQLiteDatabase db, DataRegEntry reg, MetadataRow item) {
        String backupDictId = resolveDomainName(db, reg, item);
        if (TextUtils.isEmpty(backupDictId)) {
            return "";
        }
        String insSql;
        String treeFields = reg.treeFields;
        String domainNameCondition = extractDomainNameCondition(item.codeTableWhere);
        if (TextUtils.isEmpty(treeFields)) {
            insSql = buildInsertBackupSql(reg, domainNameCondition, backupDictId, false);
            if (TextUtils.isEmpty(insSql)) {
                return "";
            }
            db.execSQL(insSql);
        } else {
            int[] levels = queryDescendingLevels(db, reg, domainNameCondition);
            if (levels == null || levels.length < 2) {
                insSql = buildInsertBackupSql(reg, domainNameCondition, backupDictId, false);
                if (TextUtils.isEmpty(insSql)) {
                    return "";
                }
                db.execSQL(insSql);
            } else {
                // The tree insert has no WHERE of its own; insertTreeLevels appends the domain
                // condition and the level.
                insertTreeLevels(db, reg, domainNameCondition, backupDictId, levels, buildInsertBackupSql(reg, "", backupDictId, true));
            }
        }
        return backupDictId;
    }

    /**
     * First tree field, read as the row's own id column.
     */
    private String getFirstTreeField(DataRegEntry reg) {
        String[] arr = reg.treeFields.split(",");
        return arr.length > 0 ? arr[0] : "";
    }

    /**
     * Distinct level values of the rows matching where, sorted highest first, e.g. {1, 3, 2}
     * becomes {3, 2, 1}; null when the table has no level column.
     */
    private int[] queryDescendingLevels(SQLiteDatabase db, DataRegEntry reg, String where) {
        String parIdColumn = findJbColumn(db, reg);
        if (TextUtils.isEmpty(parIdColumn)) {
            return null;
        }
        Cursor cursor = db.rawQuery("SELECT distinct " + parIdColumn + " FROM " + reg.tableName + " where " + where, null);
        int[] levels = new int[cursor.getCount()];
        int i = 0;
        while (cursor.moveToNext()) {
            levels[i] = cursor.getInt(0);
            i++;
        }
        cursor.close();

        // selection sort, highest level first
        int pos = 0;
        while (pos < levels.length ) {
            int max = pos;
            int k = pos + 1;
            for (int j = k; j < levels.length; j++) {
                if (levels[j] > levels[max]) {
                    max = j;
                }
            }
            swapInts(levels, pos, max);
            pos = k;
        }
        return levels;
    }

    /**
     * Field names listed for one table id in the given metadata table.
     */
    private ArrayList<String> listFieldNames(SQLiteDatabase db, String metaTableName, String tableId) {
        Cursor cursor = db.rawQuery("SELECT S_FIELDNAME FROM " + metaTableName + " WHERE S_TABLEID=?", new String[]{tableId});
        ArrayList<String> fields = new ArrayList(cursor.getCount());
        while (cursor.moveToNext()) {
            fields.add(cursor.getString(0));
        }
        cursor.close();
        return fields;
    }

    private void swapInts(int[] values, int i, int j) {
        if (i != j) {
            int temp = values[i];
            values[i] = values[j];
            values[j] = temp;
        }
    }

    /**
     * Copies one ZMD connection row into FL_SYS_CONNECTION and returns the id it got. If the id is
     * taken locally, letters from 'A' are appended ("C1" becomes "C1A"), skipping ids also used in
     * ZMD. The ZMD connection and table rows are renamed first so that the copy carries the new
     * id.
     */
    private String copyConnection(SQLiteDatabase db, String connectionId) {
        int i = 65;
        String newConnId = connectionId;
        while (hasConnectionReferences(db, "FL_SYS_CONNECTION", newConnId)) {
            newConnId = connectionId + ((char) i);
            i++;
        }
        if (!newConnId.equals(connectionId)) {
            while (hasConnectionReferences(db, "ZMD.FS_DATA_CONNECTION", newConnId)) {
                newConnId = connectionId + ((char) i);
                i++;
            }
            db.execSQL("UPDATE " + "ZMD.FS_DATA_CONNECTION SET S_CONNECTIONID=? WHERE S_CONNECTIONID=?", new Object[]{newConnId, connectionId});
            db.execSQL("UPDATE " + "ZMD.FS_DATA_TABLE SET S_CONNECTIONID=? WHERE S_CONNECTIONID=?", new Object[]{newConnId, connectionId});
        }
        db.execSQL("INSERT INTO " + "FL_SYS_CONNECTION" + " SELECT * FROM " + "ZMD.FS_DATA_CONNECTION WHERE S_CONNECTIONID=?", new Object[]{newConnId});
        return newConnId;
    }

    /**
     * Builds INSERT INTO FL_SYS_BACKUPDICTS ... SELECT from the qualified code table with an
     * optional WHERE. Returns "" with fewer than two code fields or when buildSelectColumns
     * returns "".
     */
    private String buildInsertBackupSql(DataRegEntry reg, String where, String domainName, boolean isTree) {
        String[] codeFieldArray = reg.codeFields.split(",");
        if (codeFieldArray.length < 2) {
            return "";
        }
        String tableName = reg.getQualifiedTableName();
        String treeFields = reg.treeFields;
        String selectColumns = buildSelectColumns(codeFieldArray[0], codeFieldArray[1], domainName, treeFields, isTree);
        if (TextUtils.isEmpty(selectColumns)) {
            return "";
        }
        StringBuilder append = new StringBuilder();
        append.append("INSERT INTO ");
        append.append("FL_SYS_BACKUPDICTS");
        append.append("(");
        append.append("I_PARID,C_CODE,C_DESCRIBE,I_JB,I_ISUSED,I_ISEDIT,I_BH,C_DOMAINNAME");
        append.append(") SELECT ");
        append.append(selectColumns);
        append.append(" FROM ").append(tableName);
        if (!TextUtils.isEmpty(where)) {
            append.append(" WHERE ").append(where);
        }
        return append.toString();
    }

    /**
     * Entries whose tableName equals the given name exactly.
     */
    private List<DataRegEntry> filterByTableId(Collection<DataRegEntry> rs, String name) {
        List<DataRegEntry> list = new ArrayList();
        for (DataRegEntry reg : rs) {
            if (name.equals(reg.tableName)) {
                list.add(reg);
            }
        }
        return list;
    }

    // in tree mode the old parent id is stored in I_ISEDIT until I_PARID is remapped
    private String buildSelectColumns(String codeColumn, String descriptionColumn, String domainName, String treeFields, boolean isTree) {
        // Produces eight select expressions in the order of the INSERT columns I_PARID, C_CODE,
        // C_DESCRIBE, I_JB, I_ISUSED, I_ISEDIT, I_BH, C_DOMAINNAME; missing tree fields become the
        // constant '1'. Example, tree "ID,PID,DM,MC,JB" in flat mode: "PID,DM,MC,JB,'1' AS
        // I_ISUSED,'1' AS I_ISEDIT,'1' AS I_BH,'TDLY' AS C_DOMAINNAME". Tree mode returns ""
        // without a second tree field.
        String[] fields = new String[0];
        if (!TextUtils.isEmpty(treeFields)) {
            fields = treeFields.split(",");
        }
        int fieldCount = fields.length;
        StringBuffer append = new StringBuffer();
        append.append(fieldCount > 1 ? fields[1] : "'1' AS I_PARID");
        append.append(",");
        append.append(codeColumn);
        append.append(",");
        append.append(descriptionColumn);
        append.append(",");
        append.append(fieldCount > 4 ? fields[4] : "'1' AS I_JB");
        append.append(",");
        append.append(fieldCount > 5 ? fields[5] : "'1' AS I_ISUSED");
        append.append(",");
        if (isTree) {
            if (fields == null || fields.length <= 1) {
                return "";
            }
            append.append(fields[1]);
            append.append(",");
        } else {
            append.append(fieldCount > 6 ? fields[6] : "'1' AS I_ISEDIT");
            append.append(",");
        }
        append.append(fieldCount > 7 ? fields[7] : "'1' AS I_BH");
        append.append(",");
        append.append("'" + domainName.replace("'", "''") + "' AS C_DOMAINNAME");
        return append.toString();
    }

    /**
     * Distinct values of one column of the table.
     */
    private ArrayList<String> queryDistinctValues(SQLiteDatabase db, String table, String column) {
        Cursor cursor = db.rawQuery("SELECT DISTINCT " + column + " FROM " + table, null);
        ArrayList<String> ids = new ArrayList(cursor.getCount());
        while (cursor.moveToNext()) {
            ids.add(cursor.getString(0));
        }
        cursor.close();
        return ids;
    }

    /**
     * Registrations that also have a configuration row, keyed by lower-cased S_TABLEID, with tree
     * and code field lists set from that row; registrations without a configuration row are left
     * out.
     */
    private HashMap<String, DataRegEntry> loadDataRegsWithFields(SQLiteDatabase db, String connTable, String regTable, String tableTable) {
        HashMap<String, DataRegEntry> lrs = loadDataRegEntries(db, connTable, regTable);
        Cursor cursor = db.rawQuery("SELECT " + "S_TABLEID," + "S_TREETABLEFIELD," + "S_CODETABLEFIELD" + " FROM " + tableTable, null);
        HashMap<String, DataRegEntry> results = new HashMap();
        while (cursor.moveToNext()) {
            String tableId = cursor.getString(0);
            DataRegEntry reg = lrs.get(tableId);
            if (reg != null) {
                reg.treeFields = cursor.getString(1);
                reg.codeFields = cursor.getString(2);
                results.put(tableId.toLowerCase(), reg);
            }
        }
        cursor.close();
        return results;
    }

    /**
     * Prints the exception and keeps its stack trace for getErrorTraces.
     */
    private void recordError(Exception ex) {
        ex.printStackTrace();
        this.errorTraces.add(ex.getStackTrace());
    }

    /**
     * Connection id of the first entry whose lower-cased connection path ends with "." plus the
     * extension; "" if none does.
     */
    private String findTableIdByExtension(Collection<DataRegEntry> regs, String extension) {
        String suffix = "." + extension;
        for (DataRegEntry reg : regs) {
            if (reg.connectionPath.toLowerCase().endsWith(suffix)) {
                return reg.connectionId;
            }
        }
        return "";
    }

    /**
     * Finds the level clause of the upper-cased condition and rewrites it onto I_JB. The first
     * choice is an AND part containing the level column, which is replaced; e.g. with column "JB",
     * " JB>1" becomes " I_JB>1". The fallback is a part containing "JB" that splits into two sides
     * on a comparison operator, and its left side is replaced; e.g. " XJB>=2" becomes "I_JB>=2".
     * Returns "" when neither matches.
     */
    private String buildJbCondition(MetadataRow item, String idColumn) {
        
        String where = item.codeTableWhere.toUpperCase();
        
        String[] conditions = where.split("AND");
        idColumn=idColumn.toUpperCase();
        if (!TextUtils.isEmpty(idColumn)) {
            for (String c : conditions) {
                if (c.contains(idColumn)) {
                    return c.replace(idColumn, "I_JB");
                }
            }
        }
        for (String c : conditions) {
            if (c.contains("JB")) {
                String[] d = c.split("<=|>=|>|<|=");
                if (d.length == 2) {
                    return c.replace(d[0], "I_JB");
                }
            }
        }
        return "";
    }

    /**
     * Reads every row of the registration table into entries keyed by S_TABLEID, looking up each
     * connection path through the row's S_CONNECTIONID ("" when unknown).
     */
    private HashMap<String, DataRegEntry> loadDataRegEntries(SQLiteDatabase db, String connTable, String regTable) {
        HashMap<String, String> localConns = loadConnectionPaths(db, connTable);
        HashMap<String, DataRegEntry> results = new HashMap();
        Cursor cursor = db.rawQuery("SELECT " + "[S_TABLEID]," + "[S_TABLENAME]," + "[S_CONNECTIONID]" + " FROM " + regTable, null);
        while (cursor.moveToNext()) {

            // Column 0 holds S_TABLEID, column 1 S_TABLENAME and column 2 S_CONNECTIONID; they
            // reach the constructor as table id, table name and connection id.
            String connectionId = cursor.getString(0);
            String connPath = cursor.getString(1);
            String tableId = cursor.getString(2);
            String connectionPath = localConns.get(tableId);
            if (connectionPath == null) {
                connectionPath = "";
            }
            results.put(connectionId, new DataRegEntry(connectionId, connPath, tableId, connectionPath));
        }
        cursor.close();
        return results;
    }
}
