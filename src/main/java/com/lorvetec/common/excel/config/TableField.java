/*
 * Describes one table column: the record key that supplies its value, its header text, an optional
 * dictionary name, whether it holds a double, how many decimals to show, and an input mode code.
 * Instances come either from the constructor or from parse, which reads a JSON object and fills
 * any missing key with a default.
 */
package com.lorvetec.common.excel.config;

import android.text.TextUtils;

import com.lorvetec.common.form2.CaseInsensitiveJson;

import org.json.JSONObject;

/**
 * 表格中的一个字段：数据字段名、标题、字典、小数位与输入方式
 */
public class TableField {

    private String fieldName;
    private String title;
    private String dictName;
    private String dataType;
    private int decimalDigits;
    private int inputType;

    public TableField(String fieldName, String title, String dictName, String dataType, int decimalDigits, int inputType) {
        this.fieldName = fieldName;
        this.title = title;
        this.dictName = dictName;
        this.dataType = dataType;
        this.decimalDigits = decimalDigits;
        this.inputType = inputType;
    }

    /**
     * {"field":"XJ","title":"胸径","dict":"","type":"double","decimal":1,"input":2}
     */
    public static TableField parse(JSONObject json) {
        if (json == null) {
            return null;
        }
        CaseInsensitiveJson j = new CaseInsensitiveJson(json);
        // Absent keys fall back to empty strings, type "string", and zero for decimals and input
        // mode, so a field with no "type" is never treated as a double.
        return new TableField(j.optString("field", ""), j.optString("title", ""), j.optString("dict", ""),
                j.optString("type", "string"), j.optIntOrDefault("decimal", 0), j.optIntOrDefault("input", 0));
    }

    public String getFieldName() {
        return fieldName;
    }

    /**
     * 记录中的取值键（记录键名为小写）
     */
    public String getDataKey() {
        // Lower-cases the field name so it matches record keys, e.g. "XJ" yields "xj"; a null name
        // gives an empty key instead of throwing.
        return fieldName == null ? "" : fieldName.toLowerCase();
    }

    public String getTitle() {
        return title;
    }

    public String getDictName() {
        return dictName;
    }

    public boolean isDictField() {
        // Null and empty dictionary names both count as no dictionary.
        return !TextUtils.isEmpty(dictName);
    }

    public boolean isDouble() {
        return "double".equalsIgnoreCase(dataType);
    }

    public int getDecimalDigits() {
        return decimalDigits;
    }

    /**
     * 2 为整数输入，其它为小数输入
     */
    public int getInputType() {
        return inputType;
    }
}
