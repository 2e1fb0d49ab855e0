/*
 * Turns a download task's area into rows of the TASK_DOWNLOAD_TITLE table, one per tile to fetch,
 * then reports the row count. performTask walks the task's per-level tile ranges from last to
 * first. Ranges under 16 tiles are inserted cell by cell through saveTile. Larger ones are
 * buffered and converted to an Android Path in cell units by buildPath, addPolygonPath and
 * ringToPath. That path is drawn into an alpha mask by rasterize, and saveMask inserts a row for
 * every covered cell. All writes share the TaskDbHelper, and countSavedTiles, which closes the
 * database, runs only after every range is written.
 */
package cn.dradavo.mapzone.download.db;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.Log;

import cn.dradavo.mapzone.download.task.DownloadTask;

import com.lorvetec.api.geometry.mzMultiPolygon;
import com.lorvetec.api.geometry.mzPolygon;
import com.lorvetec.api.geometry.mzRing;

import com.calvira.dradavo.error.SafeTask;

import app.dataset.geometry.SpatialGeometry;
import app.dataset.geometry.GeometryType;
import app.dataset.geometry.MultiPolygonGeometry;
import app.dataset.geometry.PolygonGeometry;
import app.map.tile.TileMatrix;
import app.map.tile.TileRange;

import java.nio.ByteBuffer;
import java.util.List;

public class TileWriter extends SafeTask {

    private final DownloadTask task;
    private final TaskDbHelper dbHelper;
    /**
     * May be null; performTask then skips the final progress report.
     */
    private ProgressCallback listener;

    public TileWriter(DownloadTask task,
            TaskDbHelper dbHelper,
            ProgressCallback callback) {

        super(null);

        this.task = task;
        this.dbHelper = dbHelper;
        this.listener = callback;
    }

    @Override
    public void performTask(Context context) throws Exception {

        List<TileRange> tiles = task.getTiles();

        SpatialGeometry geometry = task.getGeometry();
        TileMatrix tileGrid = task.getTileGrid();
        // Starts at the last range; an empty tile list skips the loop, and only the count is
        // reported.
        int pos = tiles.size() - 1;

        //自下往上，优先保留小层级的区域瓦片
        while (pos >= 0) {
            TileRange tileRange = tiles.get(pos--);

            //块比较小的，直接一块一块保存
            if (tileRange.getTileCount() < 4 * 4) {
                this.saveTile(tileRange);
            } else {
                //左右上下减一层，调整至完全包含geomeotry
                int bufferWidth = tileRange.getColumnCount() + 1;
                // The mask is one cell wider and taller than the range, and its origin is shifted
                // one column left and one row up. With minCol 10, for example, bitmap column 0 is
                // tile column 9.
                int buffeHeight = tileRange.getRowCount() + 1;

                int minCol = tileRange.minCol - 1;
                int minRow = tileRange.minRow - 1;

                Log.i("TAG", "width=" + tileRange.getColumnCount()
                        + ", height=" + tileRange.getRowCount());

                // Buffers a copy of the task geometry by one pixel's resolution at this level, so
                // each large level gets its own buffer and the task geometry does not grow.
                SpatialGeometry buffered = geometry.copy();
                expandGeometry(tileGrid, buffered, tileRange.level);

                // Path coordinates are relative to the shifted origin, so mask pixel (0,0) is tile
                // (minCol, minRow) as computed above.
                Path path = buildPath(buffered, tileGrid, tileRange.level, minCol, minRow);

                ByteBuffer maskBuffer = rasterize(path, bufferWidth, buffeHeight);

                this.saveMask(maskBuffer, bufferWidth, buffeHeight, tileRange.level, minCol,
                        minRow);
            }

        }

        if (this.listener != null) {
            // The value is the table's total row count, including every row already present, not
            // just the rows inserted by this call.
            this.listener.onProgress(this.countSavedTiles());
        }
    }

    /**
     * Returns 0 when the query yields no row. The database is closed afterwards, so a later save
     * reopens it through getWritableDatabase.
     */
    public long countSavedTiles() {
        SQLiteDatabase db = this.dbHelper.getWritableDatabase();
        String sql = "SELECT count(*) FROM TASK_DOWNLOAD_TITLE";
        Cursor cursor = db.rawQuery(sql, null);
        long count = 0;
        if (cursor.moveToNext()) {
            count = cursor.getLong(0);
        }
        cursor.close();
        db.close();
        return count;
    }

    /**
     * Inserts one row per cell of the range in row-major order, inside one transaction so the
     * batch commits together.
     */
    private void saveTile(TileRange range) {
        int level = range.level;
        long start = System.currentTimeMillis();
        SQLiteDatabase db = this.dbHelper.getWritableDatabase();

        db.beginTransaction();
        // A null ID lets SQLite assign the autoincrement key, and STATE starts at 0 for each new
        // row.
        String sql = "INSERT OR IGNORE INTO TASK_DOWNLOAD_TITLE  VALUES(null,?,?,?,0)";
        SQLiteStatement stmt = db.compileStatement(sql);

        for (int y = range.minRow; y <= range.maxRow; y++) {

            for (int x = range.minCol; x <= range.maxCol; x++) {
                // All three parameters are rebound on each iteration because the one compiled
                // statement is reused for every cell.
                stmt.bindLong(1, level);
                stmt.bindLong(2, x);
                stmt.bindLong(3, y);
                stmt.executeInsert();
            }
        }
        db.setTransactionSuccessful();
        db.endTransaction();

        long elapsedTime = System.currentTimeMillis() - start;

        Log.i("TAG", "保存瓦片" + range.getTileCount() + "张  耗时:" + elapsedTime);
    }

    /**
     * Translates mask coordinates back to tile coordinates by adding minCol and minRow, and
     * inserts only cells with nonzero alpha.
     */
    private void saveMask(ByteBuffer buffer, int width, int height, int level, int minCol,
            int minRow) {
        long start = System.currentTimeMillis();
        SQLiteDatabase db = this.dbHelper.getWritableDatabase();

        db.beginTransaction();
        String sql = "INSERT OR IGNORE INTO TASK_DOWNLOAD_TITLE  VALUES(null,?,?,?,0)";
        SQLiteStatement stmt = db.compileStatement(sql);

        for (int y = 0; y < height; y++) {
            int rowPos = width * y;
            for (int x = 0; x < width; x++) {
                // Reads one byte per cell, row-major, with a stride of width. For example, width
                // 20 puts cell (3, 2) at index 43.
                byte alpha = buffer.get(rowPos + x);
                if (alpha != 0) {
                    stmt.bindLong(1, level);
                    stmt.bindLong(2, minCol + x);
                    stmt.bindLong(3, minRow + y);
                    stmt.executeInsert();
                }
            }
        }
        db.setTransactionSuccessful();
        db.endTransaction();

        long elapsedTime = System.currentTimeMillis() - start;

        // The logged figure is the mask's cell total, not the number of rows inserted.
        Log.i("TAG", "保存瓦片" + width * height + "张  耗时:" + elapsedTime);
    }

    /**
     * Draws the path into an ALPHA_8 bitmap, one pixel per tile cell, and returns its raw bytes.
     */
    private static ByteBuffer rasterize(Path path, int width, int height) {
        Paint paint = new Paint();
        paint.setColor(Color.BLACK);
        // Filling plus a 1-pixel anti-aliased stroke gives nonzero alpha to edge cells the outline
        // only grazes, so they are saved too.
        paint.setStyle(Paint.Style.FILL_AND_STROKE);
        paint.setAntiAlias(true);
        paint.setStrokeWidth(1F);

        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ALPHA_8);
        Canvas canvas = new Canvas(bitmap);

        canvas.drawPath(path, paint);

        // copyPixelsToBuffer advances the buffer position, but saveMask uses absolute get calls,
        // so that position does not matter.
        ByteBuffer buffer = ByteBuffer.allocate(bitmap.getByteCount());
        bitmap.copyPixelsToBuffer(buffer);
        bitmap.recycle();
        return buffer;
    }

    /**
     * Returns an empty path unless the geometry is a PolygonGeometry wrapping an mzPolygon or a
     * MultiPolygonGeometry wrapping an mzMultiPolygon. With an empty path the mask stays all zero,
     * and saveMask stores nothing.
     */
    private static Path buildPath(SpatialGeometry geometry, TileMatrix tileGrid,
            int level, int minCol, int minRow) {

        Path path = new Path();
        if (geometry instanceof PolygonGeometry) {
            Object nativeGeometry = ((PolygonGeometry) geometry).getGeometry();
            if (nativeGeometry instanceof mzPolygon) {
                addPolygonPath((mzPolygon) nativeGeometry, tileGrid, level, path, minCol, minRow);
            }

        } else if (geometry instanceof MultiPolygonGeometry) {

            Object nativeGeometry = ((MultiPolygonGeometry) geometry).getGeometry();
            if (nativeGeometry instanceof mzMultiPolygon) {
                mzMultiPolygon multi = (mzMultiPolygon) nativeGeometry;
                for (int i = 0, count = multi.getPolygonCount(); i < count; i++) {
                    mzPolygon polygon = multi.getPolygon(i);
                    addPolygonPath(polygon, tileGrid, level, path, minCol, minRow);
                }
            }
        }

        return path;
    }

    /**
     * Adds the exterior ring and each inner ring as separate closed contours of one path. Under
     * the path's default winding fill, an inner ring leaves a hole only when it runs opposite to
     * the exterior ring.
     */
    private static void addPolygonPath(mzPolygon polygon, TileMatrix tileGrid, int level, Path path,
            int minCol, int minRow) {
        Path exteriorRingPath = ringToPath(polygon.getExteriorRing(), tileGrid, level, minCol, minRow);
        path.addPath(exteriorRingPath);

        for (int i = 0; i < polygon.getInnerRingCount(); i++) {
            mzRing ring = polygon.getInnerRing(i);
            Path ringPath = ringToPath(ring, tileGrid, level, minCol, minRow);
            path.addPath(ringPath);
        }
    }

    /**
     * The points array holds x,y pairs, so points.length / 2 vertices are read.
     */
    private static Path ringToPath(mzRing ring, TileMatrix tileGrid, int level, int minCol, int minRow) {
        Path path = new Path();

        double[] points = ring.getPoints();
        double minx = tileGrid.getOriginX();
        double miny = tileGrid.getOriginY();
        // This span divides map distances into cell counts at the given level.
        double resolution = tileGrid.getTileSpan(level, tileGrid.getTileSize());
        boolean upLeft = tileGrid.isInverted();

        float currentX = -1, currentY = -1;

        for (int i = 0; i < points.length / 2; i++) {
            double x = points[i * 2];
            // Y is taken as a distance from the grid's origin Y: point minus origin when
            // isInverted is true, and origin minus point otherwise.
            double y = upLeft ? points[i * 2 + 1] - miny : miny - points[i * 2 + 1];
            // Coordinates are converted to cell units relative to minCol and minRow, for example x
            // minus originX equal to 10.5 resolutions with minCol 4 gives 10 - 4 = 6.
            float pathX = (int) ((x - minx) / resolution) - minCol;
            // The (int) cast truncates toward zero, so a point 0.9 cells before the origin and one
            // 0.9 cells after it both land in cell 0.
            float pathY = (int) (y / resolution) - minRow;

            // Consecutive points in the same cell add only one vertex. currentX and currentY start
            // at -1, so a first point mapping to any other cell is kept.
            if (pathX != currentX || pathY != currentY) {

                if (i == 0) {
                    path.moveTo(pathX, pathY);
                } else {
                    path.lineTo(pathX, pathY);
                }

                currentX = pathX;
                currentY = pathY;
            }
        }
        path.close();
        return path;
    }

    /**
     * Only polygon and multipolygon types are passed to GeometryBufferUtils, together with the
     * level's getResolution value and a factor of 1.0. Every other type falls to the default case
     * and is left as it is.
     */
    private static void expandGeometry(TileMatrix tileGrid, SpatialGeometry geometry, int level) {
        double meterPerPixel = tileGrid.getResolution(level);
        GeometryType type = geometry.getGeometryType();
        switch (type) {
            case GeometryTypePolygon:
                GeometryBufferUtils.bufferPolygon(geometry, meterPerPixel, 1.0);
                break;
            case GeometryTypeMultiPolygon:
                GeometryBufferUtils.bufferMultiPolygon(geometry, meterPerPixel, 1.0);
                break;
            default:
                break;
        }
    }
}
