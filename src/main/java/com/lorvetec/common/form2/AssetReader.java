/*
 * Static helpers for form code: reading a UTF-8 text asset, converting dp to pixels, parsing
 * colour and size strings, formatting numbers and degree values, and lower-casing JSON keys
 * recursively. The methods share no state. Most of them return a fallback value (null, 0 or the
 * input) instead of throwing.
 */
package com.lorvetec.common.form2;

import android.content.Context;
import android.graphics.Color;
import android.text.TextUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigDecimal;
import java.util.Iterator;
import java.util.Locale;

/**
 * 表单公共工具：读取assets文本、尺寸换算、颜色与数字格式。
 */
public class AssetReader {

    public static final String TAG = "AssetReader";

    /**
     * 读取assets下的文本文件（UTF-8），读取失败返回null
     */
    public static String readAsset(Context context, String path) {
        InputStream in = null;
        try {
            in = context.getAssets().open(path);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            // Collects the whole stream in 4 KB chunks before decoding, so a multi-byte UTF-8
            // character split across two chunks is still decoded whole.
            byte[] buffer = new byte[4096];
            int len;
            while ((len = in.read(buffer)) != -1) {
                out.write(buffer, 0, len);
            }
            return out.toString("UTF-8");
        } catch (IOException e) {
            // A missing or unreadable asset is logged and reported as null, so callers must check
            // the result.
            e.printStackTrace();
            return null;
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException ignored) {
                }
            }
        }
    }

    public static int dpToPx(Context context, float dp) {
        float density = context.getResources().getDisplayMetrics().density;
        // Adding 0.5 before truncating rounds positive values to the nearest pixel: 5 dp at
        // density 2.75 is 13.75, which becomes 14.
        return (int) (dp * density + 0.5f);
    }

    /**
     * Same result as dpToPx.
     */
    public static int dip2px(Context context, float dp) {
        return dpToPx(context, dp);
    }

    /**
     * 空串为0（不设置颜色）
     */
    public static int parseColor(String str) {
        // Whitespace-only text also means no colour. Any other text goes to Color.parseColor,
        // which throws for formats it does not accept.
        if (TextUtils.isEmpty(str) || TextUtils.isEmpty(str.trim())) {
            return 0;
        }
        return Color.parseColor(str.trim());
    }

    /**
     * 样式中的字号/圆角数值，无法解析时为0
     */
    public static float fontSize(String str) {
        if (TextUtils.isEmpty(str)) {
            return 0;
        }
        try {
            return Float.parseFloat(str.trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    public static String formatDecimal(double value, int decimals) {
        // Builds a pattern such as "%.2f" with Locale.US so the separator is always a dot;
        // negative digit counts become 0. For example, 3.456 with 2 digits gives "3.46".
        return String.format(Locale.US, "%." + Math.max(decimals, 0) + "f", value);
    }

    /**
     * 不用科学计数法、去掉末尾多余0的数字文本
     */
    public static String toPlainString(double value) {
        // Going through Double.toString keeps the short decimal form, so 0.1 stays 0.1 rather than
        // its binary expansion. For example, 12.50 becomes "12.5" and 1e7 becomes "10000000".
        String s = new BigDecimal(Double.toString(value)).stripTrailingZeros().toPlainString();
        return "-0".equals(s) ? "0" : s;
    }

    /**
     * 把数字文本整理成普通写法（去空白、全角符号，科学计数法转普通写法），非数字原样返回
     */
    public static String normalizeNumber(String s) {
        if (s == null) {
            return null;
        }
        // Only the full-width dot and minus are mapped to ASCII. "1.5E3" gives "1500", while
        // non-numeric text such as "abc" comes back trimmed and with those replacements applied,
        // not as the raw input.
        String t = s.trim().replace("．", ".").replace("－", "-");
        try {
            return new BigDecimal(t).toPlainString();
        } catch (NumberFormatException e) {
            return t;
        }
    }

    /**
     * 度 转 度分秒，如 116.51 → 116°30′36″
     */
    public static String toDegreeMinuteSecond(double value) {
        // Works on the absolute value and puts the sign in front, so -116.51 gives -116°30′36″.
        String sign = value < 0 ? "-" : "";
        double v = Math.abs(value);
        int degree = (int) v;
        double minutes = (v - degree) * 60;
        int minute = (int) minutes;
        double second = (minutes - minute) * 60;
        // Seconds are rounded half-up to two places, and that rounding can reach 60. In that case
        // the excess carries into minutes and then into degrees, e.g. 59.999 seconds becomes
        // 60.00, which turns into 0 seconds and one more minute.
        second = new BigDecimal(second).setScale(2, BigDecimal.ROUND_HALF_UP).doubleValue();
        if (second >= 60) {
            second -= 60;
            minute++;
        }
        if (minute >= 60) {
            minute -= 60;
            degree++;
        }
        return sign + degree + "°" + minute + "′" + toPlainString(second) + "″";
    }

    /**
     * 键名统一为小写（嵌套对象、数组中的对象同样处理）
     */
    public static JSONObject normalize(JSONObject json) {
        if (json == null) {
            return null;
        }
        // Builds a new object and leaves the input unchanged. When two keys differ only in case,
        // the one iterated later overwrites the earlier one.
        JSONObject result = new JSONObject();
        Iterator<String> keys = json.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            try {
                result.put(key.toLowerCase(), normalizeValue(json.opt(key)));
            } catch (JSONException e) {
                // A failed put is logged and only that key is dropped; the remaining keys are
                // still copied.
                e.printStackTrace();
            }
        }
        return result;
    }

    /**
     * Recurses into nested objects and arrays, so objects inside arrays, even arrays of arrays,
     * are lower-cased too; all other values are returned unchanged.
     */
    private static Object normalizeValue(Object value) throws JSONException {
        if (value instanceof JSONObject) {
            return normalize((JSONObject) value);
        }
        if (value instanceof JSONArray) {
            JSONArray array = (JSONArray) value;
            JSONArray result = new JSONArray();
            for (int i = 0; i < array.length(); i++) {
                result.put(normalizeValue(array.opt(i)));
            }
            return result;
        }
        return value;
    }
}
