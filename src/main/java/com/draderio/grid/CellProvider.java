/*
 * Gives a grid's data row by position; GridModel reads it from its row list.
 */
package com.draderio.grid;

import com.draderio.layer.config.DataRow;

public interface CellProvider {
    DataRow getRowAt(int position);
}
