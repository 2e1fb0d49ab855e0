/*
 * Reads a comma-separated list of cell patterns and keeps an expression string alongside it.
 * evaluate reads each pattern's cell text from a CellTable and substitutes those texts into the
 * expression, longest pattern first. It then passes the substituted string to table.isKnownName,
 * and that call's answer decides the result. matchesPattern lets callers test whether a
 * "#row-suffix-index" key is one of the patterns.
 */
package com.draderio.relation;

import android.text.TextUtils;

import com.draderio.grid.cell.CellTable;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * 表达式一致性规则设置类。<br/>
 * 规则中元素以 "," 分隔，元素内部以 "-" 分隔，元素序号可省略（默认为0）。
 */
public class ExpressionRule {
    /**
     * Holds the trimmed pattern entries in their configured order; evaluate relies on this order
     * to pair each pattern with its cell text.
     */
    private List<String> patterns = new ArrayList<>();
    private String expression;

    public ExpressionRule(String rule, String pattern) {
        String[] sets;
        if (pattern != null) {
            pattern = pattern.trim();
        }
        sets = pattern.split(",");
        trimAll(sets);
        patterns = Arrays.asList(sets);
        expression = rule;
    }

    private void trimAll(String[] sets) {
        if (sets != null && sets.length > 0) {
            for (int i = 0; i < sets.length; i++) {
                sets[i] = sets[i].trim();
            }
        }
    }

    /**
     * A pattern with fewer than three dash parts is padded with index 0 before comparing, so
     * "#A-v" matches a raw key "#a-v-0" (case is ignored). A three-part entry such as "#A-v-2" is
     * compared as is.
     */
    public boolean matchesPattern(String raw) {
        for (int i = 0; i < patterns.size(); i++) {
            String item = patterns.get(i);
            if (item.split("-").length < 3) {
                item = item + "-0";
            }
            if (item.equalsIgnoreCase(raw)) {
                return true;
            }
        }
        return false;
    }

    /**
     * 将各cell的值代入表达式，检查是否符合一致性规则。
     *
     * @return true表示合理
     */
    public boolean evaluate(CellTable table) {
        List<String> stringList = new ArrayList<>();
        for (int i = 0; i < patterns.size(); i++) {
            String pattern = patterns.get(i);
            String[] section = pattern.split("-");
            trimAll(section);
            // The first two dash parts form the cell key; a third part that is all digits gives
            // the index, otherwise index 0. For example, "#A-v-2" reads key "#A-v" at index 2.
            String text = table.getCellText(section[0] + "-" + section[1],
                    section.length > 2 && TextUtils.isDigitsOnly(section[2]) ? Integer.parseInt(section[2]) : 0);
            stringList.add(text);
        }

        List<Integer> order = new ArrayList<>();
        for (int i = 0; i < patterns.size(); i++) {
            order.add(i);
        }
        Collections.sort(order, new Comparator<Integer>() {
            @Override
            public int compare(Integer a, Integer b) {
                return patterns.get(b).length() - patterns.get(a).length();
            }
        });

        // The expression is copied on the first pass, so the stored expression itself is never
        // changed.
        String expr = "";
        for (int i = 0; i < patterns.size(); i++) {
            if (expr.equals("")) {
                expr = expression;
            }
            // Plain text substitution, longest pattern first, so a pattern that is a prefix of
            // another one, such as #A-v-1 and #A-v-10, does not replace part of the longer one.
            int k = order.get(i);
            expr = expr.replace(patterns.get(k), stringList.get(k));
        }

        // The table decides the outcome by looking up the fully substituted string.
        return table.isKnownName(expr);
    }

}
