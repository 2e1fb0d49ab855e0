/*
 * Holds one date/time formatting setting as three strings fixed in the constructor; nothing here
 * checks that the type or pattern is valid.
 */
package com.draderio.rules.model;

/**
 * 时间格式化字段配置："字段"、"字段类型"(date/time)、"格式化规则"(SimpleDateFormat 模式)
 */
public class DateFormatField {
    private String fieldName;
    private String fieldType;
    private String formatRule;

    /**
     * Arguments are stored as given, including null.
     */
    public DateFormatField(String fieldName, String fieldType, String formatRule) {
        this.fieldName = fieldName;
        this.fieldType = fieldType;
        this.formatRule = formatRule;
    }

    public String getFieldName() {
        return fieldName;
    }

    public String getFieldType() {
        return fieldType;
    }

    public String getFormatRule() {
        return formatRule;
    }
}
