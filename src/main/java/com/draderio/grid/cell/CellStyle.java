/*
 * Display style of one cell: colors, text size, bold, gravity alignment, padding, height and
 * column span, with defaults set by the constructor. applyFrom overwrites these from a JExcelApi
 * CellFormat, scaling the font size and deriving padding from a fixed ratio. The two static
 * factories give preset looks. copy carries every field except ratio and fontSize, which the new
 * instance gets from its constructor anyway.
 */
package com.draderio.grid.cell;

import android.graphics.Color;
import android.view.Gravity;

import jxl.format.Border;
import jxl.format.CellFormat;
import jxl.format.Colour;

public class CellStyle {
    private int columnSpan;
    private double ratio;
    private int indent;
    private int backgroundColor;
    private int textColor;
    private float textSize;
    private int alignment;
    private float padding;
    private float height;
    private boolean bold;
    private int fontSize;
    public CellStyle() {
        columnSpan = 1;
        // Divisor in applyFrom's padding, heightScale / ratio * fontSize; with heightScale 1000
        // and fontSize 15 that gives about 122.47.
        ratio = 122.47826086956522d;
        // Stays 15; applyFrom uses it, not the format's point size, for height and padding.
        fontSize = 15;
        textColor = Color.WHITE;
        bold = false;
        backgroundColor = 0xFF555555;
        textSize = 16.0f;
        alignment = Gravity.CENTER;
        padding = 25f;
        height = 100f;
    }

    /**
     * Near-black colors (each channel 8 or less) become the default gray instead of their own RGB;
     * (0,0,0) gives gray, (9,0,0) gives rgb(9,0,0).
     */
    private int toColorOrDefault(Colour color) {
        return (color.getDefaultRed() <= 8 && color.getDefaultGreen() <= 8 && color.getDefaultBlue() <= 8) ?
                0xFF555555 : Color.rgb(color.getDefaultRed(), color.getDefaultGreen(), color.getDefaultBlue());
    }
    /**
     * Same as the constructor defaults except alignment, which is end-aligned and vertically
     * centered instead of CENTER.
     */
    public static CellStyle defaultStyle() {
        CellStyle style = new CellStyle();
        style.setTextColor(Color.WHITE);
        style.setBold(false);
        style.setBackgroundColor(0xFF555555);
        style.setTextSize(16.0f);
        style.setAlignment(Gravity.END | Gravity.CENTER_VERTICAL);
        style.setPadding(25f);
        style.setHeight(100f);
        return style;
    }
    /**
     * Same as the constructor defaults except the gray text color.
     */
    public static CellStyle defaultStyleWithColumnSpan() {
        CellStyle style = new CellStyle();
        // value cells are drawn on a white field (UniFormView.applyCellBackground)
        style.setTextColor(0xFF555555);
        style.setBold(false);
        style.setBackgroundColor(0xFF555555);
        style.setTextSize(16.0f);
        style.setAlignment(Gravity.CENTER);
        style.setPadding(25f);
        style.setHeight(100f);
        style.setColumnSpan(1);
        return style;
    }
    /**
     * The colors cross over: text color comes from the format's background colour and the fill
     * comes from the font colour.
     */
    public void applyFrom(CellFormat attrs, float textScale, float heightScale) {
        if (attrs == null) {
            return;
        }
        int text = toTextColorOrWhite(attrs.getBackgroundColour());
        setTextColor(text);
        // Weight 700 or more counts as bold, so 400 stays plain.
        setBold(attrs.getFont().getBoldWeight() >= 700);

        int fill = toColorOrDefault(attrs.getFont().getColour());

        setBackgroundColor(fill);
        float fontPx = attrs.getFont().getPointSize();
        // Point size times 1.5, so an 11-point font gives 16.5.
        setTextSize(fontPx * 1.5f);
        int align = Gravity.LEFT;
        // Codes 0, 2 and 3 map to left, center and right; any other code, including 1, falls back
        // to left.
        switch (attrs.getAlignment().getValue()) {
            case 0:
                align = Gravity.LEFT;
                break;
            case 2:
                align = Gravity.CENTER;
                break;
            case 3:
                align = Gravity.RIGHT;
                break;
            default:
                align = Gravity.LEFT;
        }
        setAlignment(align | Gravity.CENTER_VERTICAL);
        // Depends only on textScale and the fixed fontSize of 15: textScale 2 gives 30.
        setHeight(fontSize * textScale);

        setPadding((float) (heightScale / ratio * fontSize));

        Colour indentColor = attrs.getBorderColour(Border.LEFT);
        setIndent(Color.rgb(indentColor.getDefaultRed(), indentColor.getDefaultGreen(), indentColor.getDefaultBlue()));
    }
    public void setTextSize(float textSize) {
        this.textSize = textSize;
    }
    /**
     * Near-white colors (each channel 242 or more) become pure white; others keep their own RGB.
     */
    private int toTextColorOrWhite(Colour color) {
        return (color.getDefaultRed() >= 242 && color.getDefaultGreen() >= 242 && color.getDefaultBlue() >= 242) ? Color.WHITE :
                Color.rgb(color.getDefaultRed(), color.getDefaultGreen(), color.getDefaultBlue());
    }
    public void setTextColor(int textColor) {
        this.textColor = textColor;
    }
    public void setBold(boolean bold) {
        this.bold = bold;
    }
    public CellStyle copy() {
        CellStyle s = new CellStyle();
        s.textColor = textColor;
        s.bold = bold;
        s.backgroundColor = backgroundColor;
        s.textSize = textSize;
        s.alignment = alignment;
        s.padding = padding;
        s.height = height;
        s.columnSpan = columnSpan;
        s.indent = indent;
        return s;
    }
    public int getBackgroundColor() {
        return backgroundColor;
    }

    public void setBackgroundColor(int backgroundColor) {
        this.backgroundColor = backgroundColor;
    }

    public int getTextColor() {
        return textColor;
    }


    public float getTextSize() {
        return textSize;
    }

    public int getAlignment() {
        return alignment;
    }

    public void setAlignment(int alignment) {
        this.alignment = alignment;
    }

    public void setPadding(float padding) {
        this.padding = padding;
    }

    /**
     * Truncates toward zero, so 16.9 returns 16.
     */
    public int getHeight() {
        return (int)height;
    }

    public void setHeight(float height) {
        this.height = height;
    }

    public boolean isBold() {
        return bold;
    }

    public void setIndent(int indent) {
    }

    public int getColumnSpan() {
        return columnSpan;
    }

    public void setColumnSpan(int columnSpan) {
        this.columnSpan = columnSpan;
    }

    public int getIndent() {
        return indent;
    }
}
