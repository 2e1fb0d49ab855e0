/*
 * Static list helpers: a null-safe emptiness test, splitting a string into trimmed pieces, and
 * joining strings with a separator. Split and join return an empty list or string, never null, for
 * null or empty input.
 */
package com.calvira.dradavo.util;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * List集合工具类。
 */
public class ListUtils {

    public static boolean isEmpty(List<?> list) {
        return list == null || list.isEmpty();
    }

    /**
     * 将字符串以指定模式的分隔符 分割
     *
     * @param s
     * @param pattern
     * @return
     */
    public static List<String> split(String s, String pattern) {
        List<String> strings = new ArrayList<>();
        if (!TextUtils.isEmpty(s)) {
            // The pattern is a regular expression, and the -1 limit keeps trailing empty pieces,
            // so "a,,b," split on "," gives four items: a, empty, b, empty.
            String[] strs = s.split(pattern, -1);
            for (String str : strs) {
                strings.add(str.trim());
            }
        }
        return strings;
    }

    public static String join(List<String> strings, String join) {
        StringBuilder str = new StringBuilder();
        if (!isEmpty(strings)) {
            for (int i = 0; i < strings.size(); i++) {
                String string = strings.get(i);
                if (0 != i) {
                    str.append(join);
                }
                str.append(string);
            }
        }
        return str.toString();
    }
}
