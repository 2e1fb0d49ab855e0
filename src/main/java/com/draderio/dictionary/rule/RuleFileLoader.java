/*
 * Turns a text file of rule lines into Rule objects and registers them in the shared RuleRegistry.
 * loadRules reads the non-comment lines and parseRule splits each one on '#' into code, type,
 * value, save mode and alert message. Lines it cannot parse are dropped. The JSON helpers store
 * rules as an array of strings and rebuild them through the same parseRule, tagging each with a
 * dictionary code.
 */
package com.draderio.dictionary.rule;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

public class RuleFileLoader {
    // 1: 强制保存, 2: 正常保存, 其余取值为 0 (不可保存)
    private static int parseSaveMode(String text) {
        int saveMode = 0;
        // Matching is exact and case-sensitive, so 'ms' gives 0; parseRule always passes trimmed
        // text.
        switch (text) {
            case "是":
            case "MS":
            case "强制保存":
                saveMode = 1;
                break;
            case "DNS":
            case "不可保存":
            case "否":
                saveMode = 0;
                break;
            case "正常保存":
            case "OS":
                saveMode = 2;
                break;
        }
        return saveMode;
    }

    //读取文件中的所有非注释行
    public static ArrayList<String> readNonCommentLines(String filePath) {
        ArrayList<String> rules = new ArrayList<String>();
        InputStreamReader isr = null;
        try {
            // Lines are decoded as UTF-8. A missing file or a read error is printed, and the lines
            // read so far are returned, possibly none; closing the reader also closes the file
            // stream.
            isr = new InputStreamReader(new FileInputStream(filePath), "UTF-8");
            BufferedReader br = new BufferedReader(isr);
            String mimeTypeLine = null;
            while ((mimeTypeLine = br.readLine()) != null) {
                mimeTypeLine = mimeTypeLine.trim();
                if (mimeTypeLine.isEmpty()) {
                    continue;
                }
                if (mimeTypeLine.startsWith("/") || mimeTypeLine.startsWith("*")) {
                    continue;
                }
                rules.add(mimeTypeLine);
            }
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (isr != null) {
                try {
                    isr.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        return rules;
    }

    public static void loadRules(String filePath) {
        RuleRegistry registry = RuleRegistry.getInstance();
        ArrayList<String> ruleLines = readNonCommentLines(filePath);
        // Lines that parseRule rejects are skipped quietly, so one malformed line never stops the
        // rest from loading.
        for (String ruleLine : ruleLines) {
            Rule rule = parseRule(ruleLine);
            if (rule != null) {
                registry.register(rule);
            }
        }
    }

    public static Rule parseRule(String ruleLine) {
        // A '#' inside any field shifts every field after it, so values cannot contain '#'.
        // String.split drops trailing empty parts, so 'A#EX#' gives two items and returns null.
        String[] items = ruleLine.split("#");
        if (items.length < 3) {
            return null;
        }
        Rule rule = null;
        String code = items[0].trim();
        String dictCode = "";
        // 'D1-F2' gives dictCode 'D1' and code 'F2', and parts after a second '-' are dropped.
        // 'F-' splits to one part, so it keeps code 'F-' and an empty dictCode.
        if (code.contains("-")) {
            String[] tmp = code.split("-");
            if (tmp.length > 1) {
                dictCode = tmp[0];
                code = tmp[1];
            }
        }

        // Upper-casing lets 'ex' match 'EX'; a type not listed in the switch leaves rule null.
        String ruleType = items[1].trim().toUpperCase();
        String value = items[2].trim();
        // With no fourth field the save mode defaults to 1, but a fourth field with unknown text
        // maps to 0.
        int saveMode = 1;
        if (items.length > 3) {
            saveMode = parseSaveMode(items[3].trim());
        }
        String alertMessage = "";
        if (items.length > 4) {
            alertMessage = items[4].trim();
        }

        switch (ruleType) {
            case "表达式":
            case "EX":
                rule = new ExpressionRule(dictCode, code, value, alertMessage, saveMode);
                break;
            case "枚举":
            case "EN":
                rule = new EnumRule(dictCode, code, value, alertMessage, saveMode);
                break;
            case "值域":
            case "MM":
                rule = new RangeRule(dictCode, code, value, alertMessage, saveMode);
                break;
            case "唯一":
            case "UV":
                rule = new UniqueRule(dictCode, code, value, alertMessage, saveMode);
                break;
            case "正则":
            case "RE":
                rule = new RegexRule(dictCode, code, value, alertMessage, saveMode);
                break;
        }
        return rule;
    }

    public static JSONArray toJsonArray(List<Rule> ruleSet) {
        // Each rule is stored as its toString text, not as a JSON object.
        JSONArray ruleArray = new JSONArray();
        for (Rule rule : ruleSet) {
            ruleArray.put(rule.toString());
        }
        return ruleArray;
    }

    public static List<Rule> fromJsonArray(JSONArray ruleArray, String dictCode) {
        List<Rule> ruleSet = new ArrayList<>();
        try {
            // A JSONException, such as one from a non-string element, ends the loop, and the rules
            // parsed before it are still returned.
            int len = ruleArray.length();
            for (int i = 0; i < len; i++) {
                String ruleJson = ruleArray.getString(i);
                Rule rule = parseRule(ruleJson);
                // parseRule can return null here, and such entries are skipped, as in
                // loadRules.
                if (rule == null) {
                    continue;
                }
                rule.setDictionaryName(dictCode);
                ruleSet.add(rule);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return ruleSet;
    }
}
