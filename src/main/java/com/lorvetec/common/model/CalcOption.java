/*
 * Pairs a display label with an integer calculation code and turns option keywords into codes.
 * parseOption upper-cases its input with the root locale, so matching ignores case: "calcArea"
 * yields 1, "AutoRetrieve" yields 2, and null, empty or any other text yields -1.
 */
package com.lorvetec.common.model;

import android.text.TextUtils;

import java.util.Locale;

public class CalcOption {
    private int code;
    private String label;

    public CalcOption(String label, int code) {
        this.label = label;
        this.code = code;
    }

    public static int parseOption(String option) {
        if (TextUtils.isEmpty(option)) {
            return -1;
        }
        String text = option.toUpperCase(Locale.ROOT);
        byte choice = -1;
        // The hash switch only narrows the candidate, and equals confirms the exact keyword before
        // choice is set, so another string with the same hash still ends at -1.
        switch (text.hashCode()) {
            case 602081378:
                if (text.equals("CALCAREA")) {
                    choice = 0;
                }
                break;
            case 1768744683:
                if (text.equals("AUTORETRIEVE")) {
                    choice = 1;
                }
                break;
        }
        switch (choice) {
            case 0:
                return  1;
            case 1:
                return 2;
        }
        return -1;
    }

    public int getCode() {
        return code;
    }

    public String getLabel() {
        return label;
    }

}
