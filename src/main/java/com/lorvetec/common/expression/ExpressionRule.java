/*
 * Holds one conditional rule: an SQL condition over # placeholders plus the actions to run when it
 * holds. matches builds the query from the record through ExpressionDatabase, and if the query
 * returns true, it applies each action to the record and form.
 */
package com.lorvetec.common.expression;

import android.text.TextUtils;

import com.lorvetec.common.rule.Rule;
import com.lorvetec.common.model.FormModel;
import com.lorvetec.common.model.RecordModel;

import java.util.List;

public class ExpressionRule {
    private List<String> columns;
    private List<Rule> conditions;
    private String expression;
    private String placeholderPrefix = "#";

    public ExpressionRule(List<String> columns, String expression, List<Rule> rules) {
        this.columns = columns;
        this.expression = normalize(expression);
        this.conditions = rules;
    }

    private String normalize(String sql) {
        if (sql == null) {
            sql = "";
        }
        return sql.trim().replace("）", ")").replace("，", ",").replace("（", "(");
    }

    /**
     * An empty column or a null column list counts as used. Otherwise the name is lowercased,
     * because parsed column names are stored lowercase.
     */
    public boolean usesColumn(String column) {
        return TextUtils.isEmpty(column) || this.columns == null || this.columns.contains(column.toLowerCase());
    }

    public boolean matches(RecordModel record, FormModel form) {
        boolean result = false;
        if (TextUtils.isEmpty(this.expression)) {
            return false;
        }
        if (evaluate(record)) {
            if (this.conditions != null) {
                // Every action runs, even after an earlier one returns true, and the result is
                // true if any of them did.
                for (Rule rule : this.conditions) {
                    if (rule.apply(record, form)) {
                        result = true;
                    }
                }
            }
        }
        return result;
    }

    private boolean evaluate(RecordModel record) {
        return ExpressionDatabase.evaluateCondition(ExpressionDatabase.buildSql(this.expression, this.columns, this.placeholderPrefix, record));
    }
}
