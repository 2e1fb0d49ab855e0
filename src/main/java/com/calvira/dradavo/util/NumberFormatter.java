/*
 * Rounds doubles to a given number of decimals, as US-style text or as a double.
 */
package com.calvira.dradavo.util;

import android.text.TextUtils;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;

public class NumberFormatter {

    public static String formatDecimal(double number, int decimalPlaces) {
        if (decimalPlaces <= 0) {
            // Math.round rounds halves up: 2.5 gives "3" and -2.5 gives "-2".
            return Long.toString(Math.round(number));
        }

        // Locale.US fixes '.' as the decimal point, so roundDecimal can parse the text whatever
        // the device locale.
        DecimalFormat formatter = new DecimalFormat("#,##0.###", DecimalFormatSymbols.getInstance(Locale.US));
        // DecimalFormat rounds half-even and drops trailing zeros: (0.125, 2) gives "0.12" and
        // (2.0, 2) gives "2".
        formatter.setMaximumFractionDigits(decimalPlaces);
        formatter.setGroupingUsed(false);
        return formatter.format(number).replaceAll(",", "");
    }

    public static double roundDecimal(double number, int decimalPlaces) {
        // Any formatted text that does not parse gives 0.
        String formatted = formatDecimal(number, decimalPlaces);
        if (!TextUtils.isEmpty(formatted)) {
            try {
                return Double.parseDouble(formatted);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return 0;
    }
}
