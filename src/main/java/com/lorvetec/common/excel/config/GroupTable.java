/*
 * Parses a grouped-table setting into the row key field name and an ordered list of column fields.
 */
package com.lorvetec.common.excel.config;

import com.lorvetec.common.form2.CaseInsensitiveJson;

import org.json.JSONArray;

import java.util.ArrayList;
import java.util.List;

/**
 * 分组表：每条记录一行，按配置的字段依次成列；keyField 为行标识
 */
public class GroupTable extends ExcelConfig {

    private String keyField;
    private List<TableField> fields = new ArrayList<>();

    GroupTable(CaseInsensitiveJson json) {
        super(json);
        keyField = json.optString("key", "");
        JSONArray array = json.optJSONArray("fields");
        // A missing fields array leaves an empty list. Entries that TableField.parse returns as
        // null are skipped, so a field's list position can be lower than its array position.
        if (array != null) {
            for (int i = 0; i < array.length(); i++) {
                TableField field = TableField.parse(array.optJSONObject(i));
                if (field != null) {
                    fields.add(field);
                }
            }
        }
    }

    public String getKeyField() {
        return keyField;
    }

    public List<TableField> getFields() {
        return fields;
    }
}
