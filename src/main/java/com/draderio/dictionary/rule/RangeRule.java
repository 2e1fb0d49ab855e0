/*
 * Checks that a numeric field value lies in at least one of the intervals written in the
 * expression, such as "[0,10)|(20,]". The constructor parses each |-separated piece into a
 * RangeBound. validate tests the parsed value against the bounds in order and stops at the first
 * interval that contains it.
 */
package com.draderio.dictionary.rule;

import android.text.TextUtils;

import com.draderio.layer.config.DataRow;

import java.util.ArrayList;
import java.util.List;

/**
 * 判断输入值是否在指定范围之内
 */

public class RangeRule extends Rule {

    private List<RangeBound> bounds;

    public class RangeBound {

        /**
         * A null limit means that side of the interval is unbounded.
         */
        private Double max, min;
        private boolean maxInclusive, minInclusive;

        public RangeBound(Double min, Double max, boolean minInclusive, boolean maxInclusive) {
            this.max = max;
            this.min = min;
            this.maxInclusive = maxInclusive;
            this.minInclusive = minInclusive;
        }

        public boolean contains(double value) {
            // less is true when the value lies above max, and greate is true when it lies below
            // min. For [0,10), the value 10 fails because 10 > 10 is false, while 0 passes.
            boolean less = max == null ? false
                    : (maxInclusive ? !(max >= value) : !(max > value)),
                    greate = min == null ? false
                    : (minInclusive ? !(value >= min) : !(value > min));
            return !less && !greate;
        }
    }

    public RangeRule(String dictionaryName, String key, String expression, String message, int level) {
        super(dictionaryName, key, expression, message, level);
        bounds = new ArrayList<RangeBound>();
        parseRanges(expression);
    }

    private Double toDouble(String val) {
        if (val == null || val.trim().isEmpty()) return null;

        try {
            // An unparsable limit is logged and becomes null, which leaves that side open.
            return Double.parseDouble(val);
        }catch (Exception e) {
            e.printStackTrace();
        }

        return null;
    }

    private double toDoubleOrZero(String value) {
        if(!TextUtils.isEmpty(value)) {
            try {
                return Double.parseDouble(value);
            }catch (NumberFormatException e) {
                e.printStackTrace();
            }
        }

        // Empty or non-numeric input is checked as 0, so "abc" passes [0,10].
        return 0;
    }

    private void parseRanges(String expression) {
        bounds.clear();
        String[] regions = expression.split("\\|");
        for (String range : regions) {
            range = range.trim();
            // Each piece must contain a comma. The first character of the lower limit and the last
            // character of the upper limit are the brackets, and [ or ] makes that end inclusive.
            // Example: " (20,]" gives min 20, exclusive, and no max.
            String[] limits = range.split(",");
            String minLimit = limits[0].trim();
            Double min = toDouble(minLimit.substring(1));

            String maxLimit = limits[1].trim();
            Double max = toDouble(maxLimit.substring(0, maxLimit.length()-1));

            RangeBound bound = new RangeBound(min, max,
                    minLimit.startsWith("["), maxLimit.endsWith("]"));

            bounds.add(bound);
        }

    }

    @Override
    public ValidationResult validate(DataRow row, String value) {
        double fv = toDoubleOrZero(value);

        boolean inside = false;
        for(RangeBound bound : bounds) {
            if(bound.contains(fv)) {
                inside = true;
                break;
            }
        }

        return new ValidationResult(this, inside);
    }

    /**
     * 构造错误提示信息
     * @return String 错误提示
     */
    @Override
    protected String buildMessage() {

        String tips = expression.replace("|", "或");

        return "输入的值不在范围内：" + tips;
    }

    @Override
    protected String getTypeName() {
        return "值域";
    }
}
