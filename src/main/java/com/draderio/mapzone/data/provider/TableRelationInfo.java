package com.draderio.mapzone.data.provider;

import com.draderio.layer.config.DataRow;
import com.draderio.layer.config.DataRowTypes;

/**
 * 表关系信息
 */
public class TableRelationInfo {
    /** 表关系类型 */
    public DataRowTypes.TableType type;
    /** 表名 */
    public String tableName;
    /** 表id */
    public String tableId;
    /** 表别名 */
    public String tableAlias;
    /** 树字段 */
    public String treeField;
    /** 代码字段 */
    public String codeField;
    /** 连接id */
    public String connectionId;
    /** 过滤器 */
    public String filter;

    /**
     * 初始化
     *
     * @param type 关系类型
     * @param groupName  连接组名
     * @param tableName 表名
     * @param tableId 表id
     * @param treeField 树字段
     * @param codeField 代码字段
     * @param connectionId 连接id
     * @param filter 过滤器
     * @param  tableAlias 表别名
     */
    public TableRelationInfo(DataRowTypes.TableType type, String groupName, String tableName, String tableId,
                             String treeField, String codeField, String connectionId, String filter, String tableAlias) {
        this.type = type;

        this.tableName = tableName;
        this.tableId = tableId;
        this.treeField = treeField;
        this.codeField = codeField;
        this.connectionId = connectionId;
        this.filter = filter;

        this.tableAlias = tableAlias;
    }

    /**
     * 基于行数据初始化
     *
     * @param type         关系类型
     * @param table        表行数据
     * @param dataReg      数据注册行数据
     * @param connectionId 连接id
     * @param filter       过滤器
     */
    public static TableRelationInfo fromRow(DataRowTypes.TableType type, DataRow table, DataRow dataReg,
                                            String connectionId, String filter) {
        return new TableRelationInfo(type, table.getString("i_groupname"),
                table.getString("s_tablename").toString(),
                table.getString("s_tableid").toString(), dataReg.getString("s_treetablefield"),
                dataReg.getString("s_codetablefield"), connectionId, filter,
                table.getString("s_tablealiasname"));
    }

    /**
     * 基于行数据初始化
     *
     * @param type      关系类型
     * @param table     表行数据
     * @param dataReg   数据注册行数据
     * @param filter    过滤器
     */
    public static TableRelationInfo fromRowWithFilter(DataRowTypes.TableType type, DataRow table, DataRow dataReg,
                                                      String filter) {
        return new TableRelationInfo(type, table.getString("i_groupname"),
                table.getString("s_tablename"),
                table.getString("s_tableid"), dataReg.getString("s_treetablefield"),
                dataReg.getString("s_codetablefield"),
                table.getString("s_connectionid"), filter, table.getString("s_tablealiasname"));
    }
}
