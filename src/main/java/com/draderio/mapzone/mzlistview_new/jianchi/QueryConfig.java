/*
 * Serializable description of one tally query. The table and the key, value and order columns are
 * fixed at construction, while two equality filters and a sort can be set afterwards.
 * buildWhereClause and buildSelectColumns turn the configuration into SQL fragments, and clone
 * gives each page its own copy to change.
 */
package com.draderio.mapzone.mzlistview_new.jianchi;

import android.text.TextUtils;

import com.draderio.layer.config.DataManager;
import com.draderio.layer.config.TableDefinition;

import java.io.Serializable;

/**
 * 检尺配置项
 */
public class QueryConfig implements Serializable {
    /**
     * 表名
     */
    private String table;

    private String keyColumn;
    private String filterColumn;
    private String filterValue;
    /**
     * Optional second filter. When its column is empty, it is left out of the WHERE clause.
     */
    private String filter2Column;
    private String filter2Value;

    private String valueColumn;
    private String orderColumn;
    private String sortColumn;
    private String sortOrder;

    public QueryConfig(String table, String keyColumn, String valueColumn, String orderColumn) {
        this.table = table;
        this.keyColumn = keyColumn;
        this.valueColumn = valueColumn;
        this.orderColumn = orderColumn;
    }

    public String getTable() {
        return table;
    }

    public String getValueColumn() {
        return valueColumn;
    }

    public String getOrderColumn() {
        return orderColumn;
    }

    public String getKeyColumn() {
        return keyColumn;
    }

    public String getFilterColumn() {
        return filterColumn;
    }

    public void setFilterValue(String filterValue) {
        this.filterValue = filterValue;
    }

    public String getFilterValue() {
        return filterValue;
    }

    public String getFilter2Column() {
        return filter2Column;
    }

    public String getFilter2Value() {
        return filter2Value;
    }

    public void setFilter2Column(String filter2Column) {
        this.filter2Column = filter2Column;
    }

    public void setFilter2Value(String filter2Value) {
        this.filter2Value = filter2Value;
    }

    public String getSortColumn() {
        return sortColumn;
    }

    public String getSortOrder() {
        return sortOrder;
    }

    public void setFilterColumn(String filterColumn) {
        this.filterColumn = filterColumn;
    }

    public void setSortColumn(String sortColumn) {
        this.sortColumn = sortColumn;
    }

    public void setSortOrder(String sortOrder) {
        this.sortOrder = sortOrder;
    }

    @Override
    public QueryConfig clone() {
        // Builds a new object from all nine fields, so changing a filter on the copy leaves the
        // original unchanged.
        QueryConfig ret = new QueryConfig(table, keyColumn, valueColumn, orderColumn);
        ret.setFilter(filterColumn, filterValue);
        ret.setFilter2(filter2Column, filter2Value);
        ret.setSort(sortColumn, sortOrder);
        return ret;
    }

    public String buildWhereClause() {
        // The first filter is always included. Example: filter TYPE = A with second filter KIND =
        // x gives TYPE='A' AND KIND='x'. A null value becomes 'null'.
        String ret = filterColumn + "=" + quote(filterValue);
        if (!TextUtils.isEmpty(filter2Column)) {
            ret += " AND " + filter2Column + "=" + quote(filter2Value);
        }

        return ret;
    }

    private static String quote(String value) {
        // Doubles any single quote inside the value so that it stays one SQL literal.
        return "'" + String.valueOf(value).replace("'", "''") + "'";
    }

    public String buildSelectColumns() {
        DataManager dm = DataManager.getInstance();
        // Falls back to PK_UID when the table is not a known layer. Example: key K, value V and
        // order O on an unknown table give PK_UID,K,V,O.
        String uidCol = "PK_UID";
        TableDefinition layer = dm.getLayerByName(table);
        if (layer != null) {
            uidCol = layer.getUidField();
        }

        return String.format("%s,%s,%s,%s", uidCol, keyColumn, valueColumn, orderColumn);
    }

    public void setFilter(String key, String value) {
        setFilterColumn(key);
        setFilterValue(value);
    }

    public void setFilter2(String filter2Column, String filter2Value) {
        setFilter2Column(filter2Column);
        setFilter2Value(filter2Value);
    }

    public void setSort(String column, String order) {
        setSortColumn(column);
        setSortOrder(order);
    }
}
