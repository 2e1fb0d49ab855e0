/*
 * Value source naming a table, a field and a rule number, serialised to JSON under three fixed
 * keys. getTypeName picks its label from the rule.
 */
package com.draderio.rules.model;

import android.text.TextUtils;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

public class SpatialIntersectSource implements ValueSource, Serializable {

    private int rule = 1;
    private String tableName;
    private String fieldName;

    /**
     * Sets rule to 0, overriding the field initialiser of 1, so a default instance gets the second
     * label from getTypeName.
     */
    public SpatialIntersectSource(){
        this(0,"","");
    }

    public void setRule(int rule) {
        this.rule = rule;
    }

    public void setTableName(String tableName) {
        this.tableName = tableName;
    }

    public String getFieldName() {
        return fieldName;
    }

    public int getRule() {
        return rule;
    }

    public String getTableName() {
        return tableName;
    }

    @Override
    public String getTypeName() {
        // Only rule 1 selects the first label; 0, 2 or any other value selects the second.
        return rule == 1 ? "空间相交取大值":"仅包含（包括内相切）";
    }

    @Override
    public boolean isEmpty() {
        // Empty when either name is null or empty, unlike GeoLocationSource, which needs both
        // parts unset.
        return TextUtils.isEmpty(tableName) || TextUtils.isEmpty(fieldName);
    }

    public SpatialIntersectSource(int rule, String tableName, String fieldName) {
        this.rule = rule;
        this.tableName = tableName;
        this.fieldName = fieldName;
    }

    public void setFieldName(String fieldName) {
        this.fieldName = fieldName;
    }

    @Override
    public JSONObject toJson() throws JSONException {
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("属性获取规则",rule);
        jsonObject.put("属性获取表名",tableName);
        jsonObject.put("属性获取字段名",fieldName);
        return jsonObject;
    }
}
