/*
 * Contract for formatting a rule message for a row field, checking a row against a rule, and
 * applying the rule.
 */
package cn.dradavo.mapzone.callback;

import com.draderio.layer.config.DataRow;

public interface RuleChecker {
    String formatRuleMessage(DataRow row, String fieldName, String value);

    boolean checkRule(DataRow row);

    void applyRule(DataRow row);
}
