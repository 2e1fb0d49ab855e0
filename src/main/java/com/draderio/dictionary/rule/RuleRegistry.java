/*
 * Keeps one process-wide registry of rules, keyed first by dictionary name and then by field name,
 * both lowercased. Registering a second rule for a field replaces the stored rule with a
 * CompositeRule holding both, and later rules are appended to it. findRule therefore returns one
 * Rule object per field, or null.
 */
package com.draderio.dictionary.rule;

import android.text.TextUtils;

import java.util.HashMap;
import java.util.List;

/**
 * 规则注册登记表
 * 同一字段的所有规则会合并到一起，以便进行校验
 */

public class RuleRegistry {

    private static RuleRegistry instance;

    // <字典名，<字段名，规则>>
    private HashMap<String, HashMap<String, Rule>> rulesByDictionary = new HashMap<>();

    public static RuleRegistry getInstance() {
        // Double-checked locking, so only the first caller creates the instance.
        if(instance == null) {
            synchronized (RuleRegistry.class) {
                if(instance == null) {
                    instance = new RuleRegistry();
                }
            }
        }
        return instance;
    }

    /**
     * 登记规则
     * @param rule 规则
     * @return 如果登记成功就返回true，否则返回false
     */
    public boolean register(Rule rule) {
        return registerRule(rule.getDictionaryName(), rule);
    }

    private boolean registerRule(String layerName, Rule rule) {

        // Lowercased before the empty check, so a null dictionary name or key throws rather than
        // returning false.
        layerName = layerName.toLowerCase();
        String fieldName = rule.getKey().toLowerCase();

        if(TextUtils.isEmpty(layerName) || TextUtils.isEmpty(fieldName)) {
            return false;
        }

        HashMap<String, Rule> fieldRules = rulesByDictionary.get(layerName);
        if(null == fieldRules) {
            fieldRules = new HashMap<String, Rule>();
            rulesByDictionary.put(layerName, fieldRules);
        }

        Rule fieldRule = fieldRules.get(fieldName);
        if(null == fieldRule) {
            fieldRules.put(fieldName, rule);
        }else if (fieldRule instanceof CompositeRule) {
            CompositeRule complexRule = (CompositeRule) fieldRule;
            complexRule.addRule(rule);
        }else{
            // The composite takes the first rule's dictionary and key. It therefore lands in the
            // same lowercased slot and replaces the original rule.
            CompositeRule newRule = new CompositeRule(fieldRule.getDictionaryName(), fieldRule.getKey());
            newRule.addRule(fieldRule);
            newRule.addRule(rule);

            fieldRules.put(newRule.getKey().toLowerCase(), newRule);
        }

        return true;
    }

    public Rule findRule(String dicName, String fieldName) {
        // Lookup trims and lowercases both names, while registration only lowercases them.
        dicName = dicName.trim().toLowerCase();
        fieldName = fieldName.trim().toLowerCase();

        Rule rule = null;
        HashMap<String, Rule> map = rulesByDictionary.get(dicName);
        if(null != map) {
            rule = map.get(fieldName);
        }
        return rule;
    }

    /**
     * 注册所有规则
     * @param rules 规则列表
     */
    public void registerAll(List<Rule> rules) {
        for(Rule rule : rules) {
            register(rule);
        }
    }

    public void clearRules() {
        // Empties every dictionary's rules, but the singleton itself stays.
        rulesByDictionary.clear();
    }

}
