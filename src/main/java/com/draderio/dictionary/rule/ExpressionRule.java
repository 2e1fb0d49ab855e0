/*
 * Checks a field value against an expression. Every occurrence of the text value in the expression
 * is replaced by the field value. The bound text then goes to the metadata database's tableExists
 * check, and that boolean becomes the validation result.
 */
package com.draderio.dictionary.rule;

import com.draderio.layer.config.DataManager;
import com.draderio.layer.config.DataRow;

import java.util.regex.Pattern;

/**
 * 规则表达式校验
 */

public class ExpressionRule extends Rule {

    private static final String PLACEHOLDER = "value";
    /**
     * Matches plain decimal or exponent numbers such as "12", "-3.5", ".5" or "1e3". Only values
     * like these are substituted without quotes.
     */
    private static final Pattern NUMBER = Pattern.compile("[-+]?(\\d+(\\.\\d*)?|\\.\\d+)([eE][-+]?\\d+)?");

    public ExpressionRule(String dictionaryName, String key, String expression, String message, int level) {
        super(dictionaryName, key, expression, message, level);
    }

    @Override
    protected String buildMessage() {
        return "输入的值不满足条件：" + expression;
    }

    @Override
    protected String getTypeName() {
        return "表达式";
    }

    @Override
    public ValidationResult validate(DataRow row, String value) {

        String expression = bindValue(this.expression, value);

        boolean result = DataManager.getInstance().getMetaDb().tableExists(expression);

        return new ValidationResult(this, result);
    }

    // 将表达式中的value替换为字段值：引号内按字符串转义，数字直接代入，其余作为字符串常量
    private static String bindValue(String expression, String value) {
        boolean numeric = NUMBER.matcher(value).matches();
        StringBuilder sb = new StringBuilder();
        int from = 0;
        int idx;
        while ((idx = expression.indexOf(PLACEHOLDER, from)) >= 0) {
            sb.append(expression, from, idx);
            char prev = idx > 0 ? expression.charAt(idx - 1) : 0;
            if (prev == '\'' || prev == '"') {
                // Inside quotes, only that quote character is doubled. For example, expression
                // 'value' with the value it's becomes 'it''s'.
                sb.append(value.replace(String.valueOf(prev), "" + prev + prev));
            } else if (numeric) {
                sb.append(value);
            } else {
                // A non-numeric value outside quotes is wrapped in single quotes. For example,
                // value > 10 with "abc" becomes 'abc' > 10, while "5" gives 5 > 10.
                sb.append('\'').append(value.replace("'", "''")).append('\'');
            }
            from = idx + PLACEHOLDER.length();
        }
        sb.append(expression.substring(from));
        return sb.toString();
    }

}
