/*
 * Deletes a download task's cached tile files, working through its tile ranges from last to first.
 * Ranges with fewer than 4 tiles lose every file in their rectangle. Larger ranges get a
 * one-byte-per-tile mask drawn from a widened copy of the task's polygon geometry, and only tiles
 * whose mask byte is non-zero are removed. cancel sets a flag that is checked between steps and at
 * each mask cell, and at the end the listener is told whether the run was cancelled.
 */
package cn.dradavo.mapzone.download;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.Log;

import com.lorvetec.api.geometry.mzMultiPolygon;
import com.lorvetec.api.geometry.mzPolygon;
import com.lorvetec.api.geometry.mzRing;
import com.calvira.dradavo.error.SafeTask;

import app.dataset.geometry.SpatialGeometry;
import app.dataset.geometry.MultiPolygonGeometry;
import app.dataset.geometry.PolygonGeometry;
import app.map.geometry.GeometryUtils;
import app.map.tile.TileMatrix;
import app.map.tile.TileRange;

import cn.dradavo.mapzone.download.task.DownloadTask;

import java.io.File;
import java.nio.ByteBuffer;
import java.util.List;
import java.util.Locale;

public class TileSaveTask extends SafeTask {

    public interface Listener {
        void onFinished(DownloadTask task, boolean isCanceled);
    }

    private final DownloadTask task;
    /**
     * Root directory for tile files, made of the task description followed by a path separator;
     * tileFilePath appends relative paths to it.
     */
    private final String cacheDir;
    /**
     * Set by cancel and reset at the start of performTask, so a cancel issued before the run
     * starts has no effect.
     */
    private boolean cancelled;
    private Listener listener;

    public TileSaveTask(DownloadTask task, Listener listener) {
        super(null);

        this.task = task;
        this.cacheDir = task.getDescription() + File.separator;

        this.listener = listener;

    }

    @Override
    public void performTask(Context ctx) throws Exception {
        cancelled = false;
        SpatialGeometry geometry2 = task.getGeometry();
        List<TileRange> ranges = task.getTiles();
        TileMatrix tileMatrix = task.getTileGrid();
        for (int i = ranges.size() - 1; i >= 0; i--) {
            if (cancelled) {
                break;
            }
            TileRange r = ranges.get(i);
            if (r.getTileCount() < 4) {
                deleteTiles(r);
            } else {
                int level = r.level;
                // The mask is one cell wider and taller than the range's counts and starts one
                // tile before the range. With minCol 10 and a column count of 5, mask columns x =
                // 0..5 map to tile columns 9..14.
                int width = r.getColumnCount() + 1;
                int height = r.getRowCount() + 1;
                int minCol = r.minCol - 1;
                int minRow = r.minRow - 1;
                Log.i("TAG", "width=" + r.getColumnCount() + ", height=" + r.getRowCount());
                // This widens a copy of the task geometry by one resolution unit of this level,
                // so each range gets its own buffer and the task's geometry stays as it is.
                SpatialGeometry buffered = geometry2.copy();
                applyGeometryBuffer(tileMatrix, buffered, level);
                Path path = geometryToPath(buffered, tileMatrix, level, minCol, minRow);
                if (cancelled) {
                    break;
                }
                ByteBuffer data = rasterizeMask(path, width, height);
                if (cancelled) {
                    break;
                }
                deleteMaskedTiles(data, width, height, level, minCol, minRow);
            }
        }

        // Reached after a cancel as well as after a full run; an exception from any step skips
        // this call and propagates out of performTask.
        if (listener != null) {
            listener.onFinished(task, cancelled);
        }
    }

    public void cancel() {
        cancelled = true;
    }

    /**
     * Both bounds are inclusive; files that do not exist are skipped, and the result of delete is
     * not checked.
     */
    private void deleteTiles(TileRange r) {
        int level = r.level;
        long now = System.currentTimeMillis();
        for (int row = r.minRow; row <= r.maxRow; ++row) {
            for (int col = r.minCol; col <= r.maxCol; ++col) {
                String filePath = tileFilePath(col, row, level);
                File file = new File(filePath);
                if (file.exists()) {
                    file.delete();
                }
            }
        }
        Log.i("TAG", "保存瓦片" + r.getTileCount() + "张  耗时:" + (System.currentTimeMillis() - now));
    }

    /**
     * The mask is read with absolute indices y * width + x, so the buffer's position after
     * copyPixelsToBuffer does not matter. The labelled break leaves both loops as soon as cancel
     * is seen. The log counts every mask cell, not the files removed.
     */
    private void deleteMaskedTiles(ByteBuffer data, int width, int height, int level, int colStart, int rowStart) {
        long now = System.currentTimeMillis();
        rows:
        for (int y = 0; y < height; ++y) {
            int offset = y * width;
            for (int x = 0; x < width; ++x) {
                if (cancelled) break rows;
                if (data.get(offset + x) != 0) {
                    int col = colStart + x;
                    int row = rowStart + y;
                    String filePath = tileFilePath(col, row, level);
                    File file = new File(filePath);
                    if (file.exists()) {
                        file.delete();
                    }
                }
            }
        }
        Log.i("TAG", "保存瓦片" + (width * height) + "张  耗时:" + (System.currentTimeMillis() - now));
    }

    /**
     * Tiles are grouped into directories of 128 by 128: for x 300, y 5 and z 12 the relative path
     * is 12/x2y0/x44y5.mzt. The sixth format argument has no specifier, so String.format ignores
     * it.
     */
    public String tileFilePath(int x, int y, int z) {
        int chunkSize = 128;
        String path = String.format(Locale.US, "%d/x%dy%d/x%dy%d.mzt",
                z, x / chunkSize, y / chunkSize, x % chunkSize, y % chunkSize, ".mzt");
        return cacheDir + path;
    }

    /**
     * Draws the path filled and stroked one pixel wide with anti-aliasing into an ALPHA_8 bitmap,
     * so cells only partly covered by the outline can get non-zero bytes too. The pixels are
     * copied out before the bitmap is recycled.
     */
    private static ByteBuffer rasterizeMask(Path path, int w, int h) {
        Paint paintFigure = new Paint();
        paintFigure.setColor(Color.BLACK);
        paintFigure.setStyle(Paint.Style.FILL_AND_STROKE);
        paintFigure.setAntiAlias(true);
        paintFigure.setStrokeWidth(1);
        Bitmap bmp = Bitmap.createBitmap(w, h, Bitmap.Config.ALPHA_8);
        Canvas canvas = new Canvas(bmp);
        canvas.drawPath(path, paintFigure);
        ByteBuffer data = ByteBuffer.allocate(bmp.getByteCount());
        bmp.copyPixelsToBuffer(data);
        bmp.recycle();
        return data;
    }

    /**
     * Only polygon and multipolygon geometries that wrap the matching library types are drawn;
     * anything else yields an empty path, an all-zero mask and no deletions for that range.
     */
    private static Path geometryToPath(SpatialGeometry geometry2, TileMatrix tileMatrix,
                                       int level, int colStart, int rowStart) {
        Path path = new Path();
        if (geometry2 instanceof PolygonGeometry) {
            Object geo = ((PolygonGeometry) geometry2).getGeometry();
            if (geo instanceof mzPolygon) {
                appendPolygonPath((mzPolygon) geo, tileMatrix, level, path, colStart, rowStart);
            }
        } else if (geometry2 instanceof MultiPolygonGeometry) {
            Object geo = ((MultiPolygonGeometry) geometry2).getGeometry();
            if (geo instanceof mzMultiPolygon) {
                mzMultiPolygon multiPolygon = (mzMultiPolygon) geo;
                int count = multiPolygon.getPolygonCount();
                for (int i = 0; i < count; i++) {
                    appendPolygonPath(multiPolygon.getPolygon(i), tileMatrix, level, path, colStart, rowStart);
                }
            }
        }

        return path;
    }

    /**
     * The exterior ring and every inner ring go into the same path as separate closed subpaths.
     */
    private static void appendPolygonPath(mzPolygon polygon, TileMatrix tileMatrix,
                                          int level, Path path, int colStart, int rowStart) {
        Path exterior = ringToPath(polygon.getExteriorRing(), tileMatrix, level, colStart, rowStart);
        path.addPath(exterior);
        for (int i = 0, size = polygon.getInnerRingCount(); i < size; i++) {
            Path interior = ringToPath(polygon.getInnerRing(i), tileMatrix, level, colStart, rowStart);
            path.addPath(interior);
        }
    }

    /**
     * Turns each x,y pair of the flat coordinate array into mask cell indices: the offset from the
     * grid origin is divided by unit and truncated, then shifted by the mask origin. For example,
     * origin x 0, unit 100, px 1550 and colStart 9 give (int) 15.5 = 15, so x = 6.
     */
    private static Path ringToPath(mzRing ring, TileMatrix tileMatrix, int level, int colStart, int rowStart) {
        Path path = new Path();
        double[] coords = ring.getPoints();

        double left = tileMatrix.getOriginX();
        double top = tileMatrix.getOriginY();
        double unit = tileMatrix.getTileCoordinate(level, tileMatrix.getTileSize());
        boolean inverted = tileMatrix.isInverted();
        float x, y, xEx = -1, yEx = -1;
        int index = 0;
        for (int i = 0; i < coords.length / 2; i++) {
            double px = coords[index++];
            double py = coords[index++];
            // colStart is already lowered by 1 for the widened mask origin, so the range's own
            // tiles land at x >= 1.
            x = (int) ((px - left) / unit) - colStart;

            if (inverted) {
                // In an inverted grid, rows grow with y away from the origin; otherwise rows count
                // downward from the top edge.
                y = (int) ((py - top) / unit) - rowStart;
            } else {
                y = (int) ((top - py) / unit) - rowStart;
            }

            // A point in the same cell as the last kept point is dropped, so dense vertices
            // collapse to one vertex per change of cell.
            if (x != xEx || y != yEx) {
                if (i == 0) {
                    path.moveTo(x, y);
                } else {
                    path.lineTo(x, y);
                }
                xEx = x;
                yEx = y;
            }
        }

        path.close();
        return path;
    }

    /**
     * Changes the geometry it is given in place, which is why performTask passes a copy. Only
     * polygon and multipolygon types are widened, by the resolution of the given level; other
     * types are left unchanged.
     */
    private static void applyGeometryBuffer(TileMatrix tileGrid, SpatialGeometry geometry2, int level) {
        double buffer = tileGrid.getResolution(level);
        switch (geometry2.getGeometryType()) {
            case GeometryTypePolygon: {
                GeometryUtils.extendPolygon(geometry2, buffer, 1);
                break;
            }
            case GeometryTypeMultiPolygon: {
                GeometryUtils.extendMultiPolygon(geometry2, buffer, 1);
                break;
            }
            default:
                break;
        }

    }
}
