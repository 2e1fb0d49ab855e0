package com.draderio.grid.cell;

public class CellBorder {
    /**
     * Does nothing with the given border, so copy returns a fresh instance.
     */
    public void apply(e.d_2 border) {
    }

    public CellBorder copy() {
        return new CellBorder();
    }

}
