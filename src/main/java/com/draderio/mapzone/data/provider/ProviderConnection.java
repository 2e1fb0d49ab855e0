package com.draderio.mapzone.data.provider;

import com.draderio.layer.config.TableInfo;

import org.json.JSONArray;

/**
 * Connection-level operations; methods mirror several in DataProvider.
 */
public interface ProviderConnection {
    /**
     * 填充行
     */
    public void fillRows(RowCallback callback, String sql);

    /**
     * 读取数据库表中数据，转为JSON格式
     */
    public JSONArray queryJson(String tablename, String fields, String where, String orderBy, String groupBy);

    /**
     * 执行查询，转为JSON格式
     */
    public JSONArray queryJsonRows(String sql, boolean isOriginalColumName);

    /**
     * 输出一个简单值
     */
    public String queryScalar(String sql);

    /**
     * 执行操作
     */
    public boolean execute(String sql, String post_data);

    /**
     * 判断表是否存在
     */
    public boolean tableExists(String tableName);

    /**
     * Returns whether the drop succeeded.
     */
    public boolean dropTable(String tableName);

    /**
     * Whether a table of this name exists; the name is compared without regard to case.
     */
    public boolean hasTable(String tableName);

    /**
     * 获取表信息
     */
    public TableInfo getTable(String tableName);

    /**
     * 关闭连接
     */
    public void close();

}
