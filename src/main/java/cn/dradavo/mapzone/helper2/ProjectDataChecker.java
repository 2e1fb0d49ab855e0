/*
 * Checks a project directory before it is opened: it picks the database file, opens it, runs a
 * fixed chain of checks and gathers the problems it finds. checkProject runs runAllChecks in this
 * order: integrity check, dictionary repair when needed, presence of the system tables,
 * availability check, form validation, registered-field check, and finally the map document check,
 * which may rebuild the document. Failures that block opening go into the CheckError list that is
 * returned. Registered-field and layer problems go into the shared string list read through
 * getErrors, which is cleared at the start of each checkProject call.
 */
package cn.dradavo.mapzone.helper2;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FilenameFilter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

import cn.dradavo.mapzone.helper2.CheckError;
import app.mapzone.document.MapDocumentManager;
import app.dataset.sqlite.SqliteGeoSource;
import com.draderio.action.DatabaseEncryptHelper;
import com.draderio.layer.config.DataManager;
import com.draderio.layer.config.DictionaryRepairer;
import com.draderio.screen.SqliteFileUtil;
import com.calvira.dradavo.task.OperationTask;
import com.calvira.dradavo.util.ListUtils;
import com.calvira.dradavo.util.MapSettings;
import com.calvira.dradavo.util.MzLog;
import com.calvira.dradavo.view.DialogUtils;

public class ProjectDataChecker {
    /**
     * The presence of this table tells organizeData whether the dictionaries still need repairing;
     * isBackupDictsMissing compares it against upper-cased table names, so it must stay upper
     * case.
     */
    public static final String TB_SYS_BACKUPDICTS = "FL_SYS_BACKUPDICTS";
    /**
     * Created eagerly, so every caller shares one instance and therefore one errors list.
     */
    private static ProjectDataChecker instance = new ProjectDataChecker();
    /**
     * Filled by checkRegisteredFields and checkDocumentContent and read through getErrors; entries
     * from earlier runs remain until checkProject clears the list.
     */
    private List<String> errors;

    public static ProjectDataChecker getInstance() {
        return instance;
    }

    private ProjectDataChecker() {
        this.errors = new ArrayList<String>();
    }

    /**
     * Tries a one-row SELECT of every field that the metadata table registers for each registered
     * table, so SQLite reports a compile error for any registered column that does not exist.
     * Problems go into the errors field, so the result is always true and runAllChecks ignores it.
     */
    private boolean checkRegisteredFields(SQLiteDatabase db) {
        // Only tables listed in both FL_SYS_TABLE and FL_SYS_DATAREG are checked; if none are,
        // there is nothing to probe.
        String sql1 = "SELECT s_tableid FROM FL_SYS_TABLE where s_tableid in (SELECT s_tableid FROM FL_SYS_DATAREG)";
        List<String> tableIdList = this.queryStringColumn(db, sql1);
        if (ListUtils.isEmpty(tableIdList)) {
            return true;
        }
        // System and document tables are skipped; the names are compared after trimming and
        // upper-casing the ids.
        List<String> exceptTableIdList = new ArrayList<String>();
        exceptTableIdList.add("FL_SYS_DATAREG");
        exceptTableIdList.add("FL_SYS_TABLE");
        exceptTableIdList.add("FL_SYS_GEODATASET");
        exceptTableIdList.add("FL_SYS_TABLEMETADATA");
        exceptTableIdList.add("FL_SYS_BACKUPDICTS");
        exceptTableIdList.add("FL_SYS_SJZDB");
        exceptTableIdList.add("FL_SYS_ZYSJZD");
        exceptTableIdList.add("FS_DOCUMENT");
        exceptTableIdList.add("FS_DATACHECK_ITEM");
        // Resolved once, before the loop, because the metadata table may exist only under its
        // encrypted, suffixed name.
        String tableMetadataName = getMetadataTableName(db);
        for (String tmpTableId : tableIdList) {
            tmpTableId = tmpTableId.trim().toUpperCase();
            if (exceptTableIdList.contains(tmpTableId)) {
                continue;
            }
            // Registered ids with no physical table are skipped here, since that case is reported
            // elsewhere.
            if (!hasTable(db, tmpTableId)) {
                continue;
            }

            String sql2 = "SELECT s_fieldname FROM " + tableMetadataName +
                    " where UPPER(s_tableid) = '" + tmpTableId + "'";
            List<String> fieldList = this.queryStringColumn(db, sql2);
            if (ListUtils.isEmpty(fieldList)) {
                continue;
            }
            // Brackets quote each name, so fields with spaces or reserved words still compile; for
            // example, fields A and B give "[A],[B]".
            String columns = "[" + ListUtils.join(fieldList, "],[") + "]";
            String sql3 = "SELECT " + columns + " FROM [" + tmpTableId + "] limit 1";
            try {
                // Any error is raised while the statement is compiled, so the cursor is closed at
                // once without reading rows.
                Cursor cursor = db.rawQuery(sql3, null);
                cursor.close();
            } catch (Exception ex) {
                ex.printStackTrace();
                // Keeps only the text before "while compiling", which drops the SQL echo that
                // SQLite appends to the message.
                String errMsg = ex.getMessage().split("while compiling", 2)[0];
                errors.add("检查【" + tmpTableId + "】字段注册错误:\n" + errMsg);
            }
        }
        return true;
    }

    /**
     * Case-insensitive: both the stored name and the argument are upper-cased, so "plot" finds a
     * table named PLOT. An empty id gives false without querying.
     */
    private boolean hasTable(SQLiteDatabase db, String tableId) {
        if (TextUtils.isEmpty(tableId)) {
            return false;
        }
        String sql = "select sql from sqlite_master where UPPER(tbl_name) = '" + tableId.trim().toUpperCase() + "' and type = 'table'";
        return hasRows(db, sql);
    }

    /**
     * Unlike hasTable, this matches the name exactly (after a trim), so case matters here.
     */
    private boolean tableExists(SQLiteDatabase db, String tableId) {
        boolean result = false;
        Cursor cursor = db.rawQuery(
                "select count(*) as c from sqlite_master where type ='table' and name ='" + tableId.trim() + "' ",
                null);
        if (cursor.moveToNext()) {
            int count = cursor.getInt(0);
            if (count > 0) {
                result = true;
            }
        }
        cursor.close();
        return result;
    }

    /**
     * An empty srid counts as invalid, so a layer or map without a srid attribute fails the check.
     */
    private boolean checkSrid(SQLiteDatabase db, String srid) {
        if (TextUtils.isEmpty(srid)) {
            return false;
        }
        String sql = "SELECT srid FROM spatial_ref_sys where srid=?";
        return hasRows(db, sql, new String[]{srid});
    }

    public List<String> getErrors() {
        return errors;
    }

    /**
     * Joins the messages one per line into a single dialog, titled with the current user id, and
     * logs each message as it goes.
     */
    public static void showErrors(Context context, List<CheckError> errorList) {
        final String title = MapSettings.getInstanceNoContext().getUserId();
        StringBuilder sb = new StringBuilder();
        for (CheckError error : errorList) {
            sb.append(error.getMessage()).append("\n");
            MzLog.logDebug(error.getMessage());
        }
        String message = sb.toString();
        DialogUtils.showSingleButtonDialog(context, title, message);
    }

    /**
     * Prefers the plain metadata table; if it is absent, the name is built by appending the suffix
     * from the encryption helper, without checking that the suffixed table exists.
     */
    private String getMetadataTableName(SQLiteDatabase db) {
        String tableName = null;
        String sql = "SELECT count(*) FROM sqlite_master WHERE type='table' AND name = 'FL_SYS_TABLEMETADATA'";
        Cursor cursor = db.rawQuery(sql, null);
        if (cursor.moveToNext()) {
            if (cursor.getInt(0) > 0) {
                tableName = "FL_SYS_TABLEMETADATA";
            }
        }
        cursor.close();
        if (TextUtils.isEmpty(tableName)) {//没有明文
            tableName = "FL_SYS_TABLEMETADATA" + DatabaseEncryptHelper.getTableSuffix();
        }
        return tableName;
    }

    /**
     * Returns the first column of every row, trimmed, in query order; an empty result gives an
     * empty list, not null.
     */
    private List<String> queryStringColumn(SQLiteDatabase db, String sql) {
        List<String> result = new ArrayList<String>();
        Cursor cursor = db.rawQuery(sql, null);
        if (!cursor.moveToFirst()) {
            cursor.close();
            return result;
        }
        do {
            String tmpInfo = cursor.getString(0);//(从0开启，第0列)
            result.add(tmpInfo.trim());
        } while (cursor.moveToNext());
        cursor.close();
        return result;
    }

    /**
     * Returns an empty list when everything passes. When no database path can be resolved, the
     * list holds only the reasons found by getZdbPath.
     */
    public List<CheckError> checkProject(String projectPath, OperationTask operationTask) {
        this.errors.clear();
        MzLog.logDebug("projectPath = " + projectPath);
        List<CheckError> checkErrors = new ArrayList<>();

        String tmpZdbPath = this.getZdbPath(projectPath, checkErrors);
        MzLog.logDebug("getZdbPath = " + tmpZdbPath);

        if (TextUtils.isEmpty(tmpZdbPath)) {
            return checkErrors;
        }
        SQLiteDatabase db = SQLiteDatabase.openDatabase(tmpZdbPath, null, SQLiteDatabase.OPEN_READWRITE);
        if (db == null) {
            String msg = "打开数据库失败，zdb路径=" + tmpZdbPath;
            MzLog.logInfo(msg);
            checkErrors.add(new CheckError("打开数据库失败", msg, -200));
            return checkErrors;
        }
        this.runAllChecks(projectPath, db, checkErrors, operationTask);

        // checkMzmapFile may already have closed the connection before it regenerates the map
        // document, so the close is guarded by isOpen.
        if (db != null && db.isOpen()) {
            db.close();
        }
        return checkErrors;
    }

    /**
     * Searches direct children only, not the whole subtree, and returns the first element with
     * that exact tag, or null.
     */
    private Element findChildElement(Element parent, String tagName) {
        NodeList nodeList = parent.getChildNodes();
        for (int i = 0; i < nodeList.getLength(); ++i) {
            Node node = nodeList.item(i);
            if (node.getNodeType() == Node.ELEMENT_NODE) {
                Element element = (Element) node;
                if (element.getTagName().equals(tagName)) {
                    return element;
                }
            }
        }
        return null;
    }

    /**
     * Finds the database the same way SqliteFileUtil does, then passes its file name on so that
     * findMzmapFile can fall back to a document named after it; the result may be null, a path, or
     * "-1".
     */
    public static String getMzmapPath(String projectpath) {
        String zdbPath = SqliteFileUtil.findZdbFile(projectpath);
        String zdbName = "";
        if (false == TextUtils.isEmpty(zdbPath)) {
            zdbName = new File(zdbPath).getName();
        }
        String projectMzmapPath = ProjectDataChecker.findMzmapFile(projectpath, zdbName);
        return projectMzmapPath;
    }

    /**
     * Each stage stops the chain on failure, so later stages assume that the earlier ones passed,
     * for example that the system tables exist before the registered fields are probed. The map
     * document check runs last and its result is only logged.
     */
    public List<CheckError> runAllChecks(String projectPath, SQLiteDatabase db, List<CheckError> errorList,
                                         OperationTask operationTask) {
        final String dataBasePath = db.getPath();

        operationTask.setMessage("数据有效性检查");

        // checkIntegrity returns true when the file is sound, so brokenFile is its negation.
        boolean brokenFile = !DatabaseIntegrityChecker.getInstance().checkIntegrity(db, errorList);//检查数据有效性
        MzLog.logDebug("数据有效性检查是否出错:" + brokenFile);
        if (brokenFile) {
            return errorList;
        }

        operationTask.setMessage("数据整理（当前操作比较耗时，大约需要几分钟的时间。）");
        // dataBasePath is passed as organizeData's projectPath argument, so the repairer receives
        // the database file path.
        boolean faildOrganizeData = !this.organizeData(db, dataBasePath, errorList);//整理数据
        MzLog.logDebug("数据整理是否出错:" + faildOrganizeData);
        if (faildOrganizeData) {
            return errorList;
        }

        boolean ok = checkSystemTables(db, errorList);//检查系统表
        if (false == ok) {
            return errorList;
        }

        operationTask.setMessage("数据可用性检查");
        boolean unusable = !DatabaseIntegrityChecker.getInstance().checkAvailability(projectPath, db, errorList);
        MzLog.logDebug("数据可用性检查是否出错:" + unusable);
        if (unusable) {
            return errorList;
        }

        operationTask.setMessage("表单有效性检查");
        if (!this.validateProject(projectPath, errorList)) {
            return errorList;
        }

        operationTask.setMessage("注册表检查");
        // The two progress messages are set one after another, so only the second stays visible.
        operationTask.setMessage("注册字段检查");
        checkRegisteredFields(db);//注册字段检查

        operationTask.setMessage("地图文档检查");
        boolean unavailableMapDoc = !this.checkMzmapFile(projectPath, dataBasePath, db, errorList);

        MzLog.logDebug("地图文档检查是否出错:" + unavailableMapDoc);

        return errorList;
    }

    /**
     * Lookup order: no .mzmap files gives null; exactly one is returned whatever its name;
     * otherwise one named after the project directory; otherwise one named after the database. For
     * example, with two documents and "survey.zdb", the last step looks for "survey.mzmap". If
     * several exist but none match, the marker "-1" is returned, which callers test for.
     */
    public static String findMzmapFile(String projectPath, final String zdbNameNoExt) {
        File projectDir = new File(projectPath);
        File[] files = projectDir.listFiles(new FilenameFilter() {
            public boolean accept(File dir, String name) {
                String lowerName = name.toLowerCase();
                return lowerName.endsWith(".mzmap");
            }
        });
        String mzmapPath = null;
        if (files == null || files.length == 0) {
            return mzmapPath;
        }
        if (files.length == 1) {
            return files[0].getAbsolutePath();
        }

        String projectName = projectDir.getName() + ".mzmap";
        for (File file : files) {
            if (file.getName().equalsIgnoreCase(projectName)) {
                mzmapPath = file.getAbsolutePath();
                break;
            }
        }
        if (mzmapPath == null && (false == TextUtils.isEmpty(zdbNameNoExt))) {
            // Although the parameter name says otherwise, callers pass the full file name, so the
            // extension is cut at the last dot here.
            String zdbName = zdbNameNoExt.substring(0, zdbNameNoExt.lastIndexOf(".")) + ".mzmap";
            for (File file : files) {
                if (file.getName().equalsIgnoreCase(zdbName)) {
                    mzmapPath = file.getAbsolutePath();
                    break;
                }
            }
        }
        if (mzmapPath == null) {
            //找不到指定的地图文档
            mzmapPath = "-1";
        }
        return mzmapPath;
    }

    /**
     * Returns null for an empty or unreadable file. An empty file is first replaced by its
     * "_backup" copy when that copy has content. Parse failures are only logged, while a parsed
     * document with no root element also adds error -302.
     */
    private Document loadDocument(String mzpath, List<CheckError> errorList) {
        File file = new File(mzpath);
        if (file.length() <= 0) {
            File backupFile = new File(file.getAbsolutePath() + "_backup");
            if (backupFile.exists() && backupFile.length() > 0) {
                FileUtils.copyFile(backupFile.getAbsolutePath(), file.getAbsolutePath());
            }
            if (file.length() <= 0) {
                MzLog.logDebug(" 地图文档格式检查:地图文档已损坏：地图文档文件大小为0KB");
                return null;
            }
        }

        Document doc = null;
        FileInputStream fis = null;
        try {
            fis = new FileInputStream(mzpath);
            DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
            DocumentBuilder db = dbf.newDocumentBuilder();
            doc = db.parse(fis);
            Element root = doc.getDocumentElement();
            if (root == null) {
                String msg = "地图文档xml格式不正确";
                errorList.add(new CheckError("checkDocumentFormat", msg, -302));
                doc = null;
            }
        } catch (FileNotFoundException e1) {
            e1.printStackTrace();
            MzLog.logDebug(" 地图文档格式检查:地图文档丢失");
        } catch (ParserConfigurationException e2) {
            e2.printStackTrace();
            MzLog.logDebug(" 地图文档格式检查:地图文档xml格式不正确");
        } catch (IOException e3) {
            e3.printStackTrace();
            MzLog.logDebug(" 地图文档格式检查:地图文档已损坏,无法正常打开");
        } catch (SAXException e4) {
            e4.printStackTrace();
            MzLog.logDebug(" 地图文档格式检查:地图文档xml格式不正确");
        } finally {
            if (fis != null) {
                try {
                    fis.close();
                } catch (IOException e5) {
                    e5.printStackTrace();
                }
            }
        }

        return doc;
    }

    /**
     * Every table is checked even after one is missing, so all missing tables are reported
     * together in one pass.
     */
    private boolean checkSystemTables(SQLiteDatabase db, List<CheckError> errorList) {
        boolean ok = true;
        String registTableName = "FL_SYS_DATAREG";
        if (!this.tableExists(db, registTableName)) {
            errorList.add(new CheckError("系统表检查", "系统表【" + registTableName + "】不存在。", -500));
            ok = false;
        }
        String tableInfoName = "FL_SYS_TABLE";
        if (!this.tableExists(db, tableInfoName)) {
            errorList.add(new CheckError("系统表检查", "系统表【" + tableInfoName + "】不存在。", -500));
            ok = false;
        }
        String metadataTableName = "FL_SYS_TABLEMETADATA";
        if (!this.tableExists(db, metadataTableName)) {
            errorList.add(new CheckError("系统表检查", "系统表【" + metadataTableName + "】不存在。", -500));
            ok = false;
        }
        // FL_SYS_GEODATASET is required only when the SWITCHMODEL setting is not "test" and
        // encryption is off; in the other cases the geometry metadata can live elsewhere.
        boolean debug = MapSettings.getInstanceNoContext().getStringOrDefault("SWITCHMODEL", "official").equalsIgnoreCase("test");
        boolean encrypt = DatabaseEncryptHelper.encryptEnabled;
        if ((!debug) && (!encrypt)) {
            String tableMetadataName = "FL_SYS_GEODATASET";
            if (!this.tableExists(db, tableMetadataName)) {
                errorList.add(new CheckError("系统表检查", "系统表【" + tableMetadataName + "】不存在。", -500));
                ok = false;
            }
        }
        return ok;
    }

    /**
     * Returns the database path, or null after adding one CheckError. When there are several
     * documents but none matches the project or database name, it fails with -203. Having no
     * document at all is allowed here, because checkMzmapFile creates one later.
     */
    public String getZdbPath(String dataPath, List<CheckError> errorList) {
        if (TextUtils.isEmpty(dataPath)) {
            MzLog.logInfo("工程目录不能为空");
            errorList.add(new CheckError("projectCheckGetZdbPath", "工程目录不能为空", -200));
            return null;
        }
        File fileDir = new File(dataPath);
        if (false == fileDir.exists()) {
            MzLog.logInfo("工程目录不存在");
            errorList.add(new CheckError("projectCheckGetZdbPath", "工程目录不存在", -200));
            return null;
        }
        String zdbPath = this.findZdbFile(fileDir);
        if (TextUtils.isEmpty(zdbPath)) {
            MzLog.logInfo("工程目录不存在zdb数据库");
            errorList.add(new CheckError("projectCheckGetZdbPath", "工程目录不存在zdb数据库", -200));
            return null;
        }
        File tmpZdbFile = new File(zdbPath);
        String zdbName = tmpZdbFile.getName();
        String mzmapPath = ProjectDataChecker.findMzmapFile(dataPath, zdbName);
        if (TextUtils.isEmpty(mzmapPath)) {
            return tmpZdbFile.getAbsolutePath();
        }
        if (mzmapPath.equals("-1")) {
            //当前工程目录下有多个地图文档，但是没有与数据库(zdb)名字一样的文档。
            errorList.add(new CheckError("projectCheckGetZdbPath",
                    "当前工程有多个地图文档，但是没有与工程名或数据库名（zdb）相同的地图文档。",
                    -203));
            return null;
        }
        // Looks up the found database's file name in the project directory and then compares that
        // name case-insensitively with the found file.
        File toffileMZMapName = new File(dataPath, zdbName);
        if (false == toffileMZMapName.exists()) {
            //当前文档中配置的数据库路径不存在
            errorList.add(new CheckError("projectCheckGetZdbPath",
                    "当前地图文档内配置的数据库路径不存在",
                    -204));
            return null;
        }
        if (false == tmpZdbFile.getName().equalsIgnoreCase(toffileMZMapName.getName())) {
            //当前文档中配置的数据库名称与项目目录下的数据库名不一致
            errorList.add(new CheckError("projectCheckGetZdbPath",
                    "当前地图文档内配置的数据库名称与当前工程下的数据库(zdb)名称不一致。",
                    -205));
            return null;
        }
        return tmpZdbFile.getAbsolutePath();
    }

    /**
     * The database file name, not the project name, is used as the fallback key for finding the
     * document. A missing document, or one that neither it nor its backup can parse, is replaced
     * by a default one. Parsing from the backup also copies the backup over the damaged file.
     */
    public boolean checkMzmapFile(String projectPath, String dbPath, SQLiteDatabase db, List<CheckError> errorList) {
        File projectDir = new File(dbPath);
        String projectNameBaseZdb = projectDir.getName();
        String projectMzmapPath = ProjectDataChecker.findMzmapFile(projectPath, projectNameBaseZdb);
        MzLog.logDebug("getMzmapPathByProject:" + projectMzmapPath);

        // This branch also covers the "-1" result from findMzmapFile when no file with that path
        // exists.
        if (TextUtils.isEmpty(projectMzmapPath) || !new File(projectMzmapPath).exists()) {
            String mzmapName = defaultMzmapName(dbPath);
            MzLog.logDebug("getDefaultMzmapName： " + mzmapName);
            // The connection is closed before the document is regenerated, so db cannot be used
            // after this branch.
            if (db.isOpen()) {
                db.close();
            }
            return createDefaultMzmap(projectPath, dbPath, mzmapName, errorList);
        }

        Document doc = loadDocument(projectMzmapPath, errorList);
        if (doc == null) {
            File dmzmapFile = new File(projectMzmapPath);
            File backupFile = new File(dmzmapFile.getAbsolutePath() + "_backup");
            doc = backupFile.exists() ? loadDocument(backupFile.getAbsolutePath(), errorList) : null;
            if (doc != null) {
                FileUtils.copyFile(backupFile.getAbsolutePath(), dmzmapFile.getAbsolutePath());
                return checkDocumentContent(doc, db, errorList);
            }
            // Both copies are removed only after neither could be parsed, so the regenerated
            // document starts without a stale backup.
            dmzmapFile.delete();//删除以前的
            backupFile.delete();
            String mzmapName = defaultMzmapName(dbPath);
            return createDefaultMzmap(projectPath, dbPath, mzmapName, errorList);
        }

        return checkDocumentContent(doc, db, errorList);
    }

    /**
     * Returns 0 when the layer table is usable. It returns -1 if the name is empty or not
     * registered in FL_SYS_DATAREG, -2 if the registered table has no physical table, and -3 if no
     * geometry column is recorded for it. All name comparisons use upper case.
     */
    private int checkLayerTable(SQLiteDatabase db, String tableName) {
        if (TextUtils.isEmpty(tableName)) {
            return -1;
        }
        tableName = tableName.trim().toUpperCase();
        String sql = "SELECT S_TABLEID FROM FL_SYS_DATAREG where UPPER(S_TABLENAME)=?";
        if (!hasRows(db, sql, new String[]{tableName})) {
            return -1;
        }
        sql = "select sql from sqlite_master where UPPER(tbl_name) = ? and type = 'table'";
        if (!hasRows(db, sql, new String[]{tableName})) {
            return -2;
        }
        // Despite its name, debug is true in "official" mode, which is also the default, so the
        // geometry metadata is checked in that mode only.
        boolean debug = MapSettings.getInstanceNoContext().getStringOrDefault("SWITCHMODEL", "official").equalsIgnoreCase("official");
        if (debug) {
            if (DatabaseEncryptHelper.encryptEnabled) {
                String tmpSuffix = DatabaseEncryptHelper.getTableSuffix();
                String sqlMetadata = "SELECT * FROM " + DatabaseEncryptHelper.getMetadataTableName() + " where UPPER(s_table_name) = ? and S_GEOMETRY_COLUMN is not null and S_GEOMETRY_COLUMN <> ''";
                // With encryption on, the metadata stores the suffixed table name, so the suffix
                // is upper-cased and appended before matching.
                if (!hasRows(db, sqlMetadata, new String[]{tableName + tmpSuffix.toUpperCase()})) {
                    return -3;
                }
            } else {
                String sqlMetadata = "SELECT * FROM FL_SYS_GEODATASET where UPPER(s_table_name) = ? and S_GEOMETRY_COLUMN is not null and S_GEOMETRY_COLUMN <> ''";
                if (!hasRows(db, sqlMetadata, new String[]{tableName})) {
                    return -3;
                }
            }
        }
        return 0;
    }

    //检查地图文档内容
    private boolean checkDocumentContent(Document doc, SQLiteDatabase db, List<CheckError> errorList) {
        boolean ok = true;
        SQLiteDatabase spatialReferenceDb = null;
        try {
            // The srid lookup database is optional: if the config file is missing or cannot be
            // opened, every srid check is skipped and only the data sources are checked.
            String srsConfigPath = MapSettings.getInstanceNoContext().getBaseDir() + File.separator + "spatialreference.cfg";
            if (new File(srsConfigPath).exists()) {
                spatialReferenceDb = SQLiteDatabase.openDatabase(srsConfigPath, null, SQLiteDatabase.OPEN_READONLY);
            } else {
                MzLog.logError("spatialreference.cfg 文件不存在：" + srsConfigPath);
            }
        } catch (Exception ex) {
            String message = Log.getStackTraceString(ex);
            MzLog.logError(message);
        }

        Element root = doc.getDocumentElement();
        String srid = getAttributeValue(root, "srid");
        MzLog.logInfo("地图文档 Map 节点中 srid=" + srid);
        if (spatialReferenceDb != null) {
            // A bad map-level srid stops the check at once and is the only error here that goes
            // into errorList; layer problems are collected in the errors field and the loop
            // continues.
            if (!checkSrid(spatialReferenceDb, srid)) {
                String errorMsg = "地图文档配置错误：Map 节点中 srid=\"" + srid + "\"" + "配置的不正确";
                errorList.add(new CheckError("checkDocumentUsability", errorMsg, -310));
                spatialReferenceDb.close();
                return false;
            }
        }
        // Only direct child elements of the root tagged "Layer" are checked; other elements and
        // text nodes are passed over.
        NodeList nodeList = root.getChildNodes();
        for (int i = 0; i < nodeList.getLength(); i++) {
            Node node = nodeList.item(i);
            if (node.getNodeType() == Node.ELEMENT_NODE) {
                Element elementLayer = (Element) node;
                String layerName = getAttributeValue(elementLayer, "name");
                if (elementLayer.getTagName().equals("Layer")) {
                    //判断 srid
                    String layerSrid = getAttributeValue(elementLayer, "srid");
                    String errorMsg = "地图文档配置错误：Layer = \"" + layerName + "\"  标签中 srid =" + layerSrid;
                    MzLog.logInfo(errorMsg);
                    if (spatialReferenceDb != null) {
                        if (!checkSrid(spatialReferenceDb, layerSrid)) {
                            errorMsg = "地图文档配置错误：Layer = \"" + layerName + "\"  标签中 srid 配置的不正确";
                            this.errors.add(errorMsg);
                            ok = false;
                        }
                    }
                    Element elementDs = this.findChildElement(elementLayer, "DataSource");
                    if (elementDs == null) {
                        errorMsg = "地图文档配置错误：Layer = \"" + layerName + "\"  没有配置 DataSource ";
                        this.errors.add(errorMsg);
                        ok = false;
                    } else {
                        String tableName = getDataSourceTable(elementDs);
                        if (TextUtils.isEmpty(tableName)) {
                            errorMsg = "地图文档配置错误：Layer = \"" + layerName + "\"  -> DataSource中没有配置table。";
                            this.errors.add(errorMsg);
                            ok = false;
                        } else {
                            // Once DataManager reports that it is initialized, checking the layer
                            // table is skipped for every layer, so only the srid and DataSource
                            // shape are checked.
                            if (DataManager.initialized) {
                                continue;
                            }
                            int checkResult = checkLayerTable(db, tableName);
                            if (checkResult != 0) {
                                ok = false;
                                String checkReason;
                                // Maps checkLayerTable's codes to reasons; -1, and any other
                                // non-zero code, is reported as not registered.
                                if (checkResult == -2) {
                                    checkReason = "数据库中不存在" + tableName + "的实体表。";
                                } else if (checkResult == -3) {
                                    checkReason = "在 FL_SYS_GEODATASET 中没有配置" + tableName + "的信息。";
                                } else {
                                    checkReason = "在 FL_SYS_DATAREG 没有注册。";
                                }
                                this.errors.add("地图文档配置错误：Layer name=\"" + layerName + "\" -> DataSource 标签中配置 table " + checkReason);
                            }
                        }
                    }
                }
            }
        }
        if (spatialReferenceDb != null) {
            spatialReferenceDb.close();
        }
        return ok;
    }

    /**
     * Returns the first .zmp file in the directory listing, whose order File.listFiles does not
     * guarantee, or null if there is none or the directory cannot be listed.
     */
    private static File findZmpFile(String projectPath) {
        File projectDir = new File(projectPath);
        File[] files = projectDir.listFiles(new FilenameFilter() {
            public boolean accept(File dir, String name) {
                String lowerName = name.toLowerCase();
                return lowerName.endsWith(".zmp");
            }
        });
        if (files != null && files.length > 0) {
            return files[0];
        }
        return null;
    }

    /**
     * Looks for a direct child element whose "name" attribute is "table" and returns the value of
     * its first child node. It returns null when that element is empty or does not exist.
     */
    private String getDataSourceTable(Element element) {
        NodeList nodeList = element.getChildNodes();
        for (int i = 0; i < nodeList.getLength(); ++i) {
            Node node = nodeList.item(i);
            if (node.getNodeType() != Node.ELEMENT_NODE) {
                continue;
            }
            Element params = (Element) node;
            String name = params.getAttribute("name");
            if (name.equals("table")) {
                String tableName = params.getFirstChild() == null ? null : params.getFirstChild().getNodeValue();
                return tableName;
            }
        }
        return null;
    }

    /**
     * Returns an empty string, never null, for a missing attribute, so callers can pass the result
     * straight to TextUtils.isEmpty or to string concatenation.
     */
    private String getAttributeValue(Element element, String key) {
        String value = "";
        if (element.hasAttribute(key)) {
            value = element.getAttribute(key);
        }
        return value;
    }

    /**
     * Tries the .zmp export first and builds the document from the database structure only when
     * that export fails or no .zmp file exists.
     */
    public static boolean createDefaultMzmap(String projectPath, String dbPath, String mzmapName, List<CheckError> errorList) {
        boolean ok = createMzmapFromZmp(projectPath, mzmapName);
        MzLog.logDebug("从TB_SYS_MZMAP表生成默认地图文档，createDefaultMzmapByzmp结果:" + ok);
        if (ok) {
            return true;
        }
        //如果在数据库里面找不到地图文档，重新根据zdb生成地图文档文件
        ok = createMzmapFromZdb(dbPath, mzmapName, errorList);
        MzLog.logDebug("从zdb结构中生成默认地图文档,createDefaultMzmapByzdb" + ok);
        return ok;
    }

    /**
     * The new document is written next to the database file, and the source is closed whether
     * saving succeeds or not.
     */
    private static boolean createMzmapFromZdb(String dbPath, String mzmapName, List<CheckError> errorList) {
        SqliteGeoSource wsZdb = new SqliteGeoSource();
        if (false == wsZdb.open(dbPath)) {
            errorList.add(new CheckError("打开数据库失败", "打开数据库失败(ZDBWorkspace)：数据库路径 " + dbPath, -200));
            return false;
        }
        String newPath = new File(new File(dbPath).getParent(), mzmapName).getAbsolutePath();
        MapDocumentManager docMgr = MapDocumentManager.getInstance(null);
        boolean result = docMgr.saveMapFileWithBackup(docMgr.openMap(wsZdb, dbPath), newPath, errorList);
        wsZdb.close();
        return result;
    }

    /**
     * The exported document is written next to the .zmp file, in the same directory as that file.
     */
    private static boolean createMzmapFromZmp(String projectPath, String mzmapName) {
        File zmpFile = findZmpFile(projectPath);
        if (zmpFile == null) {
            return false;
        }
        boolean ok = false;
        String mzmapPath = new File(zmpFile.getParent(), mzmapName).getAbsolutePath();
        ok = MapConfigUtils.exportMzmap(zmpFile.getAbsolutePath(), mzmapPath);
        return ok;
    }

    /**
     * Replaces the extension of the database file name; for example, "/data/survey.zdb" gives
     * "survey.mzmap".
     */
    public static String defaultMzmapName(String dbPath) {
        File file = new File(dbPath);
        dbPath = file.getName();
        dbPath = dbPath.substring(0, dbPath.lastIndexOf('.'));
        return dbPath + ".mzmap";
    }

    /**
     * Runs the dictionary repair only while FL_SYS_BACKUPDICTS is missing, so an already organized
     * database passes with no work. Any negative result from the repairer fails the check, even a
     * code that has no message of its own.
     */
    public boolean organizeData(SQLiteDatabase db, String projectPath, List<CheckError> errorList) {
        boolean ok = true;

        boolean doOrganizeData = this.isBackupDictsMissing(db);
        if (doOrganizeData) {
            long startTime = System.currentTimeMillis();
            int result = DictionaryRepairer.getInstance().repairDictionary(projectPath);
            ok = result >= 0;
            long endTime = System.currentTimeMillis();
            long costTime = endTime - startTime;
            MzLog.logDebug((ok ? "整理数据成功" : ("整理数据失败， 耗时：" + costTime + "ms")));
            String errorMessage = "";
            switch (result) {
                case -12:
                    errorMessage += ("整理表 FL_SYS_TABLEMETADATA 时出错，请检查数据后再打开。");
                    break;
                case -11:
                    errorMessage += ("整理表 FL_SYS_TABLE 时出错，请检查数据后再打开。");
                    break;
                case -10:
                    errorMessage += ("整理表 FS_DATA_DATAREG 时出错，请检查数据后再打开。");
                    break;
                case -1:
                    errorMessage += ("没有找到可用的数据库文件。");
                    break;
                case -2:
                    errorMessage += ("当前打开的工程目录内包含两个zdb文件，请处理后再打开。");
                    break;
                case -3:
                    // For -3 the repairer's own last error replaces the message, where the other
                    // cases supply a fixed one.
                    errorMessage = DictionaryRepairer.getLastError();
                    break;
                default:
                    break;
            }
            if (false == TextUtils.isEmpty(errorMessage)) {
                MzLog.logDebug("整理数据失败原因：" + errorMessage);
                errorList.add(new CheckError(" 整理数据", "整理数据失败：" + errorMessage, -200));
            }
            if (result < 0) {
                ok = false;
            }
        }
        return ok;
    }

    public boolean isBackupDictsMissing(SQLiteDatabase db) {
        String sql = "select name from sqlite_master where type='table' and upper(name) = '" + TB_SYS_BACKUPDICTS + "'";
        return !this.hasRows(db, sql);
    }

    public boolean validateProject(String projectPath, List<CheckError> errorList) {
        return true;
    }

    /**
     * getCount runs the query to the end, so the result reflects every matching row.
     */
    public boolean hasRows(SQLiteDatabase db, String sql) {
        Cursor cursor = db.rawQuery(sql, null);
        boolean has = cursor.getCount() > 0;
        cursor.close();
        return has;
    }

    // Same as hasRows(db, sql), with the values bound to the "?" placeholders of the query
    private boolean hasRows(SQLiteDatabase db, String sql, String[] args) {
        Cursor cursor = db.rawQuery(sql, args);
        boolean has = cursor.getCount() > 0;
        cursor.close();
        return has;
    }

    /**
     * Returns the first .zdb file listed. When there are several, it prefers one named after the
     * directory, ignoring case, so "/proj/Site" picks "site.zdb". If none matches, the first
     * listed file stays. Returns null when there is no .zdb file or the directory cannot be
     * listed.
     */
    public String findZdbFile(File projectBaseDir) {
        //查找 zdb 文件
        String[] zdbFileNames = projectBaseDir.list(new FilenameFilter() {
            public boolean accept(File dir, String name) {
                MzLog.logDebug("遍历数据目录文件：" + name);
                String lowerName = name.toLowerCase();
                return lowerName.endsWith(".zdb");
            }
        });
        if (zdbFileNames != null) {
            MzLog.logDebug("以zdb为后缀的文件数量:" + zdbFileNames.length);
        }
        String dbPath = null;
        if (zdbFileNames != null && zdbFileNames.length > 0) {//至少有一个文件
            dbPath = projectBaseDir.getAbsolutePath() + File.separator + zdbFileNames[0];//取第一个
            MzLog.logDebug("第一个zdb文件名:" + dbPath);
            if (zdbFileNames.length > 1) {
                //如果同时存在两个以上的zdb文件，则取与目录名相同的文件为数据库文件
                String dbName = projectBaseDir.getName() + ".zdb";
                for (String name : zdbFileNames) {
                    if (name.equalsIgnoreCase(dbName)) {
                        dbPath = projectBaseDir.getAbsolutePath() + File.separator + name;
                        break;
                    }
                }
            }
        }

        return dbPath;
    }
}
