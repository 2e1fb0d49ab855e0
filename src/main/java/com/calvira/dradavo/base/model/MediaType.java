/*
 * Kinds of media an attachment can be, each with a numeric code (1 to 3, and 100 for the catch-all
 * OTHER) and a display label.
 */
package com.calvira.dradavo.base.model;

/**
 * 多媒体文件类型
 */
public enum MediaType {
    PICTURE(1, "图片"),
    VIDEO(2, "视频"),
    AUDIO(3, "音频"),
    OTHER(100, "其他");

    private final int code;

    private final String label;

    MediaType(int code, String label) {
        this.code = code;
        this.label = label;
    }

    public String getLabel() {
        return label;
    }

    public int getCode() {
        return code;
    }
}
