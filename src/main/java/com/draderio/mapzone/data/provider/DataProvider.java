/*
 * Contract of a data source: it runs SQL row by row through a RowCallback, reports table metadata
 * and whether tables exist, queries into DataRowSet, saves single rows and closes.
 */
package com.draderio.mapzone.data.provider;

import com.draderio.layer.config.DataRow;
import com.draderio.layer.config.DataRowSet;
import com.draderio.layer.config.TableInfo;

/**
 * 数据提供者
 */
public interface DataProvider {

    /**
     * 填充行
     */
    public void fillRows(RowCallback callback, String sql);

    /**
     * 获取表信息
     */
    public TableInfo getTable(String tableName);

    /**
     * 判断表是否存在
     */
    public boolean tableExists(String tableName);

    public boolean dropTable(String tableName);

    /**
     * Exposes the lower-level connection that runs raw SQL and JSON queries.
     */
    public ProviderConnection getConnection();

    /**
     * 获取指定表的DataRowSet
     */
    public DataRowSet queryTable(String tableName, String fields, String where, String orderBy, String groupBy);

    public DataRowSet queryTableInfo(String tableName);

    public TableInfo getTableInfo(String tableName);

    /**
     * 关闭连接
     */
    public void close();

    public void saveData(String tablename, DataRow currentRow);

    public void saveDataWithKey(String tablename, DataRow currentRow, String key);

    public String getConnectionId();

    public String getSetting(String key);

    /**
     * 获取指定表的DataRowSet
     */
    DataRowSet queryTableRows(String tableName, boolean isIncludeTableInfo);
}
