/*
 * CellTable calls this per index position to choose which row of a loaded row set to copy; a null
 * result skips that position.
 */
package com.draderio.grid.cell;

import com.draderio.layer.config.DataRow;
import com.draderio.layer.config.DataRowSet;

public interface CellCalculator {
    DataRow calculate(int tempIndex, DataRowSet rows);
}
