/*
 * Imports layer data into a SQLite file and keeps that file's registry tables in step; a separate
 * method syncs the file with a replica. Callers must call open first. It creates the shared
 * SqliteHelper and the dataset registry table, and every method that runs SQL uses that helper, so
 * each one throws a NullPointerException if open was not called or failed. For each layer,
 * prepareTable creates the table and registers it. importData then applies the layer's JSON
 * insert, update and delete arrays, in that order. importAllDatasets reads the datasets back
 * through the spatial data source, adds a PK_UID entry to each dataset's field metadata, and then
 * initialises each dataset. close releases the helper, so open can be called again.
 */
package com.tornelor;

import android.content.ContentValues;
import android.database.Cursor;
import android.text.TextUtils;
import android.util.Log;

import com.lorvetec.api.replica.mzMCDBDataManager;
import com.lorvetec.api.replica.mzReplicaConnection;
import com.lorvetec.api.replica.mzReplicaFactory;
import com.lorvetec.api.spatialdatabase.mzDataSource;
import com.lorvetec.api.spatialdatabase.mzDatasetVector;
import com.lorvetec.api.spatialdatabase.mzProviderManager;
import com.draderio.layer.config.DataManager;
import com.draderio.rules.model.TableMetadata;
import com.tornelor.utils.ColumnType;
import com.tornelor.utils.DataConstants;
import com.tornelor.utils.FileUtils;
import com.tornelor.utils.SqliteHelper;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

public class DatabaseImporter {
    /**
     * Stays null until open succeeds and is set back to null by close.
     */
    private SqliteHelper database = null;
    private String dbPath = "";

    public DatabaseImporter(String path)
    {
        dbPath = path;
    }

    public boolean open()
    {
        // An empty path returns false before any helper is created, so database stays null.
        if (TextUtils.isEmpty(dbPath))
            return false;

        database = new SqliteHelper(dbPath);
        // The dataset registry table must exist before prepareTable, because addRecordEntry counts
        // and inserts rows in it.
        createTable();
        return true;
    }

    public boolean prepareTable(LayerInfo info)
    {
        // 建表
        boolean ret = database.createTable(info.getFields(), info.getType());
        // On failure the PK_UID field is still dropped from tables without geometry, so the caller
        // gets the same field list on both paths. No registry entry is written.
        if (!ret)
        {
            if (!info.hasGeometry()) {
                for (FieldInfo field : info.getFields()) {
                    // Removing an element inside a for-each loop is only safe because the loop
                    // breaks straight away. Continuing would make the iterator throw
                    // ConcurrentModificationException.
                    if (field.fieldName.equals(DataConstants.PK_UID_COLUMN)) {
                        info.getFields().remove(field);
                        break;
                    }
                }
            }
            return false;
        }

        // The table was created with PK_UID, but the shared field list loses it here. Later JSON
        // rows for tables without geometry are then matched by index against the remaining fields.
        if (!info.hasGeometry()) {
            for (FieldInfo field : info.getFields()) {
                if (field.fieldName.equals(DataConstants.PK_UID_COLUMN)) {
                    info.getFields().remove(field);
                    break;
                }
            }
        }

        // These three types are registry or metadata tables themselves, so they are never listed
        // as datasets.
        if (!info.getType().equals(DataConstants.DATAREG_TABLE_FL)
                && !info.getType().equals(DataConstants.TABLE_TABLE_FL)
                && !info.getType().equals(TableMetadata.TABLE_NAME))
        {
            // 注册表
            addRecordEntry(info);
        }
        return true;
    }

    public boolean importData(LayerInfo info)
    {
        // 插入
        try {
            // The three steps share the field list that prepareTable may have shortened. Their
            // boolean results are ignored. Only a JSONException makes this method return false,
            // and it skips any step not yet run.
            insertJsonRows(info);
            // 更新
            updateRows(info);
            // 删除
            deleteRows(info);
        } catch (JSONException e) {
            e.printStackTrace();
            return false;
        }
        return true;
    }

    public boolean importAllDatasets()
    {
        // All datasets are registered in the first loop before any is initialised in the second,
        // so initialisation sees complete field metadata.
        mzDataSource source = mzProviderManager.createSqliteDataSource(12, dbPath);
        try {
            source.reloadDatasets();
            int count = source.getDatasetCount();
            for (int i = 0; i < count; i++) {
                // 注册表
                registerDataset(source.getDatasetByIndex(i).getName());
            }

            // 初始化要素
            for (int i = 0; i < count; i++) {
                mzDatasetVector vector = source.getDatasetByIndex(i);
                // A null dataset at an index is skipped during initialisation. The registration
                // loop above does not check for null, so a null there throws and reaches the
                // catch.
                if (vector != null) {
                    source.initDatasetVector(vector);
                }
            }
        }
        catch (Exception e)
        {
            Log.i("123失败", e.toString());
            // Any exception from registration or initialisation rolls back the source's pending
            // transactions and returns false. Datasets processed before the failure are not
            // counted as a success.
            if (source != null)
                source.rollbackTransactions();
            return false;
        }
        return true;
    }

    // 转义SQL字符串中的单引号
    private static String escapeSql(String value)
    {
        // Doubles each single quote so the value can sit inside a quoted SQL literal. For example,
        // O'Neil becomes O''Neil. A null value stays null, and String.format then writes the text
        // null into the SQL.
        return value == null ? null : value.replace("'", "''");
    }

    // 以双引号包裹SQL标识符（表名、字段名）
    private static String quoteIdentifier(String name)
    {
        // Doubles any embedded double quote. For example, a"b becomes "a""b". A null name gives
        // "", an empty quoted identifier.
        return "\"" + (name == null ? "" : name.replace("\"", "\"\"")) + "\"";
    }

    private void registerDataset(String tableID)
    {
        // 是否存在
        {
            // If the metadata table has no rows for this table ID, the method returns without
            // adding anything. So only datasets that already have field metadata get a PK_UID
            // entry.
            String sql = String.format("select count(*) from %s where [%s] = '%s'",
                    TableMetadata.TABLE_NAME, DataConstants.TABLEID_COLUMN, escapeSql(tableID));
            Cursor cursor = database.query(sql);
            // The cursors in this method are not checked for null or emptiness. A count query
            // always returns one row.
            cursor.moveToNext();
            int count = cursor.getInt(0);
            if (count == 0)
                return;
        }

        {
            // 是否已注册
            String sql = String.format("select count(*) from %s where [%s] = '%s' AND [%s] = '%s'",
                    TableMetadata.TABLE_NAME, DataConstants.FIELDNAME_COLUMN, DataConstants.PK_UID_COLUMN,
                    DataConstants.TABLEID_COLUMN, escapeSql(tableID));
            Cursor cursor = database.query(sql);
            cursor.moveToNext();
            int count = cursor.getInt(0);
            // A PK_UID entry is added only when none exists for this table, so calling this again
            // for the same dataset does not create duplicates.
            if (count == 0)
            {
                // 新增一个字段唯一标识
                {
                    String sql1 = String.format("select max([%s]) from [%s] where [%s] = '%s'",
                            DataConstants.FIELDID_COLUMN, TableMetadata.TABLE_NAME, DataConstants.TABLEID_COLUMN, escapeSql(tableID));
                    Cursor cursor1 = database.query(sql1);
                    cursor1.moveToNext();
                    // The field ID is one past the highest ID in this table. For example, fields
                    // numbered 1 to 5 give 6. The row key on the next query is one past the
                    // highest PK_UID across the whole metadata table, not just this table.
                    int fieldID = cursor1.getInt(0) + 1;

                    String sql2 = String.format("select max([%s]) from [%s]",
                            DataConstants.PK_UID_COLUMN, TableMetadata.TABLE_NAME);
                    Cursor cursor2 = database.query(sql2);
                    cursor2.moveToNext();
                    int pkid = cursor2.getInt(0) + 1;

                    // The column list and the value list below must stay in the same order and
                    // have the same count, 13 each. Each value lines up by position with the
                    // column at the same index.
                    String column = "";
                    column += String.format("[%s],", DataConstants.PK_UID_COLUMN);
                    column += String.format("[%s],", DataConstants.VERSION_COLUMN);
                    column += String.format("[%s],", DataConstants.TABLEID_COLUMN);
                    column += String.format("[%s],", DataConstants.FIELDNAME_COLUMN);
                    column += String.format("[%s],", DataConstants.FIELDID_COLUMN);
                    column += String.format("[%s],", DataConstants.FIELDALIAS_COLUMN);
                    column += String.format("[%s],", DataConstants.DATATYPE_COLUMN);
                    column += String.format("[%s],", DataConstants.ISAUTO_COLUMN);
                    column += String.format("[%s],", DataConstants.ISKEY_COLUMN);
                    column += String.format("[%s],", DataConstants.MAXLEN_COLUMN);
                    column += String.format("[%s],", DataConstants.ALLOWNULL_COLUMN);
                    column += String.format("[%s],", DataConstants.READONLY_COLUMN);
                    column += String.format("[%s]", DataConstants.CANSHOW_COLUMN);

                    String values = "";
                    values += pkid + ",";
                    // Version is 0, the field alias repeats the PK_UID name, and the data type is
                    // INT32. The two '是' (yes) flags mark the field as auto and key, the max
                    // length is 50, and the three '否' (no) flags go to allow-null, read-only and
                    // can-show.
                    values += String.format("%s,", 0);
                    values += String.format("'%s',", escapeSql(tableID));
                    values += String.format("'%s',", DataConstants.PK_UID_COLUMN);
                    values += String.format("%s,", fieldID);
                    values += String.format("'%s',", DataConstants.PK_UID_COLUMN);
                    values += String.format("'%s',", "INT32");
                    values += "'是',";
                    values += "'是',";
                    values += String.format("%s,", 50).toString();
                    values += "'否',";
                    values += "'否',";
                    values += "'否'";

                    String insert = String.format("insert INTO [%s](%s) VALUES(%s)",
                            TableMetadata.TABLE_NAME, column, values);
                    database.execSql(insert);
                }
            }
        }
    }

    public void close()
    {
        // Calling close twice is harmless, because the second call sees null and does nothing.
        if (database != null)
        {
            database.close();
            database = null;
        }
    }

    private void createTable()
    {
        // Guards against being called before a helper exists. open always sets the helper first.
        if (database == null)
            return;

        List<FieldInfo> fields = buildFieldList();
        database.createTable(fields, DataConstants.GEODATASET_TABLE);
    }

    private List<FieldInfo> buildFieldList()
    {
        // Builds the 13 columns of the dataset registry in the order that addRecordEntry fills
        // them. The columns are object ID, version, table name, geometry column, type, coordinate
        // dimension, SRID, index type, the four extent bounds and an extra blob. Text columns are
        // given length 254, while integer, real and blob columns set no length.
        List<FieldInfo> datasetFields = new ArrayList<FieldInfo>();
        {
            FieldInfo info = new FieldInfo();
            info.fieldName = DataConstants.OBJECTID_COLUMN;
            info.fieldType = ColumnType.INTEGER;
            datasetFields.add(info);
        }
        {
            FieldInfo info = new FieldInfo();
            info.fieldName = DataConstants.GEODATASET_VERSION_COLUMN;
            info.fieldType = ColumnType.INTEGER;
            datasetFields.add(info);
        }
        {
            FieldInfo info = new FieldInfo();
            info.fieldName = DataConstants.TABLE_NAME_COLUMN;
            info.fieldType = ColumnType.TEXT;
            info.length = 254;
            datasetFields.add(info);
        }
        {
            FieldInfo info = new FieldInfo();
            info.fieldName = DataConstants.GEOMETRY_COLUMN_NAME;
            info.fieldType = ColumnType.TEXT;
            info.length = 254;
            datasetFields.add(info);
        }
        {
            FieldInfo info = new FieldInfo();
            info.fieldName = DataConstants.TYPE_COLUMN;
            info.fieldType = ColumnType.TEXT;
            info.length = 254;
            datasetFields.add(info);
        }
        {
            FieldInfo info = new FieldInfo();
            info.fieldName = DataConstants.COORD_DIMENSION_COLUMN;
            info.fieldType = ColumnType.INTEGER;
            datasetFields.add(info);
        }
        {
            FieldInfo info = new FieldInfo();
            info.fieldName = DataConstants.SRID_COLUMN;
            info.fieldType = ColumnType.INTEGER;
            datasetFields.add(info);
        }
        {
            FieldInfo info = new FieldInfo();
            info.fieldName = DataConstants.INDEXTYPE_COLUMN;
            info.fieldType = ColumnType.INTEGER;
            datasetFields.add(info);
        }
        {
            FieldInfo info = new FieldInfo();
            info.fieldName = DataConstants.XMIN_COLUMN;
            info.fieldType = ColumnType.REAL;
            datasetFields.add(info);
        }
        {
            FieldInfo info = new FieldInfo();
            info.fieldName = DataConstants.YMIN_COLUMN;
            info.fieldType = ColumnType.REAL;
            datasetFields.add(info);
        }
        {
            FieldInfo info = new FieldInfo();
            info.fieldName = DataConstants.XMAX_COLUMN;
            info.fieldType = ColumnType.REAL;
            datasetFields.add(info);
        }
        {
            FieldInfo info = new FieldInfo();
            info.fieldName = DataConstants.YMAX_COLUMN;
            info.fieldType = ColumnType.REAL;
            datasetFields.add(info);
        }

        {
            FieldInfo info = new FieldInfo();
            info.fieldName = DataConstants.EXTBLOB_TYPE;
            info.fieldType = ColumnType.BLOB;
            datasetFields.add(info);
        }

        return datasetFields;
    }

    private boolean insertJsonRows(LayerInfo info) throws JSONException {
        // Returns false without opening a transaction when there are no rows to insert. Each
        // element of the lookups array is one row whose values match the fields by position.
        if (info.getLookups() == null)
            return false;

        List<FieldInfo> fields = info.getFields();
        database.beginTransaction();
        try {
        // A JSONException thrown inside the loop leaves the transaction unmarked, so
        // endTransaction in finally ends it without success.
        for (int i = 0; i < info.getLookups().length(); i ++)
        {
            JSONArray values = info.getLookups().getJSONArray(i);

            StringBuilder strBuilder = new StringBuilder();
            StringBuilder fieldsBuilder = new StringBuilder();
            StringBuilder valuesBuilder = new StringBuilder();
            Object[] bindargs = new Object[values.length()];

            strBuilder.append("INSERT").append("");
            strBuilder.append(" INTO ").append(quoteIdentifier(info.getType()));

            fieldsBuilder.append(" (");
            valuesBuilder.append(") VALUES (");

            // The shared list is changed in place. After the first row removes a leading PK_UID,
            // later rows and updateRows see the shorter list. A row with more values than there
            // are fields throws IndexOutOfBoundsException.
            if (!info.hasGeometry() && fields.get(0).fieldName.equals(DataConstants.PK_UID_COLUMN))
                fields.remove(0);

            for (int j = 0; j < values.length(); j++)
            {
                if (fields.get(j).fieldType.equals(ColumnType.BLOB))
                {
                    // A separator follows every column except the last. So two values give
                    // ("a","b") here and (?,?) below.
                    fieldsBuilder.append(quoteIdentifier(fields.get(j).fieldName))
                            .append((j == values.length()-1) ? "" : ",");

                    String value = values.getString(j);
                    // Text that does not start with "BLOB" is expected to be empty. The "BLOB"
                    // prefix is dropped before the rest is passed to hexToBytes.
                    if (!value.toUpperCase().startsWith("BLOB"))
                        assert(value.length() == 0);
                    // The BLOB prefix is matched regardless of case and dropped before decoding.
                    // For example, "blob0A1F" becomes the bytes 0x0A and 0x1F, and an empty string
                    // becomes an empty array. The assert above only runs when Java assertions are
                    // enabled.
                    bindargs[j] = hexToBytes(value.toUpperCase().startsWith("BLOB") ? value.substring(4) : value);
                }
                else
                {
                    fieldsBuilder.append(quoteIdentifier(fields.get(j).fieldName))
                            .append((j == values.length()-1) ? "" : ",");

                    // An empty PK_UID is bound as SQL NULL rather than as empty text. Every other
                    // non-blob value is bound as a string.
                    if (fields.get(j).fieldName.toLowerCase().equals("pk_uid")
                            && TextUtils.isEmpty(values.getString(j)))
                        bindargs[j] = null;
                    else
                        bindargs[j] = values.getString(j);
                }
                valuesBuilder.append("?")
                        .append((j == values.length()-1) ? "" : ",");
            }

            String sql = strBuilder.append(fieldsBuilder).append(valuesBuilder).append(")").toString();
            try {
                // A failing row is logged and skipped, so the other rows are still committed when
                // the loop finishes.
                database.execSqlWithArgs(sql, bindargs);
            }
            catch (Exception e)
            {
                Log.i("123", e.toString());
            }
        }
        // The transaction is marked successful only after every row has been tried, whatever the
        // results of the individual inserts.
        database.markTransactionSuccessful();
        } finally {
            database.endTransaction();
        }
        return true;
    }

    private void addRecordEntry(LayerInfo info)
    {
        // A layer without a type has no table name to register, so nothing is written.
        if (TextUtils.isEmpty(info.getType()))
            return;

        boolean isRegistered = false;
        {
            String alias = info.getAlias();

            {
                String sql = String.format("select count(*) from %s where [%s]='%s'", DataConstants.GEODATASET_TABLE,
                        DataConstants.TABLE_NAME_COLUMN, escapeSql(info.getType()));
                Cursor cursor = database.query(sql);
                if (cursor != null && cursor.getCount() > 0) {
                    cursor.moveToNext();
                    int nCount = cursor.getInt(0);
                    // Only a count of exactly one counts as registered. Any other count goes on to
                    // the insert branches below.
                    if (nCount == 1) {
                        isRegistered = true;
                    }
                }
            }

            if (isRegistered)
                return;
            // Only point, line, polygon and attribute aliases produce a registry row. Any other
            // alias leaves the registry unchanged.
            if (DataConstants.POINT_TYPE.equals(alias)
                    || DataConstants.LINE_TYPE.equals(alias)
                    || DataConstants.POLYGON_TYPE.equals(alias))
            {
                String type_text = FileUtils.geometryTypeToString(alias);
                int maxID = 1;

                {
                    String sql = String.format("select max(OBJECTID) from %s", DataConstants.GEODATASET_TABLE);
                    Cursor cursor = database.query(sql);
                    if (cursor != null && cursor.getCount() > 0) {
                        cursor.moveToNext();
                        // The new object ID is one past the current maximum. For example, existing
                        // IDs 1 to 3 give 4.
                        maxID = cursor.getInt(0) + 1;
                    }
                }

                ContentValues values = new ContentValues();
                values.put(DataConstants.OBJECTID_COLUMN, maxID);
                values.put(DataConstants.GEODATASET_VERSION_COLUMN, "");
                values.put(DataConstants.TABLE_NAME_COLUMN, info.getType());
                values.put(DataConstants.GEOMETRY_COLUMN_NAME, DataConstants.GEOMETRY_TYPE);
                values.put(DataConstants.TYPE_COLUMN, type_text);
                values.put(DataConstants.COORD_DIMENSION_COLUMN, 2);
                // The SRID column is filled from the layer's record count. The dimension is 2, the
                // index type is 1, and the extent stays at zero.
                values.put(DataConstants.SRID_COLUMN, info.getRecordCount());
                values.put(DataConstants.INDEXTYPE_COLUMN, 1);
                values.put(DataConstants.XMIN_COLUMN, 0.0);
                values.put(DataConstants.YMIN_COLUMN, 0.0);
                values.put(DataConstants.XMAX_COLUMN, 0.0);
                values.put(DataConstants.YMAX_COLUMN, 0.0);
                values.put(DataConstants.EXTBLOB_TYPE, "");

                database.insertRow(DataConstants.GEODATASET_TABLE, values);
            }
            else if (DataConstants.ATTRIBUTE_TYPE.equals(alias))
            {
                // Attribute tables get an empty geometry column and type, and zero dimension,
                // SRID, index type and extent, but use the same object ID numbering as geometry
                // rows.
                int maxID = 1;

                {
                    String sql = String.format("select max(OBJECTID) from %s", DataConstants.GEODATASET_TABLE);
                    Cursor cursor = database.query(sql);
                    if (cursor != null && cursor.getCount() > 0) {
                        cursor.moveToNext();
                        maxID = cursor.getInt(0) + 1;
                    }
                }

                ContentValues values = new ContentValues();
                values.put(DataConstants.OBJECTID_COLUMN, maxID);
                values.put(DataConstants.GEODATASET_VERSION_COLUMN, "");
                values.put(DataConstants.TABLE_NAME_COLUMN, info.getType());
                values.put(DataConstants.GEOMETRY_COLUMN_NAME, "");
                values.put(DataConstants.TYPE_COLUMN, "");
                values.put(DataConstants.COORD_DIMENSION_COLUMN, 0);
                values.put(DataConstants.SRID_COLUMN, 0);
                values.put(DataConstants.INDEXTYPE_COLUMN, 0);
                values.put(DataConstants.XMIN_COLUMN, 0.0);
                values.put(DataConstants.YMIN_COLUMN, 0.0);
                values.put(DataConstants.XMAX_COLUMN, 0.0);
                values.put(DataConstants.YMAX_COLUMN, 0.0);
                values.put(DataConstants.EXTBLOB_TYPE, "");

                database.insertRow(DataConstants.GEODATASET_TABLE, values);
            }
        }
    }

    private boolean updateRows(LayerInfo layerInfo) throws JSONException {
        // Each element of the relations array is a full row whose values match the current field
        // list by position. That list may have lost PK_UID in prepareTable or insertJsonRows.
        if (layerInfo.getRelations() == null)
            return false;

        List<FieldInfo> fields = layerInfo.getFields();

        for (int i = 0; i < layerInfo.getRelations().length(); i++)
        {
            JSONArray values = layerInfo.getRelations().getJSONArray(i);

            ContentValues newValues = new ContentValues();
            String mzguidValue = "";
            for (int j = 0; j < layerInfo.getFields().size(); j++)
            {
                // The MZGUID value taken from the row becomes the key of the update. If no field
                // has that name, the key stays "" and the update matches rows whose MZGUID is
                // empty.
                if (DataConstants.MZGUID_COLUMN.equals(layerInfo.getFields().get(j).fieldName))
                    mzguidValue = values.getString(j);

                // Blob values here are decoded as plain hex, without the BLOB prefix handling used
                // on insert.
                if (fields.get(j).fieldType.equals(ColumnType.BLOB))
                    newValues.put(fields.get(j).fieldName, hexToBytes(values.getString(j)));
                else
                    newValues.put(fields.get(j).fieldName, values.getString(j));
            }
            // The target table is the one returned by getGeometryColumn(), not getType() as used
            // on insert. Every field, MZGUID included, is overwritten with the row's values.
            database.updateRows(layerInfo.getGeometryColumn(), newValues,
                    DataConstants.MZGUID_COLUMN + "=?",
                    new String[]{mzguidValue});
        }

        return true;
    }

    /**
     * Returns false when there is nothing to delete. Each element of the indexes array needs only
     * its first value, the MZGUID of the row to delete.
     */
    private boolean deleteRows(LayerInfo info) throws JSONException {
        if (info.getIndexes() == null)
            return false;

        for (int j = 0; j < info.getIndexes().length(); j++) {
            JSONArray values = info.getIndexes().getJSONArray(j);
            // Deletes run one per entry and outside any transaction. An MZGUID that matches no row
            // deletes nothing.
            database.deleteRows(
                    info.getGeometryColumn(),
                    DataConstants.MZGUID_COLUMN + "=?",
                    new String[]{ values.getString(0) });
        }

        return true;
    }

    /**
     * 同步副本
     */
    public boolean syncReplica()
    {
        {
            // Both handles start as null, so the finally block only closes what was actually
            // created before a return or exception.
            mzMCDBDataManager dataManager = null;
            mzReplicaConnection replicaConnection = null;
            try {
                if (TextUtils.isEmpty(dbPath))
                    return false;

                replicaConnection = new mzReplicaConnection();
                long dbFileSize = DataManager.getInstance().getFileSize(dbPath);
                // The connection is given the file's current size along with its path. A failed
                // connect returns false, and the finally block still closes the connection object.
                if(!replicaConnection.connect(dbPath, dbFileSize))
                    return false;

                dataManager = mzReplicaFactory.createMCDBDataManager();
                boolean bTransaction = dataManager.beginTransaction(replicaConnection);
                boolean bSuccess = dataManager.updateDbToClientDb(replicaConnection, mzReplicaFactory.createReplica());
                // The result of the update becomes the commit result when a transaction was
                // started. If beginTransaction returned false, nothing is committed or rolled back
                // and the update result is returned as it is.
                if(bSuccess) {
                    if(bTransaction) {
                        bSuccess = dataManager.commitTransaction(replicaConnection);
                    }
                }
                else {
                    // On failure, rollback runs only if a transaction was started. The method
                    // returns false either way.
                    if(bTransaction) {
                        dataManager.rollbackTransaction(replicaConnection);
                    }
                    return false;
                }
                return bSuccess;
            }
            catch (Exception e) {
                Log.i("123失败", e.toString());
                return false;
            }
            finally {
                // The manager is closed before the connection. The connection gets both
                // closeConnection and close, and this also runs after the early returns above.
                if(dataManager != null) {
                    dataManager.close();
                }
                if(replicaConnection != null)
                {
                    replicaConnection.closeConnection();
                    replicaConnection.close();
                }
            }
        }
    }

    public static byte[] hexToBytes(String hex) {
        // Each byte uses two hex characters, and a trailing odd character is ignored. For example,
        // "FF10" gives the bytes -1 and 16, and "ABC" gives one byte, 0xAB. A non-hex pair throws
        // NumberFormatException, and a null string throws NullPointerException.
        byte[] bytes = new byte[hex.length() / 2];
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
        }
        return bytes;
    }
}
