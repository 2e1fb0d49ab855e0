/*
 * Lets a cell reach its backing DataRow and read or write its text value; CellTable implements it.
 */
package com.draderio.grid.cell;

import com.draderio.layer.config.DataRow;

public interface CellSource {
    DataRow getCell(String key, int index);
    void setValue(IndexedCell cell, String value);
    String getValue(IndexedCell cell);
}
