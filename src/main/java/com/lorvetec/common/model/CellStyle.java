/*
 * Mutable label and colour pair for a cell; the colour is a hex string that starts as #FF666666
 * until setColor replaces it.
 */
package com.lorvetec.common.model;

public class CellStyle {
    private String label;
    private String color;

    public CellStyle() {
        this.color = "#FF666666";
    }

    public String getColor() {
        return color;
    }

    public String getLabel() {
        return label;
    }

    public void setColor(String color) {
        this.color = color;
    }

    public void setLabel(String label) {
        this.label = label;
    }
}
