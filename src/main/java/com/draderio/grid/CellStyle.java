/*
 * Holds the text size, text colour, boldness, gravity and background colour for a grid cell.
 * CellViewFactory applies these values to views, and WorkbookReader builds them from spreadsheet
 * cell formats.
 */
package com.draderio.grid;

import android.graphics.Color;
import android.view.Gravity;

public class CellStyle {
    private float textSize;
    private int textColor;
    private boolean bold;
    private int gravity = Gravity.CENTER_VERTICAL | Gravity.CENTER_HORIZONTAL;
    private int backgroundColor;
    /**
     * Both shared styles use size 16, black text that is not bold, and left alignment with
     * vertical centring on a white background.
     */
    static public final CellStyle defaultStyle = new CellStyle(16, Color.BLACK, Gravity
            .CENTER_VERTICAL | Gravity.LEFT, false);
    static public final CellStyle headerStyle = new CellStyle(16, Color.BLACK, Gravity.CENTER_VERTICAL | Gravity.LEFT,
            false);

    public CellStyle(int textSize, int textColor, int gravity, boolean bold) {
        // The four-argument form fixes the background to white.
        this(textSize, textColor, gravity, bold, Color.WHITE, -1);
    }

    public int getBackgroundColor() {
        return backgroundColor;
    }

    public int getGravity() {
        return gravity;
    }

    public int getTextColor() {
        return textColor;
    }

    public float getTextSize() {
        return textSize;
    }

    public boolean isBold() {
        return bold;
    }

    public CellStyle(float textSize, int textColor, int gravity, boolean bold, int backgroundColor, int
            alignment) {
        // Every field is assigned here, so the gravity initializer never survives construction.
        this.textSize = textSize;
        this.gravity = gravity;
        this.textColor = textColor;
        this.bold = bold;
        this.backgroundColor = backgroundColor;
    }

}
