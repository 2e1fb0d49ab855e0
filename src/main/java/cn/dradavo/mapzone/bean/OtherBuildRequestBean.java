/*
 * Keeps a table name and a where-condition string exactly as passed in; neither is checked,
 * escaped or combined here, and either may be null.
 */
package cn.dradavo.mapzone.bean;

/**
 * 扩展字段下拉显示地物时的请求参数
 */
public class OtherBuildRequestBean {

    private String tableName;
    //查询条件
    private String whereString;

    public OtherBuildRequestBean(String tableName, String whereString) {
        this.tableName = tableName;
        this.whereString = whereString;
    }

    public String getTableName() {
        return tableName;
    }

    public String getWhereString() {
        return whereString;
    }

    public void setTableName(String tableName) {
        this.tableName = tableName;
    }

    public void setWhereString(String whereString) {
        this.whereString = whereString;
    }
}
