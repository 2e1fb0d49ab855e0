/*
 * Holds the settings shared by every table type and picks the concrete subclass from the type
 * value in a JSON object.
 */
package com.lorvetec.common.excel.config;

import com.lorvetec.common.form2.CaseInsensitiveJson;

import org.json.JSONObject;

/**
 * 表格配置：标识、标题、类型（1 交叉表，2/3 分组表）和数据表名
 */
public class ExcelConfig {

    private String id;
    private String title;
    private int type;
    private String tableName;

    protected ExcelConfig(CaseInsensitiveJson json) {
        this.id = json.optString("id", "");
        this.title = json.optString("title", "");
        // Absent keys give empty strings and type 0.
        this.type = json.optIntOrDefault("type", 0);
        this.tableName = json.optString("table", "");
    }

    /**
     * 按 type 创建对应的表格配置；未知类型返回 null
     */
    public static ExcelConfig parse(JSONObject jsonObject) {
        CaseInsensitiveJson json = new CaseInsensitiveJson(jsonObject);
        // The type is read here to choose the subclass and again by the constructor to store it.
        // So type 2 and type 3 both build a GroupTable, and each still reports its own value
        // through getType.
        switch (json.optIntOrDefault("type", 0)) {
            case 1:
                return new CrossTable(json);
            case 2:
            case 3:
                return new GroupTable(json);
            default:
                return null;
        }
    }

    public String getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    public int getType() {
        return type;
    }

    public String getTableName() {
        return tableName;
    }
}
