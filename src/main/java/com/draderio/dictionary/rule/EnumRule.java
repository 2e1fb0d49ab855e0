/*
 * Passes a value only when it equals one of the comma-separated items in the rule's expression.
 */
package com.draderio.dictionary.rule;

import com.draderio.layer.config.DataRow;

/**
 * 限定指定字段只能是某几个值
 */

public class EnumRule extends Rule {

    private String allowedValues;

    public EnumRule(String dictionaryName, String key, String expression, String message, int level) {

        super(dictionaryName, key, expression, message, level);
        // Stored as ",a,b," so that a plain substring search for ",value," can only match whole
        // items.
        this.allowedValues = parseValues(expression); // 如"男,女"
    }

    private String parseValues(String allowValues) {
        String[] arr = allowValues.split(",");
        StringBuilder sb = new StringBuilder();
        for(String v : arr) {
            sb.append(",").append(v.trim());
        }
        sb.append(",");

        return sb.toString();
    }

    @Override
    public ValidationResult validate(DataRow row, String value) {

        // Example: expression "a, b" is stored as ",a,b,". Value "b" finds ",b," and passes, while
        // "ab" fails. The value itself is not trimmed.
        boolean result = allowedValues.contains(","+value+",");

        return new ValidationResult(this, result);
    }

    @Override
    protected String buildMessage() {
        return "输入的值只能是：" + this.expression;
    }

    @Override
    protected String getTypeName() {
        return "枚举";
    }
}
