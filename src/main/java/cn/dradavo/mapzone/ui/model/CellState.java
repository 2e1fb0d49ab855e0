/*
 * Holds a count, plus a selected flag and a row index, for one cell.
 */
package cn.dradavo.mapzone.ui.model;

public class CellState {
    public boolean selected;
    public int count, rowIndex;

    public CellState(int count) {
        this.count = count;
    }
}
