/*
 * A cell with position and size but no data binding. Like IndexedCell, its full constructor adopts
 * the given style and overwrites its height with spanBottom and its padding with spanTop.
 */
package com.draderio.grid.cell;

public class LayoutCell extends Cell {

    public LayoutCell(CellTable resolver,String name, int column, int row, int width, int height, int spanTop, int spanBottom,CellStyle style) {
        super(resolver,name);
        hidden=false;
        this.row = row;
        this.column = column;
        this.width = width;
        this.height = height;
        this.style=style;
        style.setHeight(spanBottom);
        style.setPadding(spanTop);
    }

    /**
     * Keeps the Cell defaults: zero position and size and a fresh default style.
     */
    public LayoutCell(CellTable resolver,String name) {
        super(resolver,name);
    }
}
