/*
 * Pairs an integer code with a display label.
 */
package com.lorvetec.common.form;

/**
 * 选项：编码与标签
 */
public class Option {
    private int        code;
    private String     label;
    /**
     * The two extra ints are accepted but dropped; only the code and label are stored.
     */
    public Option(int code,int left, String label,int bottom) {
        this(code,label);
    }
    public Option(int code, String label) {
        this.code  = code;
        this.label = label;
    }

    public int getCode() { return code; }
    public String getLabel() { return label; }
}
