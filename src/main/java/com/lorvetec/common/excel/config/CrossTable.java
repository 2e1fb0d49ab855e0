/*
 * Reads the header, value and cell field definitions from the nested JSON objects with those
 * names. The constructor is package-private, so instances come from ExcelConfig.parse for type 1.
 */
package com.lorvetec.common.excel.config;

import com.lorvetec.common.form2.CaseInsensitiveJson;

/**
 * 交叉表（如检尺表）：表头字段的取值为列，值字段（如径阶）为行，单元格为计数字段
 */
public class CrossTable extends ExcelConfig {

    private TableField headerField;
    private TableField valueField;
    private TableField columnField;

    CrossTable(CaseInsensitiveJson json) {
        super(json);
        headerField = TableField.parse(json.optJSONObject("header"));
        valueField = TableField.parse(json.optJSONObject("value"));
        // The "cell" object is stored as columnField.
        columnField = TableField.parse(json.optJSONObject("cell"));
    }

    /** 列（表头）字段，如树种 */
    public TableField getHeaderField() {
        return headerField;
    }

    /** 行字段，如径阶 */
    public TableField getValueField() {
        return valueField;
    }

    /** 单元格字段，如株数 */
    public TableField getColumnField() {
        return columnField;
    }
}
