/*
 * Contract for turning a sheet or layer name into a cell table.
 */
package com.draderio.sheet.parse;

import com.draderio.grid.cell.CellTable;

public interface SheetParser {

    public CellTable parse(String sheetOrLayerName);

}
