/*
 * Names the two export modes, normal and Excel.
 */
package com.draderio.grid.cell;

public enum ExportMode {
    Normal,
    Excel
}
