/*
 * Turns epoch-millisecond times, doubles and map coordinates into text. A numeric type code picks
 * a SimpleDateFormat pattern, and a decimal count plus a flag build a DecimalFormat pattern. Each
 * public method funnels into formatTime or formatNumber, and a new formatter is built on every
 * call, so no formatter object is shared between calls.
 */
package app.util;

import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * 时间、数值和坐标的文本格式
 */
public class CoordinateFormat {

    /**
     * 时间格式：1 日期，2 时间，3 中文日期，4 到分，5 紧凑时间戳（可作文件名），6 到秒，7 到毫秒
     */
    private static String timePattern(int type) {
        // Type 6 has no case of its own, so it and any unknown code, such as 0 or 9, fall to the
        // default pattern with seconds.
        switch (type) {
            case 1:
                return "yyyy-MM-dd";
            case 2:
                return "HH:mm:ss";
            case 3:
                return "yyyy年MM月dd日";
            case 4:
                return "yyyy-MM-dd HH:mm";
            case 5:
                return "yyyyMMddHHmmss";
            case 7:
                return "yyyy-MM-dd HH:mm:ss.SSS";
            default:
                return "yyyy-MM-dd HH:mm:ss";
        }
    }

    /**
     * The date is written with the CHINA locale in the device's default time zone.
     */
    public static String formatTime(int type, long timeMillis) {
        return new SimpleDateFormat(timePattern(type), Locale.CHINA).format(new Date(timeMillis));
    }

    public static String formatCurrentTime(int type) {
        return formatTime(type, System.currentTimeMillis());
    }

    public static String format(int type) {
        return formatCurrentTime(type);
    }

    /**
     * @param keepZeros 为true时补足小数位数，否则去掉末尾的0
     */
    public static String formatNumber(double value, int decimals, boolean keepZeros) {
        // The integer part is always "0", so 0.5 prints as "0.5"; decimals 3 with keepZeros false
        // gives "0.###" and prints 1.2 as "1.2", while keepZeros true gives "0.000" and "1.200".
        StringBuilder pattern = new StringBuilder("0");
        // Zero or negative decimals leave the pattern as "0", so the value is rounded to a whole
        // number.
        if (decimals > 0) {
            pattern.append('.');
            for (int i = 0; i < decimals; i++) {
                pattern.append(keepZeros ? '0' : '#');
            }
        }
        return new DecimalFormat(pattern.toString()).format(value);
    }

    public static String formatDecimal(double value, int decimals, boolean keepZeros) {
        return formatNumber(value, decimals, keepZeros);
    }

    /**
     * 坐标保留8位小数
     */
    public static String roundCoordinate(double value) {
        // Eight fixed places, so 116.4 becomes "116.40000000".
        return formatNumber(value, 8, true);
    }
}
