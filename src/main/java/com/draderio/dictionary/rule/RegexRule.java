/*
 * Passes a value only when the whole value matches the regular expression given as the rule's
 * expression.
 */
package com.draderio.dictionary.rule;

import com.draderio.layer.config.DataRow;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 判断字段值是否符合正则表达式
 */

public class RegexRule extends Rule {

    private Pattern pattern;

    public RegexRule(String dictionaryName, String key, String expression, String message, int level) {
        super(dictionaryName, key, expression, message, level);

        // Compiled once from the trimmed expression. An invalid pattern throws here, at
        // construction.
        pattern = Pattern.compile(expression.trim());
    }

    @Override
    public ValidationResult validate(DataRow row, String value) {

        Matcher m = pattern.matcher(value);

        // matches() needs the entire value to match, so the pattern \d+ rejects "12a".
        boolean result = m.matches();

        return new ValidationResult(this, result);
    }

    @Override
    protected String buildMessage() {
        return "输入的值不符合规则：" + this.expression;
    }

    @Override
    protected String getTypeName() {
        return "正则";
    }
}
