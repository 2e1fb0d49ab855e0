/*
 * Converts Han characters to unaccented Latin letters with the ICU transliterator, one character
 * at a time, and copies every other character through unchanged.
 */
package com.lorvetec.common.form2;

import android.icu.text.Transliterator;
import android.text.TextUtils;

/**
 * 汉字转拼音（不带声调、不分隔），其它字符原样保留，如 "马尾松" → "maweisong"
 */
public class PinyinHelper {

    /**
     * Created lazily on first use and then shared; the method is synchronized, so creating and
     * using it happen on one thread at a time.
     */
    private static Transliterator transliterator;

    public static synchronized String toPinyin(String text) {
        if (TextUtils.isEmpty(text)) {
            return "";
        }
        if (transliterator == null) {
            transliterator = Transliterator.getInstance("Han-Latin; Latin-ASCII");
        }
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            if (Character.UnicodeScript.of(c) == Character.UnicodeScript.HAN) {
                // Each Han character is transliterated on its own and trimmed, so syllables are
                // joined with no separator between them.
                sb.append(transliterator.transliterate(String.valueOf(c)).trim());
            } else {
                sb.append(c);
            }
        }
        return sb.toString();
    }
}
