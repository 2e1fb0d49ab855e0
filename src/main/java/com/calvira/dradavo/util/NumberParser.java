/*
 * Converts leniently between numbers and text. Each parser trims its input and returns a default
 * for null, empty or unparsable text, printing the stack trace of a parse failure rather than
 * throwing it.
 */
package com.calvira.dradavo.util;

import android.text.TextUtils;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;

public class NumberParser {

    public static int parseInteger(String value) {
        return parseIntOrZero(value);
    }

    public static String formatDouble(double value, int maxFractionDigits) {
        DecimalFormat df = new DecimalFormat();
        df.setDecimalFormatSymbols(DecimalFormatSymbols.getInstance(Locale.US));
        // A maxFractionDigits of 0 keeps the pattern's own maximum rather than setting one; the US
        // symbols make '.' the decimal point.
        if (maxFractionDigits != 0) {
            df.setMaximumFractionDigits(maxFractionDigits);
        }
        df.setGroupingUsed(false);
        return df.format(value).replaceAll(",", "");
    }

    public static double parseDouble(String value) {
        return parseDoubleOrDefault(value, 0);
    }

    public static String doubleToString(double value) {
        String strNum = "";
        try {
            // Double.toString can switch to exponent form: ten million gives "1.0E7", while one
            // gives "1.0".
            strNum = Double.toString(value);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return strNum;
    }

    public static String intToString(int value) {
        String val = "";
        try {
            val = Integer.toString(value);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return val;
    }

    public static double parseDoubleOrZero(String value) {
        return NumberParser.parseDoubleOrDefault(value, 0);
    }

    public static float parseFloatOrZero(String value) {
        return NumberParser.parseFloatOrDefault(value, 0);
    }

    public static int parseIntOrZero(String value) {
        return parseIntOrDefault(value, 0);
    }

    public static int parseIntOrDefault(String value, int defaultValue) {
        int number = defaultValue;
        // For example " 42 " gives 42, while "4.2" and "" both give defaultValue, because
        // Integer.parseInt rejects decimals.
        if (TextUtils.isEmpty(value) == false) {
            String strValue = value.trim();
            try {
                number = Integer.parseInt(strValue);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return number;
    }

    public static long parseLong(String value) {
        if (TextUtils.isEmpty(value) == false) {
            String strValue = value.trim();
            try {
                // Same trimming as parseIntOrDefault, but the fallback is fixed at 0.
                return Long.parseLong(strValue);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return 0;
    }

    public static double parseDoubleOrDefault(String value, double defaultValue) {
        double number = defaultValue;
        if (TextUtils.isEmpty(value) == false) {
            String strValue = value.trim();
            try {
                // Double.parseDouble also accepts forms such as "1e3" and "NaN", which come back
                // as 1000.0 and NaN.
                number = Double.parseDouble(strValue);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return number;
    }

    public static float parseFloatOrDefault(String value, float defaultValue) {
        float number = defaultValue;
        if (TextUtils.isEmpty(value) == false) {
            String strValue = value.trim();
            try {
                // Values beyond the float range parse to infinity rather than failing.
                number = Float.parseFloat(strValue);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return number;
    }
}
