/*
 * A cell whose own style height is set to zero; everything else keeps the Cell defaults.
 */
package com.draderio.grid.cell;

public class SpacerCell extends Cell {
    public SpacerCell(CellTable resolver, String name) {
        super(resolver,name);
        style.setHeight(0);
    }
}
