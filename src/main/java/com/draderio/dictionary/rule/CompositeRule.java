/*
 * Runs several rules registered for one field as a single rule: RuleRegistry builds one when a
 * field gets a second rule, and children are checked in the order they were added.
 */
package com.draderio.dictionary.rule;

import com.draderio.layer.config.DataRow;

import java.util.ArrayList;

/**
 * 规则合集，将同一个字段的规则集合到一起进行校验
 */

public class CompositeRule extends Rule {

    private ArrayList<Rule> rules;

    public CompositeRule(String dictionaryName, String key) {
        super(dictionaryName, key, "", "", 0);
        this.rules = new ArrayList<Rule>();
    }

    /**
     * 校验规则，只要有一个规则校验不通过，就立刻返回校验结果，终止后面的校验
     */
    @Override
    public ValidationResult validate(DataRow row, String value) {

        // Returned unchanged when there are no children, which gives a pass with no rule attached.
        ValidationResult result = new ValidationResult(0);

        for(Rule rule : this.rules) {

            // Otherwise the result is the first failing child's result, which carries that child's
            // message, or else the last child's pass.
            result = rule.validate(row, value);
            if(result.isFailed()) {
                break;
            }
        }

        return result;
    }

    public void addRule(Rule newRule) {
        this.rules.add(newRule);
    }

    @Override
    protected String buildMessage() {
        return "";
    }

    @Override
    protected String getTypeName() {
        return "";
    }
}
