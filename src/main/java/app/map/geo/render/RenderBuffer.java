/*
 * An off-screen bitmap and canvas, plus the map viewport they were drawn for and a revision
 * number. init must run with a positive size before drawing; until then the drawing methods return
 * without doing anything. Buffers are combined with a SRC paint: drawBuffer copies pixels as they
 * are, drawScaled moves and scales another buffer to this viewport, and replaceFrom also takes
 * over the other buffer's viewport and revision. lock is held only inside init.
 */
package app.map.geo.render;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;

import app.dataset.geometry.PointGeometry;
import main.cn.dradavo.mapzone.map_controls.mapcontrol.views.MapViewport;

/**
 * 离屏渲染缓冲：位图、画布以及绘制该位图时的地图状态
 */
public class RenderBuffer {

    /**
     * Public, so callers can synchronize with init.
     */
    public final Object lock = new Object();

    private Bitmap bitmap;
    private Canvas canvas;
    private final Paint paint;
    private MapViewport mapState;
    private int width;
    private int height;
    private int revision;
    /**
     * Defaults to transparent, so fillByMode changes nothing until a color is set.
     */
    private int fillColor = 0;

    public RenderBuffer() {
        paint = new Paint();
        // SRC replaces destination pixels including alpha, so transparent areas of a drawn buffer
        // clear what was underneath instead of blending over it.
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC));
    }

    /**
     * 按视图大小创建位图
     */
    public void init(MapViewport viewport, int width, int height) {
        synchronized (lock) {
            // A size of zero or less leaves the previous bitmap and state as they were.
            if (width <= 0 || height <= 0) {
                return;
            }
            this.width = width;
            this.height = height;
            // ARGB_8888 keeps alpha, which clearCanvas and fillByMode rely on.
            bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            canvas = new Canvas(bitmap);
            // Cloned so later changes to the caller's viewport do not move this buffer's state.
            mapState = viewport.clone();
        }
    }

    public boolean isInitialized() {
        return bitmap != null && mapState != null;
    }

    public Bitmap getBitmap() {
        return bitmap;
    }

    public Canvas getCanvas() {
        return canvas;
    }

    public Paint getPaint() {
        return paint;
    }

    public MapViewport getMapState() {
        return mapState;
    }

    public void setMapState(MapViewport state) {
        if (mapState == null) {
            // The first call clones; later calls copy into the existing object, so references
            // already returned by getMapState see the update.
            mapState = state.clone();
        } else {
            state.copyTo(mapState);
        }
    }

    public void setWidth(int width) {
        // Records the value only; the bitmap keeps its size.
        this.width = width;
    }

    public void setHeight(int height) {
        this.height = height;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    public void setRevision(int revision) {
        this.revision = revision;
    }

    public int getRevision() {
        return revision;
    }

    public void setFillColor(int fillColor) {
        this.fillColor = fillColor;
    }

    public void clearCanvas() {
        if (canvas != null) {
            // CLEAR makes every pixel fully transparent, whatever color is passed.
            canvas.drawColor(0, PorterDuff.Mode.CLEAR);
        }
    }

    /**
     * 以填充色填充位图中透明的部分
     */
    public void fillByMode() {
        if (canvas != null) {
            // DST_OVER paints the color behind existing pixels, so it shows only where the bitmap
            // is transparent or partly transparent.
            canvas.drawColor(fillColor, PorterDuff.Mode.DST_OVER);
        }
    }

    /**
     * 按当前画笔模式，把另一个缓冲原样画到本缓冲上
     */
    public void drawBuffer(RenderBuffer other) {
        if (canvas == null || other.bitmap == null) {
            return;
        }
        // Drawn at the origin without scaling; any part outside this bitmap is clipped.
        canvas.drawBitmap(other.bitmap, 0, 0, paint);
    }

    /**
     * 把另一个缓冲按两者地图状态的差别（平移、缩放）画到本缓冲上
     */
    public void drawScaled(RenderBuffer other) {
        if (canvas == null || other.bitmap == null || other.mapState == null || mapState == null) {
            return;
        }
        MapViewport from = other.mapState;
        // Maps the other buffer's top-left pixel to map coordinates, then to a pixel position in
        // this viewport.
        PointGeometry origin = from.screenToMap(0.0F, 0.0F);
        PointF offset = mapState.pointToScreen(origin);
        // For example, resolutions of 2 in the other buffer and 1 here give a scale of 2, so a 100
        // px wide bitmap is drawn 200 px wide starting at the offset.
        double scale = from.getResolution() / mapState.getResolution();
        Rect src = new Rect(0, 0, other.bitmap.getWidth(), other.bitmap.getHeight());
        // The target rectangle is truncated to whole pixels.
        Rect dst = new Rect((int) offset.x, (int) offset.y,
                (int) (offset.x + other.bitmap.getWidth() * scale), (int) (offset.y + other.bitmap.getHeight() * scale));
        canvas.drawBitmap(other.bitmap, src, dst, paint);
    }

    /**
     * 以另一个缓冲的内容和地图状态取代本缓冲
     */
    public void replaceFrom(RenderBuffer other) {
        if (canvas == null || other.bitmap == null) {
            return;
        }
        // Pixels are copied first, then the viewport and revision are taken over; if the other
        // buffer has no viewport, this one keeps its own.
        canvas.drawBitmap(other.bitmap, 0, 0, paint);
        if (other.mapState != null) {
            setMapState(other.mapState);
        }
        revision = other.revision;
    }
}
