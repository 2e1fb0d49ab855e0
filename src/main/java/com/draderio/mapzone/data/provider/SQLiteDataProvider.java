/*
 * Implements a data provider over a ProviderConnection. The constructor chooses the native engine
 * or an Android SQLite helper from DataManager's engine setting. Query methods get JSON arrays
 * from the connection and turn them into DataRowSet objects through getColumnNames and
 * buildResult. Two per-instance caches hold table descriptions: one built from physical columns
 * (getTable) and one from metadata tables (getTableInfo). Saving goes through a layer's
 * ValueSource when it has one, otherwise through SQL built by SqlBuilder; deleted rows are first
 * copied into FS_DELETE_RECORD.
 */
package com.draderio.mapzone.data.provider;

import android.content.Context;
import android.text.TextUtils;

import com.draderio.rules.model.TableMetadata;
import com.draderio.layer.config.DataManager;
import com.draderio.layer.config.DataRow;
import com.draderio.layer.config.DataRowSet;
import com.draderio.layer.config.DataRowTypes;
import com.draderio.layer.config.FieldDefinition;
import com.draderio.layer.config.TableInfo;
import com.draderio.layer.config.TableNameArray;
import com.draderio.layer.config.ValueSource;
import com.calvira.dradavo.util.MzLog;
import com.draderio.mapzone.data.provider.AuditFieldFiller.SqlBuilder;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 数据提供者
 */
public class SQLiteDataProvider implements DataProvider, DataRowTypes {
    private ProviderConnection engine;
    /**
     * Caches for getTable and getTableInfo, keyed by the name passed in. Nothing in this class
     * removes entries, so later schema changes are not seen through those methods.
     */
    private Map<String, TableInfo> tableCache = new HashMap<String, TableInfo>();
    private Map<String, TableInfo> tableInfoCache = new HashMap<String, TableInfo>();

    /**
     * 是否是标准表结构格式
     */
    protected boolean zdbMode = false;

    private String dbPath;

    /**
     * 根据数据库文件路径创建data provider
     *
     * @param context context
     * @param dbFilename 数据库文件名
     */
    public SQLiteDataProvider(Context context, String dbFilename) {
        this(context, dbFilename, false);
    }

    /**
     * 根据数据库文件路径和是否公共库创建data provider
     *
     * @param context context
     * @param dbFilename 数据库文件名
     * @param isZdb 是否公共库
     */
    public SQLiteDataProvider(Context context, String dbFilename, boolean isZdb) {
        if (DataManager.getInstance().getEngine() == DataManager.Engine.DBEngineNative) {
            this.engine = new NativeSQLiteAccess(context, dbFilename);

        } else {
            this.engine = new SqliteDatabaseHelper(context, dbFilename);
        }

        this.dbPath = dbFilename;

        // Set from the file name alone, compared case-insensitively: "/x/Main.ZDB" gives true. It
        // decides which metadata tables getTableInfo reads.
        this.zdbMode = (dbFilename.toLowerCase().indexOf("zdb") >= 0);
    }

    /**
     * 使用给定的数据库指针和是否公共库构建data provider
     *
     * @param ptr 数据库指针
     * @param dbFilename 数据库文件名
     * @param isZdb 是否公共库
     */
    public SQLiteDataProvider(long ptr, String dbFilename, boolean isZdb) {
        // A raw pointer can only be wrapped by the native engine; with any other engine this
        // constructor throws.
        if (DataManager.getInstance().getEngine() == DataManager.Engine.DBEngineNative) {
            this.engine = new NativeSQLiteAccess(ptr);

        } else {
            throw new RuntimeException("new SQLiteDataProvider error, native mode cannot create provider base on android");
        }

        this.dbPath = dbFilename;

        this.zdbMode = (dbFilename.toLowerCase().indexOf("zdb") >= 0);
    }

    @Override
    public void close() {
        engine.close();
    }

    @Override
    public DataRowSet queryTableInfo(String table) {
        // Here table is a full SQL query run as given, and the row set's table name is taken from
        // its FROM clause.
        JSONArray json = engine.queryJsonRows(table, false);
        String[] columnNames = getColumnNames(json);
        return buildResult(json, extractTableName(table), columnNames, false);
    }

    @Override
    public DataRowSet queryTable(String table, String fields, String where, String order, String limit) {
        JSONArray json = engine.queryJson(table, fields, where, order, limit);
        String[] columnNames = getColumnNames(json);
        return buildResult(json, table, columnNames, false);
    }

    private String extractTableName(String query) {
        String table = "";
        // Uppercases the query and takes the first word after FROM, dropping ';'. "select a from
        // t1 where b=1" gives "T1", and "SELECT * FROM [Roads];" gives "[ROADS]". A query without
        // FROM gives "".
        String queryUpper = query.toUpperCase();
        if (queryUpper.contains("FROM")) {
            query = queryUpper.toUpperCase().split("FROM")[1].trim().split(" ")[0];
            if (query.endsWith(";")) {
                query = query.replace(";", "");
            }
            table = query;
        }
        return table;
    }

    @Override
    public boolean dropTable(String sql) {
        return engine.dropTable(sql);
    }

    @Override
    public TableInfo getTableInfo(String tableName) {
        // Only successful lookups are cached. An unregistered table returns null and is queried
        // again on the next call.
        if (this.tableInfoCache.containsKey(tableName)) {
            return this.tableInfoCache.get(tableName);
        }
        // Metadata tables are prefixed FL_SYS_ in zdb mode and FS_DATA_ otherwise. Field
        // definitions come from TableMetadata.TABLE_NAME or FS_DATA_TABLEMETADATA, ordered by
        // I_FIELDID.
        String metaDataTable = "FS_DATA_";
        if (this.zdbMode) {
            metaDataTable = "FL_SYS_";
        }

        DataRowSet set = queryTable((this.zdbMode) ? TableMetadata.TABLE_NAME : "FS_DATA_TABLEMETADATA",
                                    "s_tableid,s_fieldname,s_fieldaliasname,s_datatype,s_codetablepk,s_codetablewhere,i_maxlen,i_decimaldigits,s_relationgroup,i_relationindex,s_canshow,s_iskey,s_controltype",
                                    "S_TABLEID='" + escapeSql(tableName) + "'", "I_FIELDID", null);

        // tableName is matched against S_TABLEID. The TableInfo carries the registered
        // S_TABLENAME, which can differ from the id used as the cache key.
        DataRowSet tableSet = queryTable(metaDataTable + "DATAREG", "S_TABLENAME", "S_TABLEID='" + escapeSql(tableName) + "'", null, null);
        if (tableSet.getRowCount() > 0) {

            DataRow row = tableSet.getRow(0);
            String realTableName = row.getString("S_TABLENAME");
            TableInfo tableInfo = new TableInfo(realTableName);
            for (int i = 0; i < set.getRowCount(); i++) {
                FieldDefinition fieldInfo = FieldDefinition.fromRow(set.getRow(i));
                tableInfo.addField(fieldInfo);
            }
            this.tableInfoCache.put(tableName, tableInfo);
            return tableInfo;
        }
        return null;
    }

    @Override
    public TableInfo getTable(String tableName) {
        if (tableCache.containsKey(tableName)) {
            return tableCache.get(tableName);
        }

        // Whatever the engine returns is cached, including a description with no fields.
        TableInfo rtn = engine.getTable(tableName);
        tableCache.put(tableName, rtn);
        return rtn;
    }

    /**
     * 判断表是否存在
     *
     * @param tableName 表名
     * @return 是否存在
     */
    public boolean hasTable(String tableName) {
        return engine.hasTable(tableName);
    }

    public static String[] getColumnNames(JSONArray json) {
        String[] rtn;
        // A TableNameArray carries column names even with no rows. Any other array falls back to
        // the keys of its first object, and a null or empty array gives an empty result.
        if (json instanceof TableNameArray) {
            rtn = ((TableNameArray) json).getTables();
        } else {
            rtn = readColumnNames(json);
        }
        return rtn;
    }

    private static String[] readColumnNames(JSONArray json) {
        String[] rtn = new String[0];
        if (json == null || json.length() == 0) {
            return rtn;
        }
        try {
            JSONObject row = json.getJSONObject(0);

            int index = 0;
            Iterator<String> it = row.keys();
            rtn = new String[row.length()];

            while (it.hasNext()) {
                rtn[index] = it.next().toString();
                index++;
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return rtn;
    }

    /**
     * 将查询结果转换为行集
     *
     * @param json 查询结果
     * @param tableName 表名
     * @param columnNames 列名
     * @param withDeleted 是否包含已删除记录
     * @return 行集
     */
    public static DataRowSet buildResult(JSONArray json, String tableName, String[] columnNames, boolean withDeleted) {
        ArrayList<DataRow> list = new ArrayList<DataRow>();
        // One index-to-name map is built once and shared by every row and by the row set, so
        // column positions agree across them.
        Map<Integer, String> map = new HashMap<Integer, String>();
        for (int i = 0; i < columnNames.length; i++) {
            map.put(i, columnNames[i]);
        }

        try {
            for (int i = 0; i < json.length(); i++) {
                JSONObject jsonItem = json.getJSONObject(i);

                DataRow row = new DataRow(tableName, map, jsonItem);
                list.add(row);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        DataRowSet rows = new DataRowSet();
        rows.init(tableName, list, map);

        return rows;
    }


    @Override
    public boolean tableExists(String tableName) {
        return engine.tableExists(tableName);
    }

    @Override
    public ProviderConnection getConnection() {
        return engine;
    }

    @Override
    public void saveDataWithKey(String tableName, DataRow row, String key) {
        // 保存过程加锁
        synchronized (DataManager.lock) {
            ValueSource vs = DataManager.getInstance().getLayerByName(tableName).getListener();
            if (vs != null) {
                saveRow(vs, row, key);
            } else {
                // Layers without a ValueSource are saved with SQL from SqlBuilder.buildSql. An
                // empty string means there is nothing to run.
                String sql = SqlBuilder.buildSql(tableName, row, key);
                if (sql.length() == 0) {
                    // 没有生成sql，直接返回
                    MzLog.logDebug("data保存，非几何表开始执行保存失败，保存field[" + key + "],失败原因sql.length() = 0");
                    return;
                }

                StringBuilder sqlLog = new StringBuilder();
                sqlLog.append("data保存，非几何表开始执行sql,表名[");
                sqlLog.append(tableName).append("]");
                if (!TextUtils.isEmpty(key)) {
                    sqlLog.append(",字段名[").append(key).append("=").append(row.getString(key))
                            .append("]");
                }

                MzLog.logDebug(sqlLog.toString());

                // The SQL goes to the metadata provider when DataManager has one, otherwise to
                // this provider's own connection. dropTable runs any statement, not only DROP.
                DataProvider metaProvider = DataManager.getInstance().getMetaProvider();
                if (metaProvider != null) {
                    MzLog.logDebug("data保存，非几何表执行sql结束，执行结果: " + metaProvider.dropTable(sql));
                } else {
                    MzLog.logDebug("data保存，非几何表执行sql结束，执行结果:" + dropTable(sql));
                }

                // After an insert whose row has no value in the layer's uid field, the generated
                // key is read back and written into the row.
                if (sql.trim().toLowerCase().startsWith("insert")) {
                    String field = DataManager.getInstance().getLayerByName(tableName).getUidField();

                    String fieldVlue = row.getString(field);
                    if (TextUtils.isEmpty(fieldVlue)) {
                        fetchAutoIncrementKey(tableName, field, row);
                    }
                }
            }
        }

    }

    //几何表执行保存
    private void saveRow(ValueSource vs, DataRow row, String key) {
        // Audit fields are filled before the row state is examined.
        AuditFieldFiller.fillAuditFields(row);
        StringBuilder logMassage = new StringBuilder();
        if (TextUtils.isEmpty(key)) {
            logMassage.append("");
        } else {
            logMassage.append(",字段名[").append(key).append("=").append(row.getString(key))
                    .append("]");
        }

        // New rows call getDisplayText, rows being edited call isEditable, and deleted rows call
        // isSavable. The value-changed flag is cleared only for the first two; rows in any other
        // state are left untouched.
        RowState state = row.getState();
        if (state == RowState.DataRowNew) {
            String value = vs.getDisplayText(row);

            MzLog.logDebug(
                    "data保存，几何表执行插入操作,表名[" + row.getTableName() + "]，" + logMassage + " 结果：生成"
                            + "PK_UID" + "=" + value);

            row.setValueChanged(false);
        } else if (state == RowState.DataRowInEditing) {
            boolean result = vs.isEditable(row);
            MzLog.logDebug(
                    "data保存，几何表执行更新操作，表名[" + row.getTableName() + "], 主键["
                            + row.getPrimaryKeyName() + "=" + row.getPrimaryKeyValue() + "]"
                            + logMassage + ",结果：" + result);

            row.setValueChanged(false);
        } else if (state == RowState.DataRowDeleted) {
            boolean result = vs.isSavable(row);
            MzLog.logDebug("data保存，几何表执行删除操作，表名[" + row.getTableName()
                    + "]，主键[" + row.getPrimaryKeyName() + "=" + row.getPrimaryKeyValue()
                    + "]" + logMassage + ",结果：" + result);
        }

    }

    private String fetchAutoIncrementKey(String tableName, String key, DataRow row) {
        MzLog.logDebug("data保存，" + tableName + "表insert后正在获取自增长主键中...");

        // Queries the layer's own connection, found through its source's connectionId, which need
        // not be this provider.
        String connectID = DataManager.getInstance().findLayer(tableName).source.connectionId;
        if (tableName.indexOf('[') < 0) {
            tableName = "[" + tableName + "]";
        }

        // CAST makes the maximum numeric: with keys "7" and "12" it returns 12, where a text
        // comparison would give "7". With no result row, the row is unchanged and "" is returned.
        String sql = "select max(CAST(" + key + " AS INTEGER)) as " + key + " from " + tableName;
        DataRowSet tableRows = DataManager.getInstance().getProvider(connectID).queryTableInfo(sql);

        String tempPK = "";
        if (tableRows.getRowCount() > 0) {
            DataRow pkRow = tableRows.getRow(0);
            tempPK = pkRow.getString(key);
            MzLog.logDebug("data保存，" + tableName + "表insert后获取自增长主键值为：" + tempPK);
            row.setValue(key, tempPK);
        }

        return tempPK;
    }

    @Override
    public String getSetting(String text) {
        // Evaluates text as an SQL expression through the connection's queryScalar and returns its
        // value as a string.
        return engine.queryScalar(text);
    }

    @Override
    public String getConnectionId() {
        // The database file name serves as the connection id.
        return dbPath;
    }

    @Override
    public void saveData(String tableName, DataRow row) {
        // The row is copied to FS_DELETE_RECORD first. It is then removed through the layer's
        // listener if one exists, or else by the DELETE from SqlBuilder.buildDelete, which is
        // skipped when empty.
        recordDeletion(row);
        String sql = SqlBuilder.buildDelete(tableName, row, row.getValues());
        ValueSource vs = DataManager.getInstance().getLayerByName(tableName).getListener();

        if (vs != null) {
            vs.isSavable(row);
        } else {

            if (sql.length() == 0) {
                // 没有生成sql，直接返回
                return;
            }

            this.dropTable(sql);
        }
    }

    private void recordDeletion(DataRow row) {
        try {
            // Removes any earlier record for the same mzguid so the insert below replaces it.
            // Failures here are ignored.
            dropTable("DELETE FROM [FS_DELETE_RECORD] where DELETE_RECORD_MZGUID ='" + escapeSql(row.getString("mzguid")) + "'");
        } catch (Exception e) {
        }
        try {
            // Every column value is stored under its uppercased name, e.g. {"NAME":"A"}, alongside
            // the table name and mzguid. Any failure is only logged, so the delete in saveData
            // still goes ahead.
            JSONObject valueObject = new JSONObject();
            for (int i = 0, len = row.getColumnCount(); i < len; i++) {
                String key = row.getKeyName(i);
                valueObject.put(key.toUpperCase(), row.getString(key));

            }
            String sql = "INSERT INTO [FS_DELETE_RECORD] ('DELETE_RECORD_TABLENAME', 'DELETE_RECORD_MZGUID','DELETE_RECORD_VALUE') VALUES ('"
                    + escapeSql(row.getTableName()) + "', '" + escapeSql(row.getString("mzguid")) + "','"
                    + escapeSql(valueObject.toString()) + "')";
            dropTable(sql);
        } catch (Exception exception) {
            MzLog.logDebug("记录删除数据出错：" + exception.toString());

        }
    }

    // 转义sql字符串中的单引号
    private static String escapeSql(String value) {
        // Doubles single quotes so a value stays inside a quoted literal: O'Neil becomes O''Neil.
        // null is returned as null.
        return value == null ? null : value.replace("'", "''");
    }


    @Override
    public DataRowSet queryTableRows(String sql, boolean withDeleted) {
        // The SQL runs as given, with withDeleted passed on to the connection; the row set is
        // named from the query's FROM clause.
        JSONArray json = engine.queryJsonRows(sql, withDeleted);
        String[] columnNames = getColumnNames(json);

        return buildResult(json, extractTableName(sql), columnNames, withDeleted);
    }


    @Override
    public void fillRows(RowCallback callback, String query) {
        engine.fillRows(callback, query);
    }


    public boolean hasField(String table, String fieldName) {
        // Delegates to the connection's execute, which checks for the column by name,
        // case-insensitively.
        return engine.execute(table, fieldName);
    }


}
