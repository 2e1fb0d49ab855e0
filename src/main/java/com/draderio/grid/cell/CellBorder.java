/*
 * Placeholder border: apply ignores its input and copy returns a fresh instance.
 */
package com.draderio.grid.cell;

import jxl.CellFeatures;

public class CellBorder {
    public void apply(CellFeatures border) {
    }

    public CellBorder copy() {
        return new CellBorder();
    }

}
