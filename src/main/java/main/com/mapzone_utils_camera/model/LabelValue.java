/*
 * Pairs a display text with a value. toString shows the text, or the value when the text is null
 * or empty, and an empty string when both are missing.
 */
package main.com.mapzone_utils_camera.model;

import android.text.TextUtils;

/**
 * 附件中扩展的数据项
 */
public class LabelValue {

    /**
     * 显示的文字
     */
    private String displayText;

    /**
     * 对应的值
     */
    private String value;

    /**
     * 创建LabelValue对象
     * @param displayText 显示的文字
     * @param value 对应的值
     */
    public LabelValue(String displayText, String value) {
        this.displayText = displayText;
        this.value = value;
    }

    /**
     * 返回值
     * @return 相应的值
     */
    public String getValue() {
        return this.value;
    }

    @Override
    public String toString() {
        if (TextUtils.isEmpty(displayText)) {
            return value == null ? "" : value;
        }
        return displayText;
    }
}
