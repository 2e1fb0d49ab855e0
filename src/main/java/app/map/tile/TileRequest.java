/*
 * Shared base for tile layers: it turns the viewport's resolution into a zoom level, walks every
 * tile in the visible range and either draws cached tiles or asks the loader to fetch them. Both
 * paths run through the same LoadTask.loadTiles loop; drawCollector paints via drawTile, while
 * dispatchLoader forwards each index to tileDrawer.requestTile. requestTiles stores a new request
 * number in requestCounter, and any loop whose number no longer matches stops early, so a newer
 * request supersedes an older one. Subclasses must set tileScheme, tileDrawer and mapControl
 * before either entry point is used.
 */
package app.map.tile;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Message;

import com.calvira.dradavo.util.MzLog;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import app.dataset.geometry.Envelope;
import app.dataset.geometry.PointGeometry;
import app.geo.projection.SpatialReference;
import app.gis.engine.core.lib.graphics.Tile;
import app.layer.render.Selectable;
import app.map.geo.render.RenderBuffer;
import app.map.webtile.TileLoader;
import main.cn.dradavo.mapzone.map_controls.mapcontrol.views.MapControl;
import main.cn.dradavo.mapzone.map_controls.mapcontrol.views.MapViewport;

/** 公共瓦片图层类型 */
public abstract class TileRequest extends Selectable  {
    /**
     * Tile count of the last loop, written by both drawTiles and requestTiles; drawTile multiplies
     * it by the active layer count when a tile is missing.
     */
    private int loadedCount;

    protected TileLoader tileDrawer = null;
    protected TileMatrix tileScheme;

    /**
     * Static, so turning it on labels tiles in every tile layer at once.
     */
    public static boolean showLabels = false;//显示瓦片级别和索引
    private Paint labelPaint;

    protected MapControl mapControl;

    /**
     * Holds the newest request number; loops compare their own number to it to detect that they
     * are stale.
     */
    AtomicInteger requestCounter = new AtomicInteger(0);

    public TileRequest() {
        labelPaint = new Paint();
        labelPaint.setColor(Color.RED);
        labelPaint.setTextSize(24);
        setEditable(false);
    }

    @Override
    public SpatialReference getExtent() {
        return tileScheme.getCoordSystem();
    }

    public AtomicInteger getRequestCounter() {
        return requestCounter;
    }

    /**
     * Reused on each drawTile call to receive the canvas clip bounds instead of allocating a new
     * Rect.
     */
    private final Rect clipRect = new Rect();

    public TileMatrix getTileScheme() {
        return tileScheme;
    }

    protected void resetLoadedCount() {
        loadedCount = 0;
    }

    /**
     * Paints the tiles for the buffer's view using the current request number; excludeBounds must
     * be non-null because drawTile tests it, and any exception is logged instead of thrown.
     */
    public void drawTiles(RenderBuffer buffer, Rect excludeBounds ) {
        try {
            // 检查是否有图像在当前视图的范围内，只有在范围内的图像才真的进行绘制。
            if (!hitTestRough(buffer.getMapState()))
                return;

            // 只有当前的请求计数，才有权调用
            loadedCount = drawCollector.loadTiles(buffer.getMapState(), requestCounter.get(), buffer,excludeBounds);

        } catch (Exception e) {
            MapControl.logException(e);
        }
    }

    public abstract class LoadTask {
        List<Tile> pendingDrawables = new ArrayList<Tile>();

        public final int loadTiles(MapViewport extent, int requestId,
                                   RenderBuffer buffer, Rect excludeBounds) throws Exception {
            // 1. 通过MapState的分辨率, 找到瓦片的索引
            int level = tileScheme.getTileIndexAt(extent.getResolution(), mapControl.getScreenPPI());
            // -1 means no level fits this resolution, so nothing is loaded.
            if (level == -1)
                return 0;

            // Layers whose label contains one of these keywords use one level coarser than the
            // view asks for, but never below the scheme's minimum zoom.
            if (getLabel() != null && (getLabel().contains("注记") || getLabel().contains("标注") || getLabel().contains("记")
                    || getLabel().contains("公共等高线"))) {//需要将缩放级别降低
                if (level != tileScheme.getMinZoom())
                    level = level - 1;
            }

            // 2. 画兴趣区域的瓦片
            Envelope envelope = extent.getMapBounds();
            // The range covers every tile touching the visible map bounds at the chosen level.
            TileRange tileRange = tileScheme.getTileRange(level, envelope.getXMin(),
                    envelope.getXMax(), envelope.getYMin(), envelope.getYMax());
            mapControl.getGeoMap().statusText = "级别：" + level + "," + tileRange.toString();

            if (tileRange.isInvalid())
                return 0;

            for (int row = tileRange.minRow; row <= tileRange.maxRow; row++) {
                for (int col = tileRange.minCol; col <= tileRange.maxCol; col++) {
                    // 当前请求过期了
                    if (requestId != requestCounter.get()) {
                        MzLog.logDebug("取消本次影像加载");
                        Message message = new Message();
                        message.what = 4097;
                        message.arg1 = requestId;
                        mapControl.getTileRequestCompleteHandler().sendMessage(message);
                        return 0;
                    }

                    // Each index carries this loop's request number so dispatchLoader can still
                    // drop it if a newer request arrives.
                    TileIndex ti = new TileIndex(tileDrawer.source.getSourceKey(),
                            tileRange.level, col, row);
                    ti.setRequestId(requestId);
                    drawTile(ti, buffer, excludeBounds);
                }
            }

            // Pending is cleared only after the whole range is walked, so tiles drawn during this
            // pass stay pending until then.
            for (Tile tile : pendingDrawables) {//因为加载完成以后才能设置这个属性，所以在下载完成之后统一设置
                tile.setPending( false);
            }
            pendingDrawables.clear();

            // Returns the number of tiles in the range, e.g. rows 3 to 5 and columns 10 to 13 give
            // 3 times 4, which is 12.
            return (tileRange.maxRow - tileRange.minRow + 1) * (tileRange.maxCol - tileRange.minCol + 1);
        }

        public abstract void drawTile(TileIndex tileIndex, RenderBuffer buffer, Rect excludeBounds);
    }

    /**
     * Drawing path: paints each tile and keeps any returned Tile so loadTiles can clear its
     * pending flag afterwards.
     */
    private final LoadTask drawCollector = new LoadTask() {
        @Override
        public void drawTile(TileIndex tileIndex, RenderBuffer buffer, Rect excludeBounds) {
            Drawable tile = TileRequest.this.drawTile(tileIndex, buffer, excludeBounds);
            if (tile instanceof Tile) {
                pendingDrawables.add((Tile) tile);
            }
        }
    };

    /**
     * Returns the drawable that was painted, or null when the tile is skipped or not yet
     * available.
     */
    public Drawable drawTile(TileIndex index, RenderBuffer buffer, Rect excludeBounds) {
        MapViewport state = buffer.getMapState();

        // 获取当前瓦片对应的屏幕区域
        Rect bounds = new Rect();
        // The top-left screen corner comes from minX with maxY, and the bottom-right from maxX
        // with minY, because map Y grows upward while screen Y grows downward.
        TileBounds tb = tileScheme.getTileBounds(index.getLevel(), index.getColumn(), index.getRow());
        PointGeometry minPoint = new PointGeometry(tileScheme.getCoordSystem(), tb.minX, tb.maxY);
        PointGeometry maxPoint = new PointGeometry(tileScheme.getCoordSystem(), tb.maxX, tb.minY);

        PointF minPointScreen = state.pointToScreen(minPoint);
        PointF maxPointScreen = state.pointToScreen(maxPoint);
        bounds.set((int) minPointScreen.x, (int) minPointScreen.y, (int) maxPointScreen.x, (int) maxPointScreen.y);

        // 如果该区域已经被其它图层画过了，则跳过绘制
        if (excludeBounds.contains(bounds)) {
            // Another layer already covers this whole rectangle.
            return null;
        }

        Canvas surface = buffer.getCanvas();

        // 如果该区域不在当前的裁剪区域，自动跳过绘制
        if (!surface.getClipBounds(clipRect))
            return null;

        // Tiles outside the canvas clip are not fetched or drawn.
        if (clipRect != null && !Rect.intersects(bounds, clipRect)) {
            return null;
        }

        index.setBounds(bounds);

        Drawable tile = tileDrawer.getTile(index);
        if (tile != null) {
            tile.setBounds(index.getBounds());
            tile.draw(buffer.getCanvas());
            if (showLabels) {
                buffer.getCanvas().drawText(index.level + "," + index.column + "," + index.row, (int) minPointScreen.x, (int) minPointScreen.y + 20, labelPaint);
            }
        } else {
            // No cached tile yet; the loader is given the last tile count times the number of
            // active layers.
            tileDrawer.clearLevel(loadedCount * mapControl.getTileLayerManager().getActiveLayers().size());
        }
        return tile;
    }

    /**
     * 开始请求缓存里所有需要的瓦片，然后发出绘图请求
     */

    private final LoadTask dispatchLoader = new LoadTask() {
        // Fetch path used by requestTiles; it draws nothing and excludeBounds is unused here,
        // which is why requestTiles can pass null.
        @Override
        public void drawTile(TileIndex tileIndex, RenderBuffer buffer, Rect excludeBounds) {
            // 当前请求过期了
            if (tileIndex.getRequestId() != requestCounter.get()) {
                // A newer request has started, so this index is dropped without being fetched.
                return;
            }
            tileDrawer.requestTile(tileIndex, buffer, TileRequest.this);
        }
    };

    public void requestTiles(MapViewport extent, int request, RenderBuffer buffer) {
        try {
            // Publishing the new number first makes any older loop still running see a mismatch
            // and stop.
            requestCounter.getAndSet(request);
            loadedCount = dispatchLoader.loadTiles(extent, request, buffer, null);

        } catch (Exception e) {
            MapControl.logException(e);
        }
    }
}
