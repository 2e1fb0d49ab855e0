/*
 * Natural, case-sensitive String order, which CellTable uses to sort changed cell names.
 */
package com.draderio.grid.cell;

import java.util.Comparator;

class StringOrder implements Comparator<String> {
    @Override
    public int compare(String lhs, String rhs) {
        return lhs.compareTo(rhs);
    }
}
