/*
 * Builds an incremental change package for a set of tables and zips it. generate first checks the
 * metadata database for FS_SYN_COPYBACKTABLES, resolves the table list, and requires that some
 * `<table>_M` table holds rows. It then creates a package folder with an empty .zdb under the
 * increment directory and fills it through ReplicaSyncUtils. Next it writes FL_SYS_DATAREG, strips
 * excluded rows, copies attachments and the sync tables, zips the folder and deletes it. zipPath
 * carries the result to getZipPath, and each negative return code marks the stage that stopped the
 * run.
 */
package com.tornelor;

import android.database.Cursor;
import android.text.TextUtils;

import com.lorvetec.api.replica.mzReplicaConnection;
import com.draderio.layer.config.DataManager;
import com.draderio.layer.config.DataRowSet;
import com.draderio.mapzone.data.provider.DataProvider;
import com.draderio.mapzone.data.provider.RowCallback;
import com.draderio.mapzone.data.provider.UniNativeDBCursor;
import com.calvira.dradavo.util.MzLog;
import com.tornelor.utils.AduDataExporter;
import com.tornelor.utils.DataConstants;
import com.tornelor.utils.FileUtils;
import com.tornelor.utils.ReplicaSyncUtils;
import com.tornelor.utils.SqliteHelper;

import app.upload.model.UploadFileList;

import java.io.File;
import java.io.FileFilter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;

/**
 * 增量数据包生成器。
 * 从变更数据中提取差异记录，打包为zdb + zip格式。
 */
public class IncrementalPackager {
    /**
     * Directory paths built by initDirs from the base directory, each ending in a slash; within
     * this class only incrementDir is read, by generate.
     */
    String cacheDownDir;           // 下载数据缓存目录
    String cacheUpDir;// 缓存上传数据;
    String dataZdbDir;         //数据包（Zdb）目录
    String dataUpZipDir;// 上传zip存放目录
    String incrementDir;           // 增量包目录
    /**
     * Set just before the zip is written, so it stays empty when generate returns before that
     * step.
     */
    private String zipPath;        // 生成的增量zip包路径
    /**
     * Folder name used both beside the source database and inside the package folder, so
     * attachments keep the same relative layout in the zip.
     */
    private String attachmentDirName = "附件";
    /**
     * Handed to ReplicaSyncUtils.attachAndFetchTables; stays null when the one-argument
     * constructor is used.
     */
    private TransferCallback callback;
    private Map<String, String> tableAlias = new HashMap<>();

    public IncrementalPackager(String baseDir, TransferCallback callback) {
        initDirs(baseDir);
        this.callback = callback;
        OkHttpClient client = new OkHttpClient.Builder()
                .connectTimeout(3600, TimeUnit.SECONDS)
                .readTimeout(3600, TimeUnit.SECONDS)
                .writeTimeout(3600, TimeUnit.SECONDS)
                .build();
    }

    /**
     * Both constructors call this, so every directory exists before generate runs.
     */
    private void initDirs(String baseDir) {
        cacheDownDir = baseDir + "/CacheDown/";
        FileUtils.ensureDirectory(cacheDownDir);
        cacheUpDir = baseDir + "/CacheUp/";
        FileUtils.ensureDirectory(cacheUpDir);
        dataZdbDir = baseDir + "/DataZDB/";
        FileUtils.ensureDirectory(dataZdbDir);
        dataUpZipDir =baseDir + "/DataUpZip/";
        FileUtils.ensureDirectory(dataUpZipDir);
        incrementDir = baseDir + "/增量/";
        FileUtils.ensureDirectory(incrementDir);
    }

    /**
     * Returns the next free package number in incrementRoot, creating the folder if it is missing;
     * only plain files are scanned, so package subfolders are ignored.
     */
    private int nextPackageIndex(File incrementRoot) {
        if (!incrementRoot.exists()) incrementRoot.mkdirs();
        File[] files = incrementRoot.listFiles(new FileFilter() {
            @Override
            public boolean accept(File pathname) {
                return !pathname.isDirectory();
            }
        });

        int idx = 0;
        if (files != null && files.length > 0) {
            int maxN = 0;
            for (File f : files) {
                String zdbname = f.getName();
                try {
                    // Names are expected as four underscore-separated parts, e.g. "0_默认副本_U_7.zip"
                    // splits into [0, 默认副本, U, 7.zip], giving ext "7.zip" and n = 7; names that do
                    // not fit throw and are skipped by the empty catch.
                    String ext = zdbname.split("_")[3];
                    int n = Integer.parseInt(ext.substring(0, ext.lastIndexOf('.')));
                    if (n > maxN) maxN = n;
                } catch (Exception e) {}
            }
            // Any file present gives at least 1: with files 7 and 3 the result is 8, and with only
            // unparseable names it is 1, while an empty folder returns 0.
            idx = maxN + 1;
        }
        return idx;
    }

    // ==================== 构造方法 ====================

    public IncrementalPackager(String baseDir) {
        // Leaves callback null, so the fetch step in generate runs without one.
        initDirs(baseDir);
    }

    /**
     * The empty strCode makes generate use the numbered default name.
     */
    public int generate(String dbPath, String[] tablenames, int type) {
        return generate("", dbPath, tablenames, type);
    }


    /**
     *
     * @param strCode 自定义增量包名称
     * @param dbPath 数据库路径
     * @param tablenames 需要打包的表名
     * @param type 模式选取 1则按时间命名并清空当前增量目录, 0是单一增量包
     * @return 0 成功，负数为错误码
     */
    public int generate(String strCode, String dbPath, String[] tablenames, int type) {
        // Passes no exclusion list, so deleteChangedRows is skipped.
        return generate(strCode,dbPath,tablenames,type,null);
    }

    /**
     *
     * @param strCode 自定义增量包名称
     * @param sourceDbPath 数据库路径 对应gdb
     * @param tablenames 需要打包的表名，为null时从数据集表读取
     * @param type 模式选取 1则按时间命名并清空当前增量目录 0是单一增量包
     * @param fileList 需要从增量中排除的记录列表
     * @return 0 成功，负数为错误码
     */
    public int generate(String strCode, String sourceDbPath, String[] tablenames, int type, List<UploadFileList> fileList) {
        // Cleared so a path left by an earlier call is not reported after a failure.
        zipPath = "";
        DataProvider metaDb = DataManager.getInstance().getMetaDb();
        // 1.检查是否包含同步表，如果没有同步表无法生成
        DataRowSet dataRowSet = metaDb.queryTableInfo("select count(*) as c from Sqlite_master where type ='table' and name ='FS_SYN_COPYBACKTABLES' ");
        // Without FS_SYN_COPYBACKTABLES the sync tables copied near the end cannot be read, so
        // generation stops with -6.
        if (dataRowSet.getRowCount() == 0) {
            return -6;
        } else {
            MzLog.logDebug("生成增量包:FS_SYN_COPYBACKTABLES存在");
        }
        // With no table list given, every column value of every row of the dataset table becomes a
        // table name, with null values turned into empty strings.
        if (tablenames==null){
            // 2.查询需要同步的表
            final List<String> strtabss = new ArrayList<>();
            metaDb.fillRows(new RowCallback() {
                @Override
                public void readCursor(Cursor importCursor) {

                }

                @Override
                public void readNativeCursor(UniNativeDBCursor importCursor) {
                    if (importCursor.isClosed()) {
                        return;
                    }
                    String[] names = importCursor.getColumnNames();
                    int length = names.length;
                    while (importCursor.moveToNext()) {
                        for (int i = 0; i < length; i++) {
                            String name = names[i].toLowerCase();
                            String columnValue = importCursor.getValue(i);
                            if (columnValue == null)
                                columnValue = "";
                            strtabss.add(columnValue);
                        }
                    }
                }
            }, "select " + DataConstants.TABLE_NAME_COLUMN + " from " + DataConstants.GEODATASET_TABLE);

            tablenames = new String[strtabss.size()];
            for (int i = 0; i < strtabss.size(); i++) {
                tablenames[i] = strtabss.get(i);
            }
        }
        MzLog.logDebug( "生成增量包:获得生成增量表" + tablenames.toString());
        //4.清理数据 变化记录 主要为M表记录
        for (String tablename : tablenames) {
            String sql = "UPDATE [" + tablename + "_M] SET RecordState = 0";
            metaDb.dropTable(sql);
        }
            //判断M表中是否存在数据
            boolean isExistsData = false;
        // Tables without an _M table are skipped; the loop stops at the first _M table with rows,
        // and an unparseable count leaves rows at 0.
        for (String tableName : tablenames) {
            //查询M表是否存在
            String sql = "select count(*) as c from Sqlite_master where type ='table' and name ='" + tableName + "_M' ";
            dataRowSet = metaDb.queryTableInfo(sql);
            if (dataRowSet.getRowCount() > 0) {//M表存在
                //查询M表中是否存在数据
                sql = "SELECT count(*) FROM [" + tableName + "_M] where RecordState='0'";
                dataRowSet = metaDb.queryTableInfo(sql);
                int rows = 0;
                try {
                    rows = Integer.parseInt(dataRowSet.getRow(0).getString("count(*)"));
                } catch (Exception e) {
                    // ignore
                }
                //存在数据 跳出查询
                if (rows > 0) {
                    isExistsData = true;
                    break;
                }
            }
        }


        //不存在数据则返回-3
        if(!isExistsData){
            // Returns -3 when no listed table has a non-empty _M table, so no package folder is
            // created.
            return -3;
        }
        else {
            MzLog.logDebug(  "生成增量包:m表不为空 需要生成增量");
        }
        //存在数据 进行增量包生成操作
        File fixDir = new File(incrementDir +  "/" + new File(sourceDbPath).getParentFile().getName() + "/");
        File[] innerExistDirs = fixDir.listFiles();
        if (innerExistDirs != null) {
            for (File dir : innerExistDirs) {
                if (dir.isDirectory()) {
                    FileUtils.deleteDirectoryTree(dir);
                }
            }
        }


        // 4.生成增量包名
        String strZdbName ="";
        // An empty strCode gives "0_默认副本_U_<n>", which matches the pattern nextPackageIndex
        // parses.
        if (TextUtils.isEmpty(strCode)) {
            strZdbName = "0_默认副本_U_"+nextPackageIndex(fixDir);
        } else {
            strZdbName = strCode;
        }

        //4.1生成模式改变 重新生成增量
        if (type == 1) {
            // 删除历史数据，重新生成
            strZdbName = new File(sourceDbPath).getParentFile().getName() + "增量包_" + new SimpleDateFormat("yyyyMMddHHmmss").format(new Date());
            deleteRecursive(fixDir);
            fixDir.mkdirs();
        }
        // The package folder and its zdb share one name, e.g. fixDir/0_默认副本_U_8/0_默认副本_U_8.zdb.
        File strFixPath = new File(fixDir.getAbsolutePath() + File.separator + strZdbName + File.separator);
        if (!strFixPath.exists()) {
            strFixPath.mkdirs();
        }
        // 5.获取zdb绝对路径
        String fixZdbPath = strFixPath.getAbsolutePath() + File.separator + strZdbName + ".zdb";

        // 6.创建zdb
        File zdb = new File(fixZdbPath);
        try {
            // A failed create is only printed; the run continues and later steps fail on the
            // missing file instead.
            zdb.createNewFile();
        } catch (IOException e1) {
            e1.printStackTrace();
        }

        //8.1标记模式直接 打破标记 不删除
        if(type == 1){
            resetRecordState(tablenames);
        }
        //8.2 若不是标记模式 删除所有变化数据
        else {
            //删除所有标记为1的记录
            deleteMarkedRecords(tablenames);
        }
        MzLog.logDebug( "生成增量包:删除标记为1的记录");
        //7.装填数据
        mzReplicaConnection unipdinfo = ReplicaSyncUtils.openConnection(sourceDbPath, null);
        if (unipdinfo == null) {
            //打包失败时,删除创建的增量包文件
            File[] delFixs = strFixPath.listFiles();
            for (File delCheck : delFixs) {
                delCheck.delete();
            }
            strFixPath.delete();
            return -2;
        }
        MzLog.logDebug("生成增量包:内核开启数据库连接");
        //7.1拟从gdb中获取需要同步的表 并装填数据
        boolean isCollet = ReplicaSyncUtils.attachAndFetchTables(unipdinfo, tablenames, fixZdbPath,callback);
        if (!isCollet) {
            //收集失败时,删除创建的增量包文件
            File[] delFixs = strFixPath.listFiles();
            for (File delCheck : delFixs) {
                delCheck.delete();
            }
            strFixPath.delete();
            return -3;
        }
        MzLog.logDebug("生成增量包:生成adu文件");
        // 7.2生成adu文件
        List<String> existTables = collectTableNames(fixZdbPath);
        if (existTables.size() > 0) {
            AduDataExporter.commitChangeUsers(fixZdbPath, existTables);
        }
        //7.3写入注册表
        writeRegistry(fixZdbPath,existTables);
        // 8.后续操作
        SqliteHelper sqlHelper = new SqliteHelper(fixZdbPath);
        //从_A、_D、_U表中删除列表中的记录
        if (fileList!=null){
            // Removes the listed records from the package and resets their _M state before the zip
            // is built.
            deleteChangedRows(fileList,sqlHelper,metaDb);
        }
        // 8.1 连带生成附件 附件随着zdb存储
        copyAttachments(sqlHelper, new File(sourceDbPath).getParentFile().getName(), strFixPath,sourceDbPath);
        MzLog.logDebug("生成增量包:生成附件包");
        // The inner catch handles failures while copying tables and zipping by returning -5; the
        // outer finally closes both connections on every path, including that return.
        try {
            try {
                // 8.1.1.复制同步表
                final List<String> tableList = new ArrayList<>();
                metaDb.fillRows(new RowCallback() {
                    @Override
                    public void readCursor(Cursor importCursor) {

                    }

                    @Override
                    public void readNativeCursor(UniNativeDBCursor importCursor) {
                        if (importCursor.isClosed()) {
                            return;
                        }
                        String[] names = importCursor.getColumnNames();
                        int length = names.length;
                        while (importCursor.moveToNext()) {
                            for (int i = 0; i < length; i++) {
                                String columnValue = importCursor.getValue(i);
                                if (columnValue == null)
                                    columnValue = "";
                                tableList.add(columnValue);
                            }
                        }
                    }
                }, "SELECT C_TABLENAME FROM FS_SYN_COPYBACKTABLES");
                for (String itemData : tableList) {
                    // Recreates each sync table inside the zdb with its schema and all its rows.
                    copyTable(metaDb, sqlHelper, itemData);
                }

                // The zdb connection is closed before the folder holding the zdb is zipped.
                sqlHelper.close();
                // 已关闭，finally中不再关闭
                sqlHelper = null;
                MzLog.logDebug("生成增量包:添加FS_SYN_COPYBACKTABLES表");
                // The zip sits beside the package folder in fixDir, e.g. fixDir/0_默认副本_U_8.zip,
                // where nextPackageIndex will count it next time.
                zipPath = fixDir.getAbsolutePath() + "/" + strFixPath.getName() + ".zip";
                // 8.2 打zip包
                FileUtils.zipDirectory(strFixPath.getAbsolutePath(), zipPath);

                if(type == 1){
                    //记录状态复原
                    resetRecordState(tablenames);
                }else {
                    //删除所有标记为1的记录
                    deleteMarkedRecords(tablenames);
                }
                // Only the zip is kept; the package folder is removed once the zip exists.
                FileUtils.deleteDirectoryTree(strFixPath);
            } catch (Exception throwable) {
                //打包失败时,删除创建的增量包文件
                File[] delFixs = strFixPath.listFiles();
                for (File delCheck : delFixs) {
                    delCheck.delete();
                }
                strFixPath.delete();
                ReplicaSyncUtils.commitChanges(unipdinfo, tablenames);
                return -5;
            }
        } finally {
            // 8.1.2 关闭内核连接
            if (unipdinfo != null) {
                // Closes the replica connection, then calls ReplicaSyncUtils.closeConnection with
                // null, whichever way generate left the try block.
                unipdinfo.closeConnection();
                unipdinfo.close();
                ReplicaSyncUtils.closeConnection(null);
            }

            if (sqlHelper != null) {
                sqlHelper.close();
            }
        }
        return 0;
    }

    /**
     * For each entry, builds a quoted id list, e.g. files [a, b'c] become 'a','b''c' with single
     * quotes doubled. Rows with those mzguid values are deleted from the zdb's _A, _D and _U
     * tables of getSource(), and their _M rows in the metadata database are reset to RecordState
     * 0. Each statement has its own catch, so a missing table does not stop the others.
     */
    private void deleteChangedRows(List<UploadFileList> lUploadFileList, SqliteHelper sqlHelper, DataProvider metaDb) {
        //清理增量内列表中的记录
        for(UploadFileList uploadFileList :lUploadFileList){
            String mzID="";
            for(int index =0 ;index< uploadFileList.getFiles().size();index++){
                String itemMid =String.valueOf(uploadFileList.getFiles().get(index)).replace("'", "''");
                if(index == uploadFileList.getFiles().size()-1){
                    mzID += "'"+itemMid+"'";
                }else {
                    mzID += "'"+itemMid+"',";
                }
            }
            try {
                sqlHelper.execSql("DELETE FROM '" + uploadFileList.getSource() + "_A' where mzguid in(" + mzID + ");");
            }catch (Exception e){

            }
            try {
                sqlHelper.execSql("DELETE FROM '" + uploadFileList.getSource() + "_D' where mzguid in(" + mzID + ");");
            }catch (Exception e){

            }
            try {

                sqlHelper.execSql("DELETE FROM '" + uploadFileList.getSource() + "_U' where mzguid in(" + mzID + ");");
            }catch (Exception e){

            }
            //清理M表
            String sql = "UPDATE [" + uploadFileList.getSource() + "_M] SET RecordState = 0 where mzguid in(" + mzID + ");";
            try {
                metaDb.dropTable(sql);
            }catch (Exception e){}

        }
    }

    /**
     * 附件拷贝
     *
     * @param mSqliteHelper 增量zdb的数据库连接
     * @param DatasetName   数据集名称
     * @param fileDir       zdb所在的dir
     * @param sourceDbPath  源数据库路径
     */
    private void copyAttachments(SqliteHelper mSqliteHelper, String DatasetName, File fileDir,String sourceDbPath) {
        // 8.1.1.2 复制附件
        if (mSqliteHelper.tableExists("FS_DOCUMENT_A")) {
            // Copies the file of each added document row. Column names are found without regard to
            // case; if no column matches, the name stays empty.
            File temDir;
            File zdbAttachSrcDir;
            StringBuilder stringBuilder = new StringBuilder();
            final Cursor cursor = mSqliteHelper.query("SELECT * FROM FS_DOCUMENT_A");
            File zdbSrcFile = new File(sourceDbPath);
            String Folder = zdbSrcFile.getParent();
            String adjunctPathName="";
            String adjunctName="";
            String[] columnNames = cursor.getColumnNames();
            for(String columnName:columnNames){
                // Column names are matched without regard to case.
                adjunctPathName = columnName.toUpperCase().equals("ADJUNCT_PATH") ? columnName : adjunctPathName;
                adjunctName = columnName.toUpperCase().equals("ADJUNCT_NAME") ? columnName : adjunctName;
            }
            while (cursor.moveToNext()) {
                stringBuilder.delete(0, stringBuilder.length());
                String adjunctPath = cursor.getString(cursor.getColumnIndex(adjunctPathName));
                String oAdjunctName = cursor.getString(cursor.getColumnIndex(adjunctName));
                // E.g. source "/data/proj/a.gdb", path "p1" and name "x.jpg" give
                // "/data/proj/附件/p1/x.jpg", copied to "<package folder>/附件/p1/x.jpg"; missing
                // source files are skipped.
                stringBuilder.append(Folder).append("/").append(attachmentDirName).append("/").append(adjunctPath).append("/").append(oAdjunctName);
                zdbAttachSrcDir = new File(stringBuilder.toString());
                temDir = new File(fileDir.getAbsolutePath() + "/" + attachmentDirName + "/" + adjunctPath + "/" + oAdjunctName);
                if (zdbAttachSrcDir.exists())
                    FileUtils.copyFileOverwrite(zdbAttachSrcDir, temDir, true);
            }
            cursor.close();
        }

        // Same copy for updated document rows; here the column names default to ADJUNCT_PATH and
        // ADJUNCT_NAME when no case-insensitive match is found.
        if (mSqliteHelper.tableExists("FS_DOCUMENT_U")) {
            StringBuilder stringBuilder = new StringBuilder();
            File zdbSrcFile = new File(sourceDbPath);
            File zdbAttachSrcDir;
            String Folder = zdbSrcFile.getParent();
            File temDir;


            final Cursor cursor = mSqliteHelper.query("SELECT * FROM FS_DOCUMENT_U");
            String pathColumn = "ADJUNCT_PATH";
            String nameColumn = "ADJUNCT_NAME";
            for (String columnName : cursor.getColumnNames()) {
                pathColumn = columnName.toUpperCase().equals("ADJUNCT_PATH") ? columnName : pathColumn;
                nameColumn = columnName.toUpperCase().equals("ADJUNCT_NAME") ? columnName : nameColumn;
            }
            while (cursor.moveToNext()) {
                String adjunctName;
                stringBuilder.delete(0, stringBuilder.length());
                String adjunctPath = cursor.getString(cursor.getColumnIndex(pathColumn));
                adjunctName = cursor.getString(cursor.getColumnIndex(nameColumn));
                stringBuilder.append(Folder).append("/").append(attachmentDirName).append("/").append(adjunctPath).append("/").append(adjunctName);

                zdbAttachSrcDir = new File(stringBuilder.toString());
                temDir = new File(fileDir.getAbsolutePath() + "/" + attachmentDirName + "/" + adjunctPath + "/" + adjunctName);

                if (zdbAttachSrcDir.exists())
                    FileUtils.copyFileOverwrite(zdbAttachSrcDir, temDir, true);
            }
            cursor.close();
        }
    }

    /**
     * 从 zdb 中收集表名
     */
    private List<String> collectTableNames(String dbPath) {
        // E.g. tables ROAD_A, ROAD_U, POI_D and FL_X give [ROAD, POI]. The suffix test ignores
        // case, the base name keeps its case, names shorter than 2 are skipped, and duplicates are
        // dropped by a linear scan that keeps first-seen order.
        SqliteHelper sqliteHelper = new SqliteHelper(dbPath);
        List<String> tableNames = new ArrayList<>();
        List<String> sourceTableNames = sqliteHelper.getTableNames();
        for (String name : sourceTableNames) {
            if (name.length() < 2) continue;
            String suffix = name.substring(name.length() - 2);
            if (suffix.toUpperCase().equals("_A") || suffix.toUpperCase().equals("_U") || suffix.toUpperCase().equals("_D")) {
                String tbName = name.substring(0, (name.length() - 2));
                boolean exists = false;
                for (String exist : tableNames) {
                    if (exist.equals(tbName)) {
                        exists = true;
                        break;
                    }
                }
                if (!exists) tableNames.add(tbName);
            }
        }
        sqliteHelper.close();
        return tableNames;
    }

    private void copyTable(final DataProvider metaDb, final SqliteHelper sqliteHelper, String strSrcTableName) {
        final List<String> fields = new ArrayList<>();
        final List<String> type = new ArrayList<>();
        // 获取表结构
        metaDb.fillRows(new RowCallback() {
            @Override
            public void readCursor(Cursor importCursor) {

            }

            @Override
            public void readNativeCursor(UniNativeDBCursor importCursor) {
                if (importCursor.isClosed()) {
                    return;
                }
                String[] names = importCursor.getColumnNames();
                int length = names.length;
                while (importCursor.moveToNext()) {
                    for (int i = 0; i < length; i++) {
                        String name = names[i];
                        String columnValue = importCursor.getValue(i);
                        if (columnValue == null)
                            columnValue = "";
                        if ("name".equals(name)) {
                            fields.add(columnValue);
                        } else if ("type".equals(name)) {
                            type.add(columnValue);
                        }
                    }
                }
            }
        }, "PRAGMA table_info([" + strSrcTableName + "])");
        // E.g. fields [ID, NAME] with types [INTEGER, TEXT] give the column list "ID INTEGER ,NAME
        // TEXT ".
        final int nFieldG = fields.size();
        String sourceTableFiedName = "";
        for (int i = 0; i < nFieldG; i++) {
            if (i == (nFieldG - 1))
                sourceTableFiedName += fields.get(i) + " " + type.get(i) + " ";
            else
                sourceTableFiedName += fields.get(i) + " " + type.get(i) + " ,";
        }
        sqliteHelper.execSql("CREATE TABLE [" + strSrcTableName + "](" + sourceTableFiedName + ");");
        final List<String> sqlList = new ArrayList<>();
        metaDb.fillRows(new RowCallback() {
            @Override
            public void readCursor(Cursor importCursor) {

            }

            @Override
            public void readNativeCursor(UniNativeDBCursor importCursor) {
                if (importCursor.isClosed()) {
                    return;
                }
                //总字段数目
                String[] names = importCursor.getColumnNames();
                int length = names.length;
                //遍历数据 手动获取sql 语句
                while (importCursor.moveToNext()) { //一行数据
                    // Every value is written as a quoted string with single quotes doubled, e.g.
                    // O'Neil becomes 'O''Neil', and nulls become ''.
                    String tmpSQLCol = "";
                    String tmpSQLVal = "";
                    for (int i = 0; i < length; i++) {
                        //第i个字段的字段名
                        String name = names[i];
                        //当前字段在当前数据中的值
                        String columnValue = importCursor.getValue(i);
                        if (columnValue == null)
                            columnValue = "";
                        columnValue = columnValue.replace("'", "''");
                        if (i == length - 1) {
                            tmpSQLCol += "'" + name + "'";
                            tmpSQLVal += "'" + columnValue + "'";
                        } else {
                            tmpSQLCol += "'" + name + "',";
                            tmpSQLVal += "'" + columnValue + "',";
                        }
                    }
                    //一行数据生成sql语句后添加到sql List中
                    sqlList.add("INSERT INTO "+strSrcTableName+" ("+tmpSQLCol+") VALUES ("+tmpSQLVal+")");
                }

            }
        }, "SELECT * FROM [" + strSrcTableName + "];");

        //最后总sql执行
        for (String sql : sqlList) {
            // The statements run only after the source cursor has been read to the end.
            sqliteHelper.execSql(sql);
        }

    }

    /**
     * 递归删除文件夹及内含内容
     *
     * @param file 要删除的文件或文件夹
     * @return 删除成功 true，删除失败false
     */
    private boolean deleteRecursive(File file) {
        // Deletes depth-first and stops at the first entry that cannot be deleted, returning false
        // and leaving the remaining entries in place.
        if (file.isDirectory()) {
            String[] files = file.list();
            for (int i = 0; i < files.length; i++) {
                boolean flag = deleteRecursive(new File(file, files[i]));
                if (!flag)
                    return flag;
            }
        }
        return file.delete();

    }

    /**
     * 删除带有删除标记的数据
     * @param tablenames 表名称数组
     */
    private void  deleteMarkedRecords(String[] tablenames) {
        // Removes the _M rows marked 1 in every listed table of the metadata database.
        DataProvider metaDb = DataManager.getInstance().getMetaDb();
        for(String tablename:tablenames){
            //删除M表中标记为1的记录
            String sql ="delete from [" + tablename + "_M] where RecordState = 1";
            metaDb.dropTable(sql);
        }

    }

    /**
     * 记录状态复原 所有记录状态置为0
     * @param tablenames 表名称数组
     */
    private void resetRecordState(String[] tablenames){

        // Sets RecordState to 0 on every _M row of the listed tables.
        DataProvider metaDb = DataManager.getInstance().getMetaDb();
        for(String tablename:tablenames){
            String sql ="UPDATE [" + tablename + "_M] SET RecordState = 0";
            metaDb.dropTable(sql);
        }

    }

    /**
     * 写入表注册表，将表名存入zdb
     * @param zdbPath zdb路径
     * @param existTableNames 表名列表
     */
    private void writeRegistry(String zdbPath,List<String> existTableNames){
        //8.2创建FL_SYS_DATAREG表
        SqliteHelper sqliteHelper = new SqliteHelper(zdbPath);
        //存入注册表  将收集的数据表名称存入 表中
        String strCreateSQL = "CREATE TABLE [FL_SYS_DATAREG](OBJECTID INT64,I_GROUPNAME VARCHAR(50),I_VERSION INT64,S_TABLEID VARCHAR(50),S_TABLENAME VARCHAR(50),S_SERVICEID VARCHAR(50),S_CONNECTIONID VARCHAR(50),S_TABLEALIASNAME VARCHAR(50));";
        // Of the eight registry columns, only S_TABLEID and S_TABLENAME are filled, both with the
        // base table name; the other columns stay null.
        sqliteHelper.execSql(strCreateSQL);
        for(String tableName : existTableNames){
            //执行此SQL
            String strAddCopyTables = "INSERT INTO [FL_SYS_DATAREG] (S_TABLEID,S_TABLENAME) VALUES ('"+tableName+"','"+tableName+"')";
            sqliteHelper.execSql(strAddCopyTables);
        }
        sqliteHelper.close();
    }

    /**
     * Holds a usable path only after generate has returned 0.
     */
    public String getZipPath() {
        return zipPath;
    }
}
