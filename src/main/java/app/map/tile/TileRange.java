/*
 * Holds an inclusive block of tile columns and rows at one level, where -1 in any index means the
 * query hit no tiles.
 */
package app.map.tile;

public class TileRange {

    public int level;

    public int minCol;
    public int maxCol;
    public int minRow;
    public int maxRow;

    public TileRange(int level, int minCol, int maxCol, int minRow, int maxRow) {
        this.level = level;
        this.minCol = minCol;
        this.maxCol = maxCol;
        this.minRow = minRow;
        this.maxRow = maxRow;
    }

    public int getRowCount() {
        // Bounds are inclusive, so rows 2 to 5 count as 4.
        return maxRow - minRow + 1;
    }

    public long getTileCount() {
        // The product is done in long, so very large ranges do not overflow.
        // For an invalid range of all -1 it gives 1*1 = 1.
        return (long) getColumnCount() * getRowCount();
    }

    public int getColumnCount() {
        return maxCol - minCol + 1;
    }

    public boolean isInvalid() {
        // A single -1 is enough to mark the range as empty, which matches what
        // TileMatrix.getTileRange returns for a query outside its bounds.
        return minCol == -1 || maxCol == -1 || minRow == -1 || maxRow == -1;
    }

    @Override
    public String toString() {
        return "" + "[" + minCol + "," + maxCol + "]," + "[" + minRow + "," + maxRow + "]瓦片总数:" + getTileCount();
    }

    @Override
    public TileRange clone() {
        return new TileRange(level, minCol, maxCol, minRow, maxRow);
    }
}
