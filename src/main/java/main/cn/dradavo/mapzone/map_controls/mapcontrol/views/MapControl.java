/*
 * Shows a GeoMapView on a TextureView and turns touch input into map gestures. Redraws go through
 * a single-thread executor: refresh and scheduleDraw submit refreshTask, which snapshots the map's
 * viewport under its lock, paints the map's buffers, overlays, crosshair, snap marker and current
 * tool onto the locked canvas, and posts the frame. onTouchEvent feeds a scale detector, a drag
 * detector and a GestureDetector, and gesture listeners live in a GestureListenerManager. Most
 * public methods forward to geoMap and log and swallow any exception, so calls made before
 * initGeoMap has created the map end in a caught NullPointerException. initGeoMap builds a fresh
 * GeoMapView and re-applies the stored size, handlers, tile manager, photo wall and track state.
 */
package main.cn.dradavo.mapzone.map_controls.mapcontrol.views;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.SurfaceTexture;
import android.os.Handler;
import android.util.AttributeSet;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.TextureView;
import android.view.View;

import app.dataset.geometry.Envelope;
import app.dataset.geometry.SpatialGeometry;
import app.dataset.geometry.PointGeometry;
import app.geo.projection.SpatialReference;
import app.layer.render.HitResult;
import app.layer.render.Selectable;
import app.map.geo.render.GeoMapView;
import app.map.geo.render.RenderBuffer;
import app.map.geo.render.RenderListener;
import app.map.overlay.NavigationOverlay;
import app.map.overlay.PhotoWallOverlay;
import app.map.tile.PhotoWallCallback;
import app.map.tile.TileCache;
import app.map.tile.TileLayerManager;
import app.map.tile.TileMessageHandler;
import app.overlay.OverlayLayer;
import app.render.overlay.SymbolStyles;
import app.sketch.edit.SketchCallback;
import android.app.Activity;
import gis.map.sdk.core.base.engine.map.MapEditListener;
import com.draderio.layer.config.DataRow;
import com.draderio.undo.UndoManager;
import com.calvira.dradavo.error.SafeTask;
import com.calvira.dradavo.util.MzLog;
import app.offline.tiles.pool.NamedThreadFactory;
import gesture.listener.MapControlListener;
import gesture.listener.GestureMarker;
import gesture.listener.PhotoSelectListener;
import gesture.detector.TwoFingerGestureDetector;
import gesture.detector.ShoveGestureDetector;
import gesture.detector.DragEvent;
import gesture.detector.map.MapGestureListener;
import gesture.detector.map.MapMoveListener;
import gesture.detector.map.MapTwoFingerListener;
import gesture.detector.map.MapScaleListener;
import gesture.detector.map.MapShoveListener;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * 添加自定义试图MapControl
 */
@SuppressLint("ViewConstructor")
public class MapControl extends TextureView implements GestureMarker,
        TextureView.SurfaceTextureListener, MapRefreshListener {

    public boolean enabled;
    /**
     * Holds the gesture listeners; addGestureListener puts new ones in front, so they get the
     * first chance at each event.
     */
    private GestureListenerManager gestureListenerManager;
    /**
     * One draw thread with a one-slot queue: a request that arrives while another is already
     * queued pushes the older one out, so at most one frame waits behind the frame being drawn.
     */
    private ThreadPoolExecutor drawExecutor;
    private SafeTask refreshTask;
    private GeoMapView geoMap;
    private GPSLocationView locationView;
    private PhotoWallOverlay photoOverlay;
    private PhotoWallCallback photoOverlayCallback;

    private boolean showPhotoLayer;
    private boolean trackStatus;
    private PhotoSelectListener photoWallSelected;

    /**
     * Drag detector that receives every touch event from onTouchEvent and reports to
     * moveController.
     */
    DragEvent touchDispatcher;
    private GestureDetector gestureDetector;
    private MapMoveListener moveController;

    private TileLayerManager tileLayerManager;
    private Handler tileRequestHandler;
    private Handler invalidateHandler;
    /**
     * Set only while refreshTask runs, between lockCanvas and unlockCanvasAndPost; drawBuffer
     * paints onto it, so drawBuffer is only usable inside that task.
     */
    private Canvas drawCanvas;

    private OverlayLayer currentTool;

    /**
     * Horizontal dpi of the display, read in the constructor and passed to each new map's viewport
     * in initGeoMap.
     */
    private float screenPpi;
    private boolean inEditing;

    /**
     * Last size from onSizeChanged, kept so that a map created later by initGeoMap can be given
     * the current view size.
     */
    private int viewWidth;
    private int viewHeight;
    private SnapHandler snapHelper;
    /**
     * Viewport state of the buffer that drawBuffer last painted.
     */
    private MapViewport currentLayer;
    Paint paint = new Paint();
    /**
     * Rectangles reused for every buffer copy; drawBuffer fills them in place on the draw thread.
     */
    Rect dst;
    Rect src;
    /**
     * Snapshot of the live viewport taken at the start of each frame, so every layer of one frame
     * is placed with the same state while gestures keep changing the live viewport.
     */
    private MapViewport transform = new MapViewport();
    /**
     * List handed to the snap search at the screen center during each frame.
     */
    private List<HitResult> layerList;
    /**
     * The crosshair is drawn by default; setCrossShow(false) turns it off.
     */
    private boolean crossShow = true;
    private boolean historyTrackStatus;
    ScaleGestureDetector scaleDetector;
    private Activity mainActivity;
    private MapEditListener stateBiz;

    public MapControl(Context context) {
        // Uses tile size 256 and a null handler, which makes the main constructor create its own
        // TileMessageHandler.
        this(context, 256, null, null);
    }

    public MapControl(Context context, AttributeSet attrs) {
        this(context, 256, null, attrs);
    }

    public MapControl(Context context, int tileSize, Handler handler, AttributeSet attr) {
        super(context, attr);

        src = new Rect();
        dst = new Rect();
        tileLayerManager = new TileLayerManager();
        inEditing = false;
        showPhotoLayer = false;
        layerList = new ArrayList();

        // Draw job run on the draw thread for each frame; the layers are painted in order, so each
        // later one covers the earlier ones.
        refreshTask = new SafeTask(null) {

            @Override
            public void performTask(Context context) throws Exception {
                long time1 = System.currentTimeMillis();
                // Before initGeoMap there is nothing to draw, so the frame is skipped.
                if (geoMap == null) {
                    return;
                }

                // Copies under the viewport's lock so the snapshot is not read halfway through a
                // change made on another thread.
                synchronized (geoMap.getViewport().lock) {
                    geoMap.getViewport().copyTo(transform);
                }
                // lockCanvas gives null when the surface is not ready, for example before
                // onSurfaceTextureAvailable; that frame is then dropped.
                drawCanvas = lockCanvas();
                if (drawCanvas == null) {
                    return;
                }
                // Clears to white first, so parts not covered by the buffers show white and not
                // the previous frame; this matches setOpaque(true).
                drawCanvas.drawColor(Color.WHITE);

                long time2 = System.currentTimeMillis();
                // The composite buffer is the bottom layer; the image overlay and then the cache
                // buffer are painted on top of it.
                drawBuffer(geoMap.getCompositeBuffer());

                long time3 = System.currentTimeMillis();
                geoMap.drawImageOverlay(drawCanvas, transform);
                drawBuffer(geoMap.getCacheBuffer());

                long time4 = System.currentTimeMillis();
                geoMap.drawOverlays(drawCanvas, transform);

                long time5 = System.currentTimeMillis();
                if (getCrossShow()) {
                    geoMap.drawCrosshair(drawCanvas);
                }

                long time6 = System.currentTimeMillis();
                PointF centerPoint = geoMap.getViewport().getCenterOffset();
                // Looks for a vertex to snap to at the screen center and draws a marker only when
                // one is found.
                if (snapHelper.findVertexSnaps(centerPoint, layerList)) {
                    snapHelper.drawSnapMarker(centerPoint, drawCanvas, transform);
                }

                long time7 = System.currentTimeMillis();
                if (currentTool != null) {
                    currentTool.drawAll(drawCanvas, transform);
                }

                long time8 = System.currentTimeMillis();
                // Posts the finished frame; drawCanvas must not be used after this call.
                unlockCanvasAndPost(drawCanvas);

                long time9 = System.currentTimeMillis();
                // The separate location view is redrawn after each map frame so that it stays in
                // step with the map.
                if (locationView != null && locationView.getVisibility() == View.VISIBLE) {
                    locationView.postInvalidate();
                }

                long time10 = System.currentTimeMillis();
            }

            @Override
            public boolean onError(Exception exception, Context context, View v) {
                return true;
            }

        };
        // If any step below throws, the exception is only logged, and the fields not yet assigned
        // stay null.
        try {
            // 单线程绘制，队列只保留最新一次重绘请求
            drawExecutor =
                    new ThreadPoolExecutor(1, 1, 0, TimeUnit.MILLISECONDS, new ArrayBlockingQueue(1),
                            new NamedThreadFactory(Thread.NORM_PRIORITY, "MapControl Draw Thread Pool."),
                            new ThreadPoolExecutor.DiscardOldestPolicy());

            setOpaque(true);
            setSurfaceTextureListener(this);
            setFocusable(true);
            setFocusableInTouchMode(true);
            setKeepScreenOn(true);

            // 100 * 1024 * 1024 is 104,857,600 bytes passed as the tile cache size.
            TileCache.init(context, 100 * 1024 * 1024, true);
            setWillNotDraw(false);
            screenPpi = context.getResources().getDisplayMetrics().xdpi;
            SymbolStyles.setDisplayMetrics(context.getResources().getDisplayMetrics());
            // A handler passed in by the caller takes the place of the default tile-completion
            // handler.
            tileRequestHandler = (handler == null) ? new TileMessageHandler(this) : handler;
            // initGeoMap hands this handler to the map; a message with what == 1 makes it call
            // reloadGeoMap.
            invalidateHandler = new MapRefreshHandler(this);

            gestureListenerManager = new GestureListenerManager();
            // The point collector is the first gesture listener, so every listener added later is
            // asked before it.
            pointCollector = new GpsOverlayController(this);
            addGestureListener(pointCollector);
            gestureDetector = new GestureDetector(context, new MapGestureListener(this));
            moveController = new MapMoveListener(this);
            touchDispatcher = new DragEvent(context, moveController);

            new TwoFingerGestureDetector(getContext(), new MapTwoFingerListener(this));
            new ShoveGestureDetector(getContext(), new MapShoveListener(this));
            scaleDetector = new ScaleGestureDetector(getContext(), new MapScaleListener(this));

            // Rendering for this view is forced onto a software layer.
            setLayerType(View.LAYER_TYPE_SOFTWARE, null);

            // The tile manager exists before any map does; initGeoMap passes it to each new
            // GeoMapView.
            tileLayerManager.attachMapControl(this);
            snapHelper = new SnapHandler(this);

        } catch (Exception e) {
            MapControl.logException(e);
        }
    }

    /**
     * Prints the stack trace and sends the exception message, which may be null, to the debug log.
     */
    public static final void logException(Exception e) {
        e.printStackTrace();
        MzLog.logDebug(e.getMessage());
    }

    @Override
    public void destroyDrawingCache() {
        // Stops the draw thread and drops queued frames; afterwards DiscardOldestPolicy silently
        // discards every new draw request, because the executor is shut down.
        super.destroyDrawingCache();

        try {
            drawExecutor.shutdownNow();
        } catch (Exception e) {
            logException(e);
        }
    }

    /**
     * Returns false when the map is missing or the query throws.
     */
    public boolean getCanTouchScrollOrScale() {
        try {
            return geoMap.canTouchScrollOrScale();
        } catch (Exception e) {
            logException(e);
            return false;
        }
    }

    /**
     * On failure, falls back to the center of the last frame's snapshot, in that snapshot's
     * coordinate system.
     */
    public PointGeometry getCenterPoint() {
        try {
            return geoMap.getCenterGeometry();
        } catch (Exception e) {
            logException(e);
            return new PointGeometry(transform.getCoordSystem(), transform.getCenterX(), transform.getCenterY());
        }
    }

    public OverlayLayer getCurrentTool() {
        return currentTool;
    }

    public String getEditLayerName() {
        return geoMap.getCurrentLayerName();
    }

    /**
     * Returns an empty list when there is no map or the query throws.
     */
    public ArrayList<String> getEditLayerNames() {
        try {
            return geoMap.getActiveLayerNames();
        } catch (Exception e) {
            logException(e);
        }

        return new ArrayList<>();
    }

    public GeoMapView getGeoMap() {
        return geoMap;
    }

    public GestureListenerManager getGestureListenerManager() {
        return gestureListenerManager;
    }

    public boolean getHistoryTrackStatus() {
        return historyTrackStatus;
    }

    public NavigationOverlay getIdentifyOverlayLayer() {
        return geoMap.getNavigationOverlay();
    }

    public boolean getIsInEditing() {
        return inEditing;
    }

    public boolean getIsShowPhotoLayer() {
        return showPhotoLayer;
    }

    public double getMapScale() {
        return geoMap.getMapScale();
    }

    public MapViewport getMapTransform() {
        return geoMap.getViewport();
    }

    public PointGeometry getMyLocationGeoPoint() {
        if (locationView == null) {
            return null;
        }

        return locationView.getGeoPoint();
    }

    public SketchCallback getPointCollector() {
        return pointCollector;
    }

    /**
     * Assigned in the constructor and registered there as the first gesture listener.
     */
    private GpsOverlayController pointCollector;

    public float getScreenPPI() {
        return screenPpi;
    }

    public SnapHandler getSnapHelper() {
        return snapHelper;
    }

    public TileLayerManager getTileLayerManager() {
        return tileLayerManager;
    }

    public Handler getTileRequestCompleteHandler() {
        return tileRequestHandler;
    }

    public boolean getTrackStatus() {
        return trackStatus;
    }

    public UndoManager getUndoRedoManager() {
        return geoMap.getUndoManager();
    }

    public boolean getCrossShow() {
        return crossShow;
    }

    /**
     * Asks the map for a full refresh only when getRenderState returns 0; any other state leaves
     * it alone.
     */
    public void reloadGeoMap() {
        try {
            GeoMapView map = getGeoMap();

            int status = map.getRenderState();
            if (status == 0) {
                map.refresh(true);
            }
        } catch (Exception e) {
            logException(e);
        }
    }

    /**
     * 重绘调度
     */
    public void scheduleDraw() {
        // Uses the same state-0 gate as reloadGeoMap, and the lock on the executor makes
        // submissions from different threads go in one at a time.
        try {
            GeoMapView map = getGeoMap();

            int status = map.getRenderState();
            if (status == 0) {
                synchronized (drawExecutor) {
                    drawExecutor.execute(refreshTask);
                }
            }
        } catch (Exception e) {
            logException(e);
        }
    }

    public void invalidateLocationView() {
        try {
            if (locationView != null) {
                locationView.invalidate();
            }
        } catch (Exception e) {
            logException(e);
        }

    }

    /**
     * Detaches the photo wall from gesture and render callbacks, passes it to addLayer, and then
     * clears both the map's reference and this view's; a later setPhotoLayerVisible(true) builds a
     * new overlay.
     */
    public void clearPhotoLayer() {

        try {
            removeGestureListener((MapControlListener) geoMap.getPhotoWall());
            geoMap.removeRenderListener((RenderListener) geoMap.getPhotoWall());
            geoMap.addLayer(geoMap.getPhotoWall());
            geoMap.setPhotoWall(null);
            photoOverlay = null;
        } catch (Exception e) {
            logException(e);
        }
    }

    public boolean moveToMyLocation() {
        // Returns false when there is no location view, no current fix, or recentering throws.
        if (locationView == null) {
            return false;
        }

        try {
            PointGeometry gpsPoint = locationView.getGeoPoint();
            if (gpsPoint != null) {
                geoMap.setMapCenter(gpsPoint);
                return true;
            }
        } catch (Exception e) {
            logException(e);
        }

        return false;
    }

    @Override
    protected void onLayout(boolean arg0, int arg1, int arg2, int arg3, int arg4) {
    }

    /**
     * MapControl 大小调整
     */
    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        // The size is stored even when the map does not exist yet, so that initGeoMap can apply
        // it; updateViewSize ignores zero sizes.
        super.onSizeChanged(w, h, oldw, oldh);

        try {
            this.viewWidth = w;
            this.viewHeight = h;

            updateViewSize(w, h);

        } catch (Exception e) {
            logException(e);
        }

    }

    @Override
    public void onSurfaceTextureAvailable(SurfaceTexture texture, int width, int height) {
        // The first frame is drawn once the surface exists, because before then lockCanvas has
        // nothing to return.
        refresh();
    }

    @Override
    public boolean onSurfaceTextureDestroyed(SurfaceTexture texture) {
        // Returning false tells TextureView not to release the SurfaceTexture itself.
        return false;
    }

    @Override
    public void onSurfaceTextureSizeChanged(SurfaceTexture texture, int width, int height) {
    }

    @Override
    public void onSurfaceTextureUpdated(SurfaceTexture texture) {
    }

    /**
     * Touch 事件和手势控制处理
     */
    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        try {
            // Only multi-touch events go to the scale detector; single-pointer events, including
            // the first finger's down, skip it.
            if (event.getPointerCount() != 1) {
                scaleDetector.onTouchEvent(event);
            }
            // The drag detector sees each event before the GestureDetector; returning true keeps
            // the rest of the touch sequence coming to this view.
            touchDispatcher.onTouchEvent(event);
            gestureDetector.onTouchEvent(event);
        } catch (Exception e) {
            logException(e);
        }
        return true;
    }

    public void setCrossShow(boolean crossShow) {
        this.crossShow = crossShow;
    }

    public void setDebugShow(boolean debugShow) {
    }

    public void setEditLayerName(String layerName) {
        try {
            geoMap.setEditLayerName(layerName);
        } catch (Exception e) {
            logException(e);
        }
    }

    public void setGnssShow(boolean show) {

        // Does nothing when no location view is set.
        try {
            if (locationView != null && show) {
                locationView.setVisibility(View.VISIBLE);
            } else if (locationView != null) {
                locationView.setVisibility(View.GONE);
            }
        } catch (Exception e) {
            logException(e);
        }

    }

    public void setHistoryTrackStatus(boolean historyTrackStatus) {
        this.historyTrackStatus = historyTrackStatus;
    }

    public void setInAnimation(boolean inAnimation) {
        try {
            // While an animation runs, map rendering is paused through the map.
            geoMap.setRenderPaused(inAnimation);
        } catch (Exception e) {
            logException(e);
        }
    }

    public void setInEditing(boolean inEditing) {
        this.inEditing = inEditing;
    }

    public void setLocationView(GPSLocationView locationView) {
        this.locationView = locationView;
    }

    public void setMapCenter(ArrayList<DataRow> emptyList) {
        try {
            // When getRowsBounds returns null, the view is left unchanged; otherwise it fits the
            // bounds with a 1.1 margin and re-renders.
            Envelope rowsBounds = geoMap.getRowsBounds(emptyList);
            if (rowsBounds == null) {
                return;
            }

            zoomToBounds(rowsBounds, 1.1D);

            geoMap.submitRender();

        } catch (Exception e) {
            logException(e);
        }
    }

    public void setMapScale(double scale) {
        try {
            geoMap.setScale(scale);
        } catch (Exception e) {
            logException(e);
        }
    }

    public void setMoveable(boolean moveable) {
        // Turns drag handling by the move listener on or off; the tap and scale paths are not
        // touched.
        moveController.setEnabled(moveable);
    }

    public void setPhotoOverLayerCallBack(PhotoWallCallback callback) {
        this.photoOverlayCallback = callback;
    }

    public void setPhotoWallSelected(PhotoSelectListener listener) {

        photoWallSelected = listener;
    }

    public void setShowPhotoLayer(boolean showPhoto) {
        try {
            setPhotoLayerVisible(showPhoto, true);
        } catch (Exception e) {
            logException(e);
        }
    }

    public void setTrackStatus(boolean trackStatus) {
        // The flag is stored before the map call, so that initGeoMap can rebuild the track overlay
        // on a new map even if this call fails.
        this.trackStatus = trackStatus;

        try {
            if (trackStatus) {
                geoMap.ensureTrackOverlay(this);
            } else {
                geoMap.disposeTrackOverlay();
            }
        } catch (Exception e) {
            logException(e);
        }
    }

    public void addLayer(Selectable layer) {
        try {
            // After each added layer, the photo wall stops receiving render callbacks and is
            // passed to addLayer again.
            geoMap.addLayer(layer);
            geoMap.removeRenderListener((RenderListener) geoMap.getPhotoWall());
            geoMap.addLayer(geoMap.getPhotoWall());
        } catch (Exception e) {
            logException(e);
        }
    }

    public void clearMap() {

        try {
            geoMap.clearMap();
        } catch (Exception e) {
            logException(e);
        }
    }

    /**
     * 卸载地图
     */
    public void unloadMap() {

        try {
            geoMap.unload();
        } catch (Exception e) {
            logException(e);
        }
    }

    public boolean undo() {
        boolean success = false;
        try {
            // Success depends on commitEdit; a re-render is requested only on success, and any
            // exception gives false.
            success = geoMap.commitEdit();
            if (success) {
                getGeoMap().submitRender();

            }
        } catch (Exception e) {
            logException(e);
        }
        return success;
    }

    /**
     * Declared to throw, but every exception inside is caught and logged, so callers never receive
     * one.
     */
    public void initGeoMap() throws Exception {
        try {
            if (geoMap != null) {
                // The previous map is released before it is replaced; after this, every method
                // works on the new instance.
                geoMap.release();
            }

            geoMap = new GeoMapView(getContext());
            geoMap.getViewport().setDpi(screenPpi);

            geoMap.setRequestHandler(invalidateHandler);
            geoMap.setRefreshListener(this);
            if (locationView != null) {
                geoMap.setGpsManager(locationView.getmMyLocationProvider());
            }
            // Applies the size stored by onSizeChanged, because the new map has not yet received
            // any layout callback.
            updateViewSize(viewWidth, viewHeight);

            geoMap.setLayerManager(tileLayerManager);

            if (photoOverlayCallback != null) {
                geoMap.setPhotoWallCallback(photoOverlayCallback);
            }
            // The photo wall is rebuilt only when it was switched on earlier, so the setting
            // carries over to the new map.
            if (showPhotoLayer) {
                if (photoOverlay != null) {
                    clearPhotoLayer();
                }
                photoOverlay = new PhotoWallOverlay(getContext());
                photoOverlay.setSelectListener(photoWallSelected);

                geoMap.setPhotoWall(photoOverlay);

                photoOverlay.setMapControl(this);
            }

            // Re-creates the track overlay on the new map when tracking was on.
            if (trackStatus) {
                setTrackStatus(true);
            }

        } catch (Exception e) {
            logException(e);
        }
    }

    /**
     * The first argument turns the photo wall on or off; the flag is stored even without a map, so
     * that initGeoMap creates the overlay later.
     */
    public void setPhotoLayerVisible(boolean paramBoolean1, boolean paramBoolean2) {
        try {
            showPhotoLayer = paramBoolean1;

            if (!paramBoolean1) {
                clearPhotoLayer();
            } else if (geoMap != null) {
                // An existing overlay only reloads its photos; otherwise a new one is created,
                // wired to this view, and filled.
                if (photoOverlay != null) {
                    photoOverlay.refreshPhotos();
                } else {
                    photoOverlay = new PhotoWallOverlay(getContext());
                    photoOverlay.setSelectListener(photoWallSelected);
                    geoMap.setPhotoWall(photoOverlay);
                    photoOverlay.setMapControl(this);
                    photoOverlay.refreshPhotos();
                }
            }

        } catch (Exception e) {
            logException(e);
        }
    }

    public void panMap(PointF pointf) {
        try {
            // Moves the map so that the geographic point under the given screen point becomes the
            // center.
            geoMap.setMapCenter(geoMap.screenToGeo(pointf));
        } catch (Exception e) {
            logException(e);
        }
    }

    /**
     * 放大到全屏
     */
    public void zoomToFullExtent() {
        try {
            // Fits everything returned by computeBounds(false), with a 1.1 margin.
            Envelope fullExt = geoMap.computeBounds(false);

            zoomToBounds(fullExt, 1.1D);

            geoMap.submitRender();

        } catch (Exception e) {
            logException(e);
        }

    }

    /**
     * 地理坐标转为屏幕坐标
     *
     * @param geoPoint 地图坐标
     */
    public PointF geoToScreen(PointGeometry geoPoint) {
        try {
            return geoMap.geoToScreen(geoPoint);
        } catch (Exception e) {
            logException(e);
        }
        // On failure, returns the screen origin (0, 0).
        return new PointF(0.0F, 0.0F);
    }

    /**
     * 根据屏幕的像素偏移量进行地图偏移
     */
    public void panByPixels(float panX, float panY) {
        // Moves under one pixel on both axes are ignored: (0.6, -0.9) returns here, while (0.6,
        // 1.2) goes on.
        if (Math.abs(panX) < 1.0F && Math.abs(panY) < 1.0F) {
            return;
        }

        try {
            MzLog.logDebug("滑动地图中 执行缓存刷新");
            // The draw is queued before moveFast; the draw thread takes its viewport snapshot
            // whenever it runs.
            scheduleDraw();
            geoMap.moveFast(panX, panY);

        } catch (Exception e) {
            logException(e);
        }
    }

    public void removeLayer(Object layer) {
        try {
            // Tools are removed through removeTool; any other object is cast to Selectable, and a
            // ClassCastException is caught and logged.
            if (layer instanceof OverlayLayer) {
                removeTool((OverlayLayer) layer);
            } else {
                geoMap.removeLayer((Selectable) layer);
            }
        } catch (Exception e) {
            logException(e);
        }
    }

    /**
     * 移除工具图层：是当前工具时取消它，并不再接收手势
     */
    private void removeTool(OverlayLayer tool) {
        if (currentTool == tool) {
            currentTool = null;
        }
        if (tool instanceof MapControlListener) {
            removeGestureListener((MapControlListener) tool);
        }
        // Re-renders so the removed tool is no longer shown.
        geoMap.submitRender();
    }

    /**
     * 设置当前工具
     */
    public boolean setCurrentTool(OverlayLayer tool) {
        boolean ret = false;

        // A current tool whose isReady is false cannot be replaced: the call returns false and
        // that tool stays.
        if (currentTool != null && !currentTool.isReady()) {
            return false;
        }

        // Otherwise the tool is replaced even when shouldDraw later returns false, and passing
        // null clears it.
        currentTool = tool;

        // The result is that of shouldDraw for the new tool, and false for null.
        if (currentTool != null && tool.shouldDraw(this)) {
            ret = true;
        }
        return ret;
    }

    public void removeGestureListener(MapControlListener listener) {
        try {
            gestureListenerManager.removeListener(listener);
        } catch (Exception e) {
            logException(e);
        }
    }

    private void updateViewSize(int width, int height) {
        try {
            // Calls are ignored until a map exists and both sizes are positive.
            if (geoMap != null && width > 0 && height > 0) {
                geoMap.updateViewSize(width, height);
            }
        } catch (Exception e) {
            logException(e);
        }
    }

    public void unsetMapCenter(SpatialGeometry geography) {
        try {
            geoMap.centerOnGeometry(geography);
        } catch (Exception e) {
            logException(e);
        }
    }

    public void translateMap(double dx, double dy) {
        try {
            geoMap.translate(dx, dy);
        } catch (Exception e) {
            logException(e);
        }
    }

    /**
     * 屏幕坐标转为地图坐标
     *
     * @param screenPoint 屏幕坐标点
     * @return PointGeometry 地图坐标点
     */
    public PointGeometry screenToGeo(PointF screenPoint) {
        // Unlike the float overload, this one has no fallback: exceptions, including one from a
        // missing map, reach the caller.
        return geoMap.screenToGeo(screenPoint);
    }

    public void zoomAt(PointF pointf, double ratio) {
        try {
            geoMap.zoomAt(pointf, ratio);
        } catch (Exception e) {
            logException(e);
        }
    }

    /**
     * 添加手势监听
     */
    public void addGestureListener(MapControlListener listener) {
        try {
            if (listener instanceof PhotoWallOverlay) {
                Log.e("addMapEventListener", "addMapEventListener: ");
            }
            // The listener goes to the front of the manager's list and so gets the first chance at
            // each gesture.
            gestureListenerManager.addListener(listener);
        } catch (Exception e) {
            logException(e);
        }
    }

    /**
     * 屏幕坐标转为地图坐标
     *
     * @param x X轴坐标
     * @param y Y轴坐标
     * @return PointGeometry 地图坐标点
     */
    public PointGeometry screenToGeo(float x, float y) {
        try {
            return geoMap.screenToGeo(x, y);
        } catch (Exception e) {
            logException(e);
            // On failure, falls back to the center of the last frame's snapshot.
            return new PointGeometry(transform.getCoordSystem(), transform.getCenterX(), transform.getCenterY());
        }
    }

    public void setMapEventListener(RenderListener listener) {
        try {
            geoMap.registerRenderListener(listener);
        } catch (Exception e) {
            logException(e);
        }
    }

    public void setMapLocked(boolean locked) {
        try {
            geoMap.setMapLocked(locked);
        } catch (Exception e) {
            logException(e);
        }
    }

    /**
     * 图层显示状态控制
     */
    public void setLayerVisible(boolean visible, String layerName) {
        try {

            if (geoMap != null) {
                // Showing a layer adds it by name; hiding it only deactivates it. Without a map,
                // nothing happens.
                if (visible) {
                    geoMap.addLayerNamed(layerName, this);
                } else {
                    geoMap.deactivateLayer(layerName);
                }
            }

        } catch (Exception e) {
            logException(e);
        }
    }

    public void setMapCenterPoint(SpatialGeometry geometry) {
        try {
            geoMap.centerOnGeometry(geometry);
        } catch (Exception e) {
            logException(e);
        }
    }

    public void zoomToBounds(Envelope envelope) {
        // Default margin of 4/3, about 1.333, gives more room than the 1.1 used by the full-extent
        // and row fits.
        zoomToBounds(envelope, 4 / 3D);
    }

    /**
     * 缩放地图到指定边界
     */
    public void zoomToBounds(Envelope envelope, double marginFactor) {
        // Scales the view by the larger of the envelope's width and height ratios to the visible
        // bounds. For example, an envelope 200 by 50 in a 1000 by 1000 view gives ratios 0.2 and
        // 0.05, so zoomBy(0.2 * 1.1 = 0.22). The envelope is first moved into the view's spatial
        // reference, but the new center comes from the untransformed envelope.
        try {
            SpatialReference src = envelope.getSpatialReference();
            // An envelope without a spatial reference cannot be transformed, so the view stays
            // unchanged.
            if (src == null) {
                return;
            }

            PointGeometry center = envelope.getCenter();
            SpatialReference dst = geoMap.getViewSpatialRef();
            Envelope transfered = SpatialReference.transformEnvelope(src, dst, envelope);
            Envelope bounds = geoMap.getViewport().getMapBounds();

            double widthRatio = transfered.getXMax() - transfered.getXMin();
            widthRatio /= bounds.getXMax() - bounds.getXMin();

            double heightRatio = transfered.getYMax() - transfered.getYMin();
            heightRatio /= bounds.getYMax() - bounds.getYMin();
            double zoomRatio = Math.max(widthRatio, heightRatio);
            zoomRatio *= marginFactor;

            geoMap.getViewport().zoomBy(zoomRatio);
            geoMap.setMapCenter(center);

        } catch (Exception e) {
            logException(e);
        }
    }

    public void centerOn(PointGeometry target) {
        try {
            Envelope visibleBounds = geoMap.getMapBounds();
            // Receives the target's coordinates converted into the view's spatial reference.
            PointGeometry point = new PointGeometry(geoMap.getViewSpatialRef(), 0, 0);

            SpatialReference.transformPoint(target, point);
            // Recenters only when the point is outside the visible bounds, so a target already on
            // screen leaves the view still.
            if (!visibleBounds.contains(point.getX(), point.getY())) {
                setMapCenterPoint(point);
            }
        } catch (Exception e) {
            logException(e);
        }
    }

    /**
     * 将缓冲位图按当前地图变换绘制到画布
     */
    private void drawBuffer(RenderBuffer buffer) {
        // Places a rendered bitmap to match the current snapshot. The screen origin of the
        // buffer's own viewport goes to map coordinates and back to screen coordinates through the
        // snapshot, which gives the top-left corner. The size is scaled by the buffer's resolution
        // divided by the snapshot's: resolutions 2 and 1 draw a 1080x1920 buffer into 2160x3840.
        // The buffer lock keeps its bitmap and state together during the copy, and a buffer with
        // no state is skipped.
        try {
            synchronized (buffer.lock) {
                currentLayer = buffer.getMapState();
                if (currentLayer == null) {
                    return;
                }

                PointGeometry pt = currentLayer.screenToMap(0.0F, 0.0F);
                PointF offset = transform.pointToScreen(pt);

                src.left = 0;
                src.top = 0;
                src.right = (int) (currentLayer.getHalfWidth() * 2.0);
                src.bottom = (int) (currentLayer.getHalfHeight() * 2.0);

                double scale = currentLayer.getResolution() / transform.getResolution();

                int width = (int) (currentLayer.getHalfWidth() * 2.0 * scale);
                int height = (int) (currentLayer.getHalfHeight() * 2.0 * scale);

                dst.left = (int) offset.x;
                dst.top = (int) offset.y;
                dst.right = (int) offset.x + width;
                dst.bottom = (int) offset.y + height;

                drawCanvas.drawBitmap(buffer.getBitmap(), src, dst, paint);
            }
        } catch (Exception e) {
            logException(e);
        }
    }

    @Override
    public void refresh() {
        // Called through MapRefreshListener; the map receives this view as that listener in
        // initGeoMap.
        scheduleDraw();
    }

    /**
     * 承载地图的主页面, 监听地图的绘制和选择
     */
    public void setMainActivity(Activity activity) {
        this.mainActivity = activity;
        // The activity must implement RenderListener and the map must exist; a failure here is not
        // caught.
        geoMap.registerRenderListener((RenderListener) activity);
    }

    public Activity getMainActivity() {
        return mainActivity;
    }

    /**
     * 主页面的编辑状态
     */
    public void setStateBiz(MapEditListener stateBiz) {
        this.stateBiz = stateBiz;
    }

    public MapEditListener getStateBiz() {
        return stateBiz;
    }

    /**
     * 设置视图的横、纵向缩放
     */
    public void setViewScale(double scaleX, double scaleY) {
        // Scales the view itself through View's scale transform, not the map scale.
        setScaleX((float) scaleX);
        setScaleY((float) scaleY);
    }

    /**
     * 从地图移除叠加图层并刷新
     */
    public void removeOverlay(Selectable overlay) {
        // Does nothing when either the map or the overlay is null.
        if (geoMap != null && overlay != null) {
            geoMap.removeFromOverlays(overlay);
            geoMap.submitRender();
        }
    }

    public boolean isOverlayActive() {
        return false;
    }
}
