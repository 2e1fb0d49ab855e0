/*
 * Holds the rows and the column index-to-name map of one table's result and answers grid
 * questions: row access, column names, display names from field aliases and which columns are
 * editable. init must run before any column method, since columnNames starts null and rows is only
 * set there.
 */
package com.draderio.layer.config;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Map;

public class DataRowSet {

    private Map<Integer, String> columnNames;

    private String tableName = "";
    private ArrayList<DataRow> rows;

    public DataRow getRow(int index) {
        // Returns null past the last row or before init.
        if (rows != null && rows.size() - 1 >= index) {
            return rows.get(index);
        }
        return null;
    }

    public int getColumnCount() {
        return columnNames.size();
    }

    public int getRowCount() {
        if (rows == null) return 0;
        return rows.size();
    }

    /**
     * The pk_uid column is never editable; other columns follow the field's visible flag, and
     * unknown fields are not editable.
     */
    public boolean isColumnEditable(int col) {
        String columnName = getColumnName(col);
        if (columnName.equals("pk_uid")) {
            return false;
        }
        TableDefinition layer = DataManager.getInstance().getLayerByName(tableName);
        FieldDefinition field = layer.findField(columnName);
        return field != null ? field.visible : false;
    }

    //获得栏目的显示名
    public String getColumnDisplayName(int col) {
        String columnName = getColumnName(col);
        //获得字段别名
        TableDefinition layer = DataManager.getInstance().getLayerByName(tableName);
        FieldDefinition field = layer.findField(columnName);
        String aliasName = field != null ? field.aliasName : null;
        // Falls back to the raw column name when the field is unknown or has no alias.
        return TextUtils.isEmpty(aliasName) ? columnName : aliasName;
    }

    public void init(String tableName, ArrayList<DataRow> rows, Map<Integer, String> columnNames) {
        this.columnNames = columnNames;
        this.rows = rows;
        this.tableName = tableName;
    }

    /**
     * Scans the map entries for the index and gives "" when none matches.
     */
    public String getColumnName(int columnIndex) {
        for (Map.Entry<Integer, String> item : columnNames.entrySet()) {
            if (item.getKey().intValue() == columnIndex) return item.getValue();
        }
        return "";
    }

    public ArrayList<DataRow> getRows() {
        return rows;
    }

    /**
     * Appends to the list given to init, which must not be null.
     */
    public void addRow(DataRow row) {
        rows.add(row);
    }
}
