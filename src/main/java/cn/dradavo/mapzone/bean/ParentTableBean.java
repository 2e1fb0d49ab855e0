/*
 * Records how a row links to its parent table: the parent's primary key field name, the key value
 * this row points to, the parent table name, and a table type code. Values are stored as passed
 * and can be changed through the setters.
 */
package cn.dradavo.mapzone.bean;

/**
 * 父表信息
 */
public class ParentTableBean {

    //父表的主键名
    private String parentPrimaryKeyFieldName;

    //父表的主键值（本表的父表id）
    private String parentPrimaryKeyValue;

    //父表的表名
    private String parentTableName;

    //父表的类型
    private int tpye;


    public ParentTableBean(String parentPrimaryKeyFieldName, String parentPrimaryKeyValue, String tableName, int tableType) {

        this.parentPrimaryKeyFieldName = parentPrimaryKeyFieldName;
        this.parentPrimaryKeyValue = parentPrimaryKeyValue;
        this.parentTableName = tableName;
        // The table type is kept as a plain int; this class gives its values no meaning and no
        // range check.
        this.tpye = tableType;
    }

    public String getParentPrimaryKeyFieldName() {
        return parentPrimaryKeyFieldName;
    }

    public String getParentPrimaryKeyValue() {
        return parentPrimaryKeyValue;
    }

    public String getParentTableName() {
        return parentTableName;
    }

    public int getTpye() {
        return tpye;
    }

    public void setParentPrimaryKeyFieldName(String parentPrimaryKeyFieldName) {
        this.parentPrimaryKeyFieldName = parentPrimaryKeyFieldName;
    }

    public void setParentPrimaryKeyValue(String parentPrimaryKeyValue) {
        this.parentPrimaryKeyValue = parentPrimaryKeyValue;
    }

    public void setParentTableName(String parentTableName) {
        this.parentTableName = parentTableName;
    }

    public void setTpye(int tpye) {
        this.tpye = tpye;
    }
}
