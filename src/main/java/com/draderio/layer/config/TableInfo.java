/*
 * Keeps a table's field definitions both in insertion order and by name, stamping each added field
 * with the table name. On JSON load it first reads two field-clearing settings, with "" when
 * absent, and then hands the object to the base LayerConfig loading. Name lookup tries exact,
 * lower-case and upper-case spellings in turn.
 */
package com.draderio.layer.config;

import android.text.TextUtils;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class TableInfo extends LayerConfig {

    private ArrayList<FieldDefinition> fieldList;
    private Map<String, FieldDefinition> fieldsByName;
    // JSON数组：分割后新要素要清空的字段；修边新增要素要清空的字段
    private String splitClearFields = "";
    private String clearFieldsJson = "";

    public TableInfo(String tableName) {
        fieldsByName = new HashMap<String, FieldDefinition>();
        fieldList = new ArrayList<>();
        this.tableName = tableName;
    }

    /**
     * Returns the internal list itself, so callers see later additions.
     */
    public ArrayList<FieldDefinition> buildAutoFillArray() {
        return fieldList;
    }

    /**
     * A duplicate name replaces the map entry, while the list keeps both definitions.
     */
    public void addField(FieldDefinition def) {
        fieldsByName.put(def.fieldName, def);
        def.tableName = tableName;
        fieldList.add(def);
    }

    /**
     * Lookup tries the exact name, then the lower-case name and then the upper-case name.
     */
    public FieldDefinition applyMultiSelect(String fieldName) {
        FieldDefinition def = fieldsByName.get(fieldName);
        if (def == null) {
            def = fieldsByName.get(fieldName.toLowerCase());
        }
        if (def == null) {
            def = fieldsByName.get(fieldName.toUpperCase());
        }
        return def;
    }

    @Override
    public boolean loadFromJson(JSONObject tableObj) {
        // Missing keys leave empty strings, which the enabled checks read as off.
        this.splitClearFields = tableObj.optString("分割清空字段", "");
        this.clearFieldsJson = tableObj.optString("修边清空字段", "");
        return super.loadFromJson(tableObj);
    }

    /**
     * Any non-empty text enables it; the content is not parsed here.
     */
    public boolean isSplitClearEnabled() {
        return !TextUtils.isEmpty(splitClearFields);
    }

    public String getSplitClearFields() {
        return splitClearFields;
    }

    public boolean isClearOnModify() {
        return !TextUtils.isEmpty(clearFieldsJson);
    }

    public String getClearFieldsJson() {
        return clearFieldsJson;
    }
}
