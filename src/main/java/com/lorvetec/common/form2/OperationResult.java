/*
 * Compares character by character and case-sensitively whether text starts with the prefix. Null
 * text, or text shorter than the prefix, never matches, and an empty prefix matches any non-null
 * text.
 */
package com.lorvetec.common.form2;

/**
 * 过滤匹配：文本以输入的前缀开头
 */
public class OperationResult {

    public static boolean matches(char[] prefix, String text) {
        if (text == null || text.length() < prefix.length) {
            return false;
        }
        for (int i = 0; i < prefix.length; i++) {
            if (text.charAt(i) != prefix[i]) {
                return false;
            }
        }
        return true;
    }
}
