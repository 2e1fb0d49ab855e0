/*
 * Holds an integer range (min, max, step) together with a list of code strings. expandRange turns
 * the range into numeric strings, and joinValues flattens the code list into one comma-separated
 * string.
 */
package com.lorvetec.common.excel.config;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * 检尺设置：径阶范围（最小、最大、步长）和参与的编码（如树种）
 */
public class ValueRange {

    private int min;
    private int max;
    private int step;
    private List<String> values;

    public ValueRange() {
        this.values = new ArrayList<>();
    }

    public ValueRange(int min, int max, int step, List<String> values) {
        this.min = min;
        this.max = max;
        this.step = step;
        // A null list is replaced by an empty one, so neither constructor leaves values null.
        this.values = values == null ? new ArrayList<String>() : values;
    }

    public int getMin() {
        return min;
    }

    public int getMax() {
        return max;
    }

    public int getStep() {
        return step;
    }

    public List<String> getValues() {
        return values;
    }

    public boolean isEmptyValues() {
        return values == null || values.isEmpty();
    }

    /**
     * 从最小值按步长到最大值：6、40、2 得到 6,8,…,40；步长不为正时为空
     */
    public List<String> expandRange() {
        List<String> result = new ArrayList<>();
        if (step <= 0) {
            return result;
        }
        // Counts up from min while not above max, so max is included only when it falls on a step:
        // 6, 41, 2 still ends at 40, and min greater than max gives an empty list.
        for (int v = min; v <= max; v += step) {
            result.add(Integer.toString(v));
        }
        return result;
    }

    public String joinValues() {
        // Joins with a bare comma and no spaces, e.g. ["A", "B"] gives "A,B".
        return values == null ? "" : TextUtils.join(",", values);
    }
}
