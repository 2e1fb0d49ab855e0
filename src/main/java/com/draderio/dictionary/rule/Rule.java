/*
 * Base for the field rules. It holds the dictionary name, field key, expression, optional custom
 * message and save level, and leaves validate, buildMessage and getTypeName to subclasses.
 * ValidationResult ties a pass or fail code to the rule that produced it, so a failed result can
 * report that rule's message.
 */
package com.draderio.dictionary.rule;

import android.text.TextUtils;

import com.draderio.layer.config.DataRow;

public abstract class Rule {

    private String dictionaryName;
    private String key;
    /**
     * Read directly by subclasses when they parse the expression and build messages.
     */
    protected String expression;
    private String customMessage;
    private int level;

    public Rule(String dictionaryName, String key, String expression, String customMessage, int level) {
        this.dictionaryName = dictionaryName;
        this.key = key;
        this.expression = expression;
        this.customMessage = customMessage;
        this.level = level;
    }

    public void setDictionaryName(String dictionaryName) {
        this.dictionaryName = dictionaryName;
    }

    public String getMessage() {
        // A null or empty custom message falls back to the subclass-built text.
        if(TextUtils.isEmpty(this.customMessage)) {
            return buildMessage();
        }
        return customMessage;
    }

    protected abstract String buildMessage();
    public abstract ValidationResult validate(DataRow row, String value);

    /**
     * 本规则检验的字段
     */
    public String getKey() {
        return this.key;
    }

    /**
     * 获取规则等级
     */
    public int getLevel() {
        return this.level;
    }

    public String getDictionaryName() {
        return dictionaryName;
    }

    /**
     * 获取规则类型名称
     * @return 返回类型名称
     */
    protected abstract String getTypeName();

    /**
     * 构造描述信息
     * @return 返回表示信息
     */
    @Override
    public String toString() {
        // Joins the parts with #: the optional dictionary prefix with a dash, then key, type name,
        // expression, level label and custom message. A null message appears as the text null.
        StringBuilder sb = new StringBuilder();
        if(!TextUtils.isEmpty(dictionaryName)) {
            sb.append(dictionaryName).append("-");
        }
        sb.append(key);

        sb.append("#").append(getTypeName());
        sb.append("#").append(this.expression);
        sb.append("#").append(levelLabel(this.level));
        sb.append("#").append(this.customMessage);

        return sb.toString();
    }

    private String levelLabel(final int level) {

        // Only levels 0, 1 and 2 have labels. Any other level prints as an empty string.
        switch (level) {
            case 0:
                return "不可保存";
            case 1:
                return "强制保存";
            case 2:
                return "正常保存";
            default:
                return "";
        }
    }

    /**
     * 规则校验结果
     */
    public static class ValidationResult {

        /**
         * Every constructor overwrites both initial values. Code 0 means passed, and anything else
         * means failed.
         */
        private int code = -1;                  //校验返回的错误码
        private Rule rule = null;                   //规则校验器

        public ValidationResult(int code) {
            this(null, code);
        }

        public String getMessage() {

            String msg;
            if (isPassed()) {
                msg = "";
            } else {
                // A failed result built only from a code, with no rule, reports a generic text
                // containing that code instead of a rule message.
                msg = rule != null ? rule.getMessage() : "error : code = " + code + " 没有在规则中配置错误提示";
            }
            return msg;
        }

        public Rule getRule() {
            return this.rule;
        }

        public boolean isFailed() {
            return !isPassed();
        }

        public boolean isPassed() {
            return code == 0;
        }

        public ValidationResult(Rule rule, boolean valid) {
            // true maps to code 0 and false to -1.
            this.code = valid ? 0 : -1;
            this.rule = rule;
        }

        public ValidationResult(Rule validator, int code) {
            this.code = code;
            this.rule = validator;
        }
    }
}
