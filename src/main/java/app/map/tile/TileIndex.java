/*
 * Identifies one tile by level, column and row, and derives two names from them: a slash path
 * under the source key, and a file name that splits column and row into blocks of 128. It also
 * carries the request number that fetching checks and the screen rectangle that drawing assigns.
 */
package app.map.tile;

import android.graphics.Rect;

import java.util.Locale;

public class TileIndex implements MapLayerProvider {
    /** 瓦片图层路径名 */
    private final String path;

    public final int level;
    public final int column;
    public final int row;
    private Rect bounds;
    private int requestId;

    public TileIndex(String sourceKey, int level, int column, int row) {
        this.level = level;
        this.column = column;
        this.row = row;
        String extension = "/" + level + "/" + column + "/" + row;

        // For source key "k", level 10, column 300, row 5 the path is "k/10/300/5".
        path = sourceKey + extension;
    }

    public void setRequestId(int requestId) {
        this.requestId = requestId;
    }

    public int getLevel() {
        return level;
    }

    public String getFileName() {
        // Folder is the 128-tile block and file is the offset inside it: level 10, column 300, row
        // 5 gives column1 2, row1 0, column2 44, row2 5, so "10/x2y0/x44y5.mzt".
        int column1 = column / 128;
        int row1 = row / 128;

        int column2 = column % 128;
        int row2 = row % 128;

        return String.format(Locale.US, "%d/x%dy%d/x%dy%d%s", level, column1, row1, column2, row2, ".mzt");

    }

    public int getRequestId() {
        return requestId;
    }

    public final Rect getBounds() {
        return bounds;
    }

    public int getColumn() {
        return column;
    }

    public int getRow() {
        return row;
    }

    /**
     * Set by TileRequest.drawTile to the tile's screen rectangle just before the tile is fetched
     * and drawn.
     */
    public void setBounds(Rect bounds) {
        this.bounds = bounds;
    }

    public String getPath() {
        return path;
    }
}
