/*
 * Process-wide holder for one optional RuleChecker. A product module registers it with
 * setRuleChecker, and a later call replaces the earlier one. Readers must handle null when nothing
 * has been registered.
 */
package cn.dradavo.mapzone.helper2;

import cn.dradavo.mapzone.callback.RuleChecker;

/**
 * 记录(表单)规则的登记处：产品模块可登记一个规则检查器，没有登记时为 null
 */
public class RecordManager {
    private static RecordManager instance = new RecordManager();
    private RuleChecker ruleChecker;

    private RecordManager() {
    }

    public static RecordManager getInstance() {
        return instance;
    }

    public RuleChecker getRuleChecker() {
        return ruleChecker;
    }

    public void setRuleChecker(RuleChecker ruleChecker) {
        this.ruleChecker = ruleChecker;
    }
}
