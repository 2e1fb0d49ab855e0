/*
 * Filters dictionary nodes by typed text and picks the match rule from the query's characters. All
 * digits test the code prefix, all ASCII letters test pinyin initials or full pinyin, and anything
 * else tests whether the name contains the text. filter and filterByLetters share matchesLetters.
 */
package com.draderio.strings;

import android.text.TextUtils;

import com.draderio.dictcache.DictNode;
import com.lorvetec.common.form2.PinyinHelper;

import java.util.ArrayList;
import java.util.List;

/**
 * 字典项的键盘过滤：数字按编码前缀，字母按名称拼音首字母(或全拼)前缀，其余按名称包含
 */
public class StringTables {

    public static List<DictNode> filter(List<DictNode> items, String text) {
        if (items == null || TextUtils.isEmpty(text)) {
            // Null or empty text returns the same list object rather than a copy, whereas
            // filterByLetters returns a new empty list in that case.
            return items;
        }
        String query = text.toLowerCase();
        List<DictNode> matched = new ArrayList<>();
        boolean digits = TextUtils.isDigitsOnly(query);
        // Checked after lowercasing, so "ZG" counts as letters; mixed input such as "zg1" falls
        // through to the contains test.
        boolean letters = query.matches("[a-z]+");
        for (DictNode node : items) {
            if (digits) {
                if (node.code != null && node.code.startsWith(query)) matched.add(node);
            } else if (letters) {
                if (matchesLetters(node, query)) matched.add(node);
            } else if (node.name != null && node.name.contains(text)) {
                matched.add(node);
            }
        }
        return matched;
    }

    /**
     * 按拼音首字母或全拼前缀匹配名称
     */
    public static ArrayList<DictNode> filterByLetters(ArrayList<DictNode> items, String letters) {
        ArrayList<DictNode> matched = new ArrayList<>();
        if (items == null || TextUtils.isEmpty(letters)) {
            return matched;
        }
        String query = letters.toLowerCase();
        for (DictNode node : items) {
            if (matchesLetters(node, query)) matched.add(node);
        }
        return matched;
    }

    private static boolean matchesLetters(DictNode node, String query) {
        if (node.name == null) {
            return false;
        }
        StringBuilder initials = new StringBuilder();
        for (int i = 0; i < node.name.length(); i++) {
            // Each character is converted on its own, and one that yields empty pinyin adds
            // nothing, so the initials can be shorter than the name.
            String py = PinyinHelper.toPinyin(node.name.substring(i, i + 1));
            if (!py.isEmpty()) initials.append(Character.toLowerCase(py.charAt(0)));
        }
        // Either test is a prefix match: initials "zg" match the queries "z" and "zg", and the
        // full-pinyin test lets a longer spelled-out prefix match too.
        return initials.toString().startsWith(query)
                || PinyinHelper.toPinyin(node.name).toLowerCase().startsWith(query);
    }
}
