/*
 * Runs a map view's rendering, viewport control and feature selection. It holds a viewport, five
 * render buffers and three layer sources: tile layers from a TileLayerManager, data layers and
 * overlays. submitRender hands the view itself to a one-thread pool, where performTask queues
 * per-layer data queries and tile requests under a fresh request id, or schedules a direct draw
 * when no query was queued. drawMapInCache paints data layers into the draw buffer under its lock,
 * then copies the result to the cache buffer and saves the center and scale. DrawTileCacheTask
 * runs on a second pool and rebuilds the composite buffer from the tile and background buffers.
 * Viewport edits happen under viewport.lock and are followed by fireRenderStart; most queuing
 * methods act only while renderState is 0.
 */
package app.map.geo.render;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;

import com.draderio.layer.config.DataRow;
import com.draderio.layer.config.TableDefinition;
import com.draderio.undo.UndoManager;
import com.calvira.dradavo.error.SafeTask;
import com.calvira.dradavo.util.MapSettings;

import app.dataset.geometry.Envelope;
import app.dataset.geometry.SpatialGeometry;
import app.dataset.geometry.GeometryType;
import app.dataset.geometry.PointGeometry;
import app.geo.projection.SpatialReference;
import app.gis.layer.QueryParams;
import app.gps.GpsManager;
import app.layer.render.HitResult;
import app.layer.render.FeatureLayer;
import app.layer.render.SelectMode;
import app.layer.render.Selectable;
import app.layer.render.SelectableList;
import app.log.Logger;
import app.map.overlay.DirectionOverlay;
import app.map.overlay.EditResultOverlay;
import app.map.overlay.GeometryOverlay;
import app.map.overlay.ImageOverlay;
import app.map.overlay.MarkerOverlay;
import app.map.overlay.MeasureOverlay;
import app.map.overlay.NavArrowOverlay;
import app.map.overlay.NavigationOverlay;
import app.map.overlay.PhotoWallOverlay;
import app.map.overlay.TrackOverlay;
import app.map.overlay.ShapeOverlay;
import app.map.overlay.VertexEditTool;
import app.map.overlay.LocateMarkerOverlay;
import app.map.overlay.RegistrationOverlay;
import app.map.tile.CachedTileLayer;
import app.map.tile.OnlineTileLayer;
import app.map.tile.PhotoWallCallback;
import app.map.tile.TileIndex;
import app.map.tile.TileLayerManager;
import app.map.tile.TileRequest;
import app.render.overlay.SymbolStyles;
import app.offline.tiles.pool.NamedThreadFactory;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import main.cn.dradavo.mapzone.map_controls.mapcontrol.views.MapControl;
import main.cn.dradavo.mapzone.map_controls.mapcontrol.views.MapRefreshListener;
import main.cn.dradavo.mapzone.map_controls.mapcontrol.views.MapViewport;

public class GeoMapView extends SafeTask {
   /**
    * Traffic counter shared by every instance; drawInfoPanel shows it as kb and divides it by 1024
    * for the mb label once it exceeds 1024 (for example 2048 shows as 2.0mb).
    */
   public static double onlineImageFlow;
   /**
    * Density-independent sizes; the constructor converts them with SymbolStyles.toPixels into
    * crossLength and strokeWidth, overwriting the pixel defaults below. The fields are static, so
    * the last view constructed sets the crosshair size for every view.
    */
   private static float crossLengthDp = 3.0F;
   private static float crossLength = 50.0F;
   private static float strokeWidthDp = 0.2F;
   private static float strokeWidth = 6.0F;
   /**
    * Layer-less hit returned by hitTestAt and hitTestSelect when the photo wall claims the tap, so
    * callers get a non-null result that carries no layer.
    */
   private static HitResult emptyHit = new HitResult(null, "");
   /**
    * Extra lines printed at the bottom of the info panel; a non-empty info1 also makes the panel
    * background one line taller.
    */
   public String info1 = "";
   public String info2 = "";
   public String info3 = "";
   public String info4 = "";
   private ImageOverlay imageOverlay;
   private TileLayerManager layerManager;
   private GpsManager gpsManager;
   /**
    * Only read back through isRenderActive; no render path here checks it.
    */
   private boolean inactive;
   /**
    * While true, performTask returns at once, so no queries, tile requests or direct draws are
    * started.
    */
   private boolean renderPaused;
   /**
    * Hands out request ids for each render pass; cancelPendingRequests just advances this id.
    */
   private MapDataRequestQueue requestQueue;
   /**
    * Runs RenderTask instances; scheduleRender takes a new id from it for each task.
    */
   private MapRenderExecutor renderExecutor;
   private TrackOverlay trackOverlay;
   private String currentLayerName;
   private Paint infoPaint;
   private int textLeft;
   private int lineHeight;
   private int infoTop;
   private Context context;
   private MarkerOverlay markerOverlay;
   private NavigationOverlay navigationOverlay;
   private PhotoWallOverlay photoWall;
   private UndoManager undoManager;
   /**
    * Overlays are drawn in list order, so later entries paint over earlier ones; hit tests walk
    * this list from the end so the topmost overlay wins.
    */
   private List<Selectable> overlays;
   /**
    * Data layers, held by reference: setDataLayers stores the caller's list, so clearing or
    * appending here also changes that list.
    */
   private List<Selectable> dataLayers;
   private MeasureOverlay measureOverlay;
   private DirectionOverlay directionOverlay;
   private ShapeOverlay shapeOverlay;
   private NavArrowOverlay navArrowOverlay;
   private PhotoWallCallback photoWallCallback;
   /**
    * Overlays loaded from files, keyed by file path; addOverlayFile skips a path already present
    * and removeOverlay drops the entry from both this map and overlays.
    */
   private HashMap<String, GeometryOverlay> overlayMap;
   /**
    * Each listener maps to itself, so the map acts as a set and a listener registered twice is
    * notified once. HashMap order is unspecified, so notification order need not follow
    * registration order.
    */
   private Map<RenderListener, RenderListener> renderListeners;
   public String statusText = "";
   private EditResultOverlay editResultOverlay;
   private boolean mapLocked;
   private boolean gestureEnded = true;
   private Handler requestHandler;
   private MapRefreshListener refreshListener;
   private SpatialReference spatialRef;
   private VertexEditTool vertexEditTool;
   private float screenXdpi;
   /**
    * Scratch arrays reused by computeDirtyRect to sort four edge values per axis; reuse avoids
    * allocation on every tile pass but ties them to one caller at a time.
    */
   int[] xBounds;
   int[] yBounds;
   /**
    * Region handed to every tile layer's drawTiles; empty when the previous tile area matches the
    * view or does not overlap it.
    */
   Rect dirtyRect;
   private Rect renderedRect;
   private Rect renderingRect;
   /**
    * Gate for queuing work: submitRender, submitTileCache and scheduleTileCache do nothing unless
    * it is 0.
    */
   private int renderState;
   /**
    * Its lock guards center, scale and coordinate-system reads and writes; most methods here that
    * change the viewport take it first.
    */
   protected MapViewport viewport;
   /**
    * Receives a copy of drawBuffer after each finished draw; getCacheBitmap exposes it.
    */
   private RenderBuffer cacheBuffer;
   /**
    * Target of drawMapInCache; its initialized state decides whether scheduleRender does anything.
    */
   private RenderBuffer drawBuffer;
   /**
    * tileBuffer gathers the lower tile layers, backgroundBuffer the topmost active one, and
    * compositeBuffer holds their merged result for the next tile pass to reproject.
    */
   private RenderBuffer tileBuffer;
   private RenderBuffer backgroundBuffer;
   private RenderBuffer compositeBuffer;
   private final RollingShutter rollingShutter = new RollingShutter();
   private LocateMarkerOverlay locateOverlay;
   private RegistrationOverlay registrationOverlay;
   private MapControl mapControl;
   /**
    * One worker each, a queue of one and DiscardOldestPolicy: while a task runs, a new submission
    * replaces the one waiting, so a burst of requests collapses to the running task plus the
    * latest.
    */
   ThreadPoolExecutor renderPool;
   ThreadPoolExecutor tileCachePool;

   public GeoMapView(Context context) {
      super(context);
      // These collections and scratch objects are built outside the try, so they exist even if the
      // rest of construction fails.
      this.undoManager = new UndoManager();
      this.overlays = new ArrayList<>();
      this.dataLayers = new ArrayList<>();
      this.overlayMap = new HashMap<>();
      this.renderListeners = new HashMap<>();
      this.xBounds = new int[4];
      this.yBounds = new int[4];
      this.dirtyRect = new Rect();
      this.renderState = 0;

      try {
         this.renderPool = new ThreadPoolExecutor(1, 1, 0L, TimeUnit.MILLISECONDS,
                 new ArrayBlockingQueue<>(1), new NamedThreadFactory(5, "refreshAsync GeoMap Render Thread Pool."), new ThreadPoolExecutor.DiscardOldestPolicy());
         this.tileCachePool = new ThreadPoolExecutor(1, 1, 0L, TimeUnit.MILLISECONDS,
                 new ArrayBlockingQueue<>(1), new NamedThreadFactory(5, "drawTileCacheExecutor GeoMap Render Thread Pool."), new ThreadPoolExecutor.DiscardOldestPolicy());
         this.context = context;
         this.screenXdpi = context.getResources().getDisplayMetrics().xdpi;
         // Starts in WGS84 centred on 0,0 until the viewport is moved or saved state is applied
         // elsewhere.
         this.viewport = new MapViewport(SpatialReference.wgs84(), 0.0D, 0.0D, 10000.0D, new PointF(0.0F, 0.0F), 480);
         this.requestQueue = new MapDataRequestQueue(this);
         this.renderExecutor = new MapRenderExecutor(this);
         this.cacheBuffer = new RenderBuffer();
         this.drawBuffer = new RenderBuffer();
         this.tileBuffer = new RenderBuffer();
         this.backgroundBuffer = new RenderBuffer();
         this.compositeBuffer = new RenderBuffer();
         // Sets up the info-panel paint and offsets before any overlay exists.
         this.initTextPaint(context);
         this.imageOverlay = new ImageOverlay(context);
         this.navigationOverlay = new NavigationOverlay(context);
         // The navigation overlay goes in first, so it sits at index 0 and is drawn beneath later
         // overlays such as the marker overlay.
         this.addOverlay(this.navigationOverlay);
         SymbolStyles.setDisplayMetrics(context.getResources().getDisplayMetrics());
         // Converts the dp sizes after SymbolStyles receives the display metrics, since the
         // conversion depends on them.
         crossLength = SymbolStyles.toPixels(5, crossLengthDp);
         strokeWidth = SymbolStyles.toPixels(5, strokeWidthDp);
         this.markerOverlay = new MarkerOverlay();
         this.addOverlay(this.markerOverlay);
      } catch (Exception e) {
         // A failure here is only logged, which can leave later fields such as the buffers, pools
         // or paint null.
         MapControl.logException(e);
      }

   }

   public void attachHandler(Handler handler) {
   }

   public void setFlag(boolean flag) {
   }

   public void applyOption(String value) {
   }

   public void applySetting(String value) {
   }

   /**
    * Counts feature layers that pass hitTest or isVisible across the manager's layers, data layers
    * and overlays. performTask uses this to seed the pending-query counter. If an exception
    * interrupts the loops, the partial count so far is returned.
    */
   private int countRenderable() {
      int count = 0;

      try {
         List<Selectable> layers = this.getAllLayerList();

         for (int i = 0; i < layers.size(); ++i) {
            Selectable layer = layers.get(i);
            if ((layer.hitTest(this.viewport) || layer.isVisible(this.viewport)) && layer instanceof FeatureLayer) {
               ++count;
            }
         }

         for (int i = 0; i < this.dataLayers.size(); ++i) {
            Selectable layer = this.dataLayers.get(i);
            if ((layer.hitTest(this.viewport) || layer.isVisible(this.viewport)) && layer instanceof FeatureLayer) {
               ++count;
            }
         }

         for (int i = 0; i < this.overlays.size(); ++i) {
            Selectable layer = this.overlays.get(i);
            if ((layer.hitTest(this.viewport) || layer.isVisible(this.viewport)) && layer instanceof FeatureLayer) {
               ++count;
            }
         }
      } catch (Exception e) {
         MapControl.logException(e);
      }

      return count;
   }

   /**
    * Renders are skipped until drawBuffer reports itself initialized; updateViewSize is where all
    * five buffers get init with the view size.
    */
   private boolean isBufferReady() {
      if (this.drawBuffer != null && this.drawBuffer.isInitialized()) {
         return true;
      } else {
         return false;
      }
   }

   public List<Selectable> getAllLayerList() {
      // Returns a new empty list when no manager is set, so callers can loop without a null check.
      return this.layerManager == null ? new ArrayList<>() : this.layerManager.getAllLayers();
   }

   // Computes the part of the screen that is still covered by the previous tile rendering.
   private void computeDirtyRect() {
      // Calls whose results are not kept; the work that follows uses renderingRect and
      // renderedRect.
      this.tileBuffer.getMapState().getMapBounds();
      this.compositeBuffer.getMapState().getMapBounds();
      this.renderingRect = this.compositeBuffer.getMapState().getViewBounds();
      // The tile buffer's area offset against the composite buffer's state.
      this.renderedRect = this.tileBuffer.getMapState().getOffsetRect(this.compositeBuffer.getMapState());
      Rect backgroundRect = this.backgroundBuffer.getMapState().getOffsetRect(this.compositeBuffer.getMapState());
      // Rect.intersect shrinks renderingRect to the overlap in place. Sorting the four x edges
      // puts the overlap between the second and third values. Example: view 0..100 and rendered
      // 30..130 give an intersection of 30..100, so xBounds becomes {30,30,100,130} and dirtyRect
      // spans 30..100.
      if ((this.renderedRect.left != this.renderingRect.left || this.renderedRect.right != this.renderingRect.right || this.renderedRect.top != this.renderingRect.top || this.renderedRect.bottom != this.renderingRect.bottom) && this.renderingRect.intersect(this.renderedRect)) {
         this.xBounds[0] = this.renderingRect.left;
         this.xBounds[1] = this.renderingRect.right;
         this.xBounds[2] = this.renderedRect.left;
         this.xBounds[3] = this.renderedRect.right;
         this.yBounds[0] = this.renderingRect.top;
         this.yBounds[1] = this.renderingRect.bottom;
         this.yBounds[2] = this.renderedRect.top;
         this.yBounds[3] = this.renderedRect.bottom;
         Arrays.sort(this.xBounds);
         Arrays.sort(this.yBounds);
         this.dirtyRect.set(this.xBounds[1], this.yBounds[1], this.xBounds[2], this.yBounds[2]);
      } else if ((backgroundRect.left != this.renderingRect.left || backgroundRect.right != this.renderingRect.right || backgroundRect.top != this.renderingRect.top || backgroundRect.bottom != this.renderingRect.bottom) && this.renderingRect.intersect(backgroundRect)) {
         this.xBounds[0] = this.renderingRect.left;
         this.xBounds[1] = this.renderingRect.right;
         this.xBounds[2] = backgroundRect.left;
         this.xBounds[3] = backgroundRect.right;
         this.yBounds[0] = this.renderingRect.top;
         this.yBounds[1] = this.renderingRect.bottom;
         this.yBounds[2] = backgroundRect.top;
         this.yBounds[3] = backgroundRect.bottom;
         Arrays.sort(this.xBounds);
         Arrays.sort(this.yBounds);
         this.dirtyRect.set(this.xBounds[1], this.yBounds[1], this.xBounds[2], this.yBounds[2]);
      } else {
         // Nothing is reusable when both rects match the view or neither overlaps it.
         this.dirtyRect.setEmpty();
      }

   }

   private float getPointHitRadius() {
      // Hit radius for taps in buildHitEnvelope, converted to pixels and rounded.
      return SymbolStyles.toRoundedPixels(5, 2.0F);
   }

   private float getEnvelopeRadius() {
      // Smaller radius used by buildSelectEnvelope for search-at-point queries.
      return SymbolStyles.toRoundedPixels(5, 1.2F);
   }

   public PointGeometry getCenterGeometry() {
      // Reads the viewport without its lock; setSpatialReference calls this while already holding
      // it.
      return new PointGeometry(this.viewport.getCoordSystem(), this.viewport.getCenterX(), this.viewport.getCenterY());
   }

   public double getCenterX() {
      // Reads under the viewport lock so a concurrent translate or setCenterPoint cannot be seen
      // half-applied.
      synchronized (this.viewport.lock) {
         return this.viewport.getCenterX();
      }
   }

   public double getCenterY() {
      synchronized (this.viewport.lock) {
         return this.viewport.getCenterY();
      }
   }

   /**
    * Finds the first TileRequest among the manager's layers and asks its tile scheme for the level
    * at the current resolution. Returns 0 when there is no manager, no tile layer, or an exception
    * occurs.
    */
   public float getTileScale() {
      try {
         if (this.layerManager == null) {
            return 0.0F;
         }

         for (Selectable layer : this.layerManager.getAllLayers()) {
            if (layer instanceof TileRequest) {
               return ((TileRequest) layer).getTileScheme().getLevelForResolution(this.getViewport().getResolution());
            }
         }
      } catch (Exception e) {
         MapControl.logException(e);
      }

      return 0.0F;
   }

   public double getMapScale() {
      synchronized (this.viewport.lock) {
         return this.viewport.getScale();
      }
   }

   public List<HitResult> getAllHitResults() {
      // Source 0 selects feature-layer hits, keeping only those whose row still exists.
      return this.findHitResults(0);
   }

   public DirectionOverlay getDirectionOverlay() {
      return this.directionOverlay;
   }

   public VertexEditTool getVertexEditTool() {
      return this.vertexEditTool;
   }

   public SpatialReference getSpatialRef() {
      return this.spatialRef;
   }

   public List<Selectable> getOverlays() {
      return this.overlays;
   }

   public int getRenderState() {
      return this.renderState;
   }

   public PhotoWallOverlay getPhotoWall() {
      return this.photoWall;
   }

   public RenderBuffer getCacheBuffer() {
      return this.cacheBuffer;
   }

   /**
    * Runs one pk_uid query per selected feature-layer item and adds the first row of each result.
    * An exception stops the loop and returns the rows gathered so far.
    */
   public List<DataRow> getSelectedRows() {
      List<DataRow> rows = new ArrayList<>();

      try {
         for (HitResult hit : this.collectHitResults(0)) {
            if (!(hit.getLayer() instanceof FeatureLayer)) {
               continue;
            }
            TableDefinition table = ((FeatureLayer) hit.getLayer()).getDataset();
            if (table == null) {
               continue;
            }
            rows.add(table.queryWhere("*", "pk_uid=" + hit.getId()).getRow(0));
         }
      } catch (Exception e) {
         MapControl.logException(e);
      }

      return rows;
   }

   public RenderBuffer getCompositeBuffer() {
      return this.compositeBuffer;
   }

   public RenderBuffer getBackgroundBuffer() {
      return this.backgroundBuffer;
   }

   public MapViewport getViewport() {
      return this.viewport;
   }

   public ImageOverlay getImageOverlay() {
      return this.imageOverlay;
   }

   public UndoManager getUndoManager() {
      return this.undoManager;
   }

   /**
    * Returns an empty list when no layer manager is set.
    */
   public List<CachedTileLayer> getVisibleTileLayers() {
      return this.layerManager == null ? new ArrayList<>() : this.layerManager.getVisibleLayers();
   }

   public Envelope getMapBounds() {
      synchronized (this.viewport.lock) {
         return this.viewport.getMapBounds();
      }
   }

   /**
    * Filters the manager's layers down to CachedTileLayer instances, keeping their order.
    */
   public List<CachedTileLayer> getCachedTileLayers() {
      List<CachedTileLayer> result = new ArrayList<>();

      try {
         List<Selectable> layers = this.getAllLayerList();

         for (int i = 0; i < layers.size(); ++i) {
            Selectable layer = layers.get(i);
            if (layer instanceof CachedTileLayer) {
               result.add((CachedTileLayer) layer);
            }
         }
      } catch (Exception e) {
         MapControl.logException(e);
      }

      return result;
   }

   /**
    * Returns true as soon as any selectable feature layer in the overlays, then the data layers,
    * holds at least one item.
    */
   public boolean hasTrackPoints() {
      try {
         for (int i = this.overlays.size() - 1; i >= 0; --i) {
            Selectable layer = this.overlays.get(i);
            if (layer.isSelectable() && layer instanceof FeatureLayer && ((FeatureLayer) layer).getItems().size() > 0) {
               return true;
            }
         }

         for (int i = this.dataLayers.size() - 1; i >= 0; --i) {
            Selectable layer = this.dataLayers.get(i);
            if (layer.isSelectable() && layer instanceof FeatureLayer && ((FeatureLayer) layer).getItems().size() > 0) {
               return true;
            }
         }
      } catch (Exception e) {
         MapControl.logException(e);
      }

      return false;
   }

   /**
    * The try wraps the whole loop, so an exception in one listener skips every listener not yet
    * reached.
    */
   public void fireRenderEnd() {
      try {
         for (Map.Entry<RenderListener, RenderListener> entry : this.renderListeners.entrySet()) {
            entry.getValue().onRenderEnd();
         }
      } catch (Exception e) {
         MapControl.logException(e);
      }

   }

   public void fireRenderStart() {
      try {
         for (Map.Entry<RenderListener, RenderListener> entry : this.renderListeners.entrySet()) {
            entry.getValue().onRenderStart();
         }
      } catch (Exception e) {
         MapControl.logException(e);
      }

   }

   public void fireRenderCancel() {
      try {
         for (Map.Entry<RenderListener, RenderListener> entry : this.renderListeners.entrySet()) {
            entry.getValue().onRenderCancel();
         }
      } catch (Exception e) {
         MapControl.logException(e);
      }

   }

   public void postInvalidate() {
      // Throws a NullPointerException when no listener was set through setRefreshListener; most
      // callers catch and log it.
      Logger.logMessage("", "Refresh Track GeoMap-postMapControlInvalidate.");
      this.refreshListener.refresh();
   }

   public void reRedrawUseCache() {
      // Schedules a draw from the existing layer data only; no queries or tile requests are made.
      try {
         Logger.logMessage("", "Refresh Track GeoMap-reRedrawUseCache.");
         this.redraw();
      } catch (Exception e) {
         MapControl.logException(e);
      }

   }

   /**
    * Hands this view to the render pool, where performTask runs; the pool's discard policy keeps
    * at most one pass waiting.
    */
   public void submitRender() {
      try {
         if (this.renderState == 0) {
            this.renderPool.execute(this);
         }
      } catch (Exception e) {
         MapControl.logException(e);
      }

   }

   public void cancelPendingRequests() {
      // Advances the request queue's id.
      this.requestQueue.nextId();
   }

   /**
    * Queues a tile pass built with the no-argument constructor, which clears the tile and
    * background buffers instead of reprojecting the previous composite.
    */
   public void submitTileCache() {
      try {
         if (this.renderState == 0) {
            DrawTileCacheTask task = new DrawTileCacheTask();
            this.tileCachePool.execute(task);
         }
      } catch (Exception e) {
         MapControl.logException(e);
      }

   }

   /**
    * Created once and appended to the overlays, so it draws above anything added earlier.
    */
   public void ensureVertexEditTool() {
      if (this.vertexEditTool == null) {
         this.vertexEditTool = new VertexEditTool(this);
         this.overlays.add(this.vertexEditTool);
      }

   }

   /**
    * Clears the track, detaches it and nulls the field, so ensureTrackOverlay will build a fresh
    * one.
    */
   public void disposeTrackOverlay() {
      try {
         if (this.trackOverlay != null) {
            this.trackOverlay.clearTrack();
            this.overlays.remove(this.trackOverlay);
            this.trackOverlay = null;
         }
      } catch (Exception e) {
         MapControl.logException(e);
      }

   }

   /**
    * Resets and detaches the measure overlay but keeps the instance, so addMeasureOverlay puts the
    * same object back.
    */
   public void disposeMeasureOverlay() {
      if (this.measureOverlay != null) {
         this.measureOverlay.reset();
         this.overlays.remove(this.measureOverlay);
      }

   }

   public void disposeNavArrow() {
      if (this.navArrowOverlay != null) {
         this.navArrowOverlay.hide();
         this.overlays.remove(this.navArrowOverlay);
         this.navArrowOverlay = null;
      }

   }

   /**
    * Empties the list in place without disposing the layers; unload disposes them first.
    */
   public void clearDataLayers() {
      try {
         if (this.dataLayers == null) {
            this.dataLayers = new ArrayList<>();
         }

         this.dataLayers.clear();
      } catch (Exception e) {
         MapControl.logException(e);
      }

   }

   public void disposeDirectionOverlay() {
      try {
         if (this.directionOverlay != null) {
            this.directionOverlay.hide();
            this.overlays.remove(this.directionOverlay);
            this.directionOverlay = null;
         }
      } catch (Exception e) {
         MapControl.logException(e);
      }

   }

   /**
    * Delegates to checkSelectionState(false): every SelectableList gets clearItems and every
    * cached tile layer gets consumeItems, with no render-end event. Returns true if any of those
    * calls returned true.
    */
   public boolean hasSelection() {
      return this.checkSelectionState(false);
   }

   public void removeVertexEditTool() {
      if (this.vertexEditTool != null) {
         this.overlays.remove(this.vertexEditTool);
         this.vertexEditTool = null;
      }

   }

   /**
    * Detaches the shape overlay but keeps the field, so setShapeOverlay with null replaces it with
    * a new instance.
    */
   public void removeShapeOverlay() {
      if (this.shapeOverlay != null) {
         this.overlays.remove(this.shapeOverlay);
      }

   }

   /**
    * After this, drawImageOverlay draws nothing until ensureImageOverlay builds a new one.
    */
   public void clearImageOverlay() {
      if (this.imageOverlay != null) {
         this.imageOverlay = null;
      }

   }

   /**
    * Disposes the feature layers but leaves them in the list; clearDataLayers removes them.
    */
   public void disposeDataLayers() {
      if (this.dataLayers != null) {
         for (Selectable layer : this.dataLayers) {
            if (layer instanceof FeatureLayer) {
               ((FeatureLayer) layer).dispose();
            }
         }
      }
   }

   /**
    * Persists center, coordinate-system code and scale for the next start. Nothing is saved when
    * scale is NaN or 0, or when both center coordinates are NaN or 0. Example: center (0, 35) is
    * saved, while (0, 0) is skipped.
    */
   public void saveMapState() {
      try {
         double scale = this.getMapScale();
         double centerX = this.getCenterX();
         double centerY = this.getCenterY();
         if (Double.isNaN(scale) || scale == 0.0D || (Double.isNaN(centerX) || centerX == 0.0D) && (Double.isNaN(centerY) || centerY == 0.0D)) {
            return;
         }
         MapSettings settings = MapSettings.getInstanceNoContext();
         settings.saveMapCenter(centerX, centerY, this.getViewSpatialRef().getCode());
         settings.saveMapScale(scale);
      } catch (Exception e) {
         MapControl.logException(e);
      }

   }

   /**
    * Locks the cache buffer, then the draw buffer, and copies the finished frame across. Any other
    * code that nests these two locks must use the same order to avoid deadlock. The view is
    * invalidated after the copy.
    */
   public void copyToRenderedCache() {
      try {
         Logger.logMessage("", "Refresh Track GeoMap-copyToRenderedCache.");
         long startTime = System.currentTimeMillis();
         synchronized (this.cacheBuffer.lock) {
            synchronized (this.drawBuffer.lock) {
               this.cacheBuffer.clearCanvas();
               this.cacheBuffer.replaceFrom(this.drawBuffer);
            }
         }

         Logger.logMessage("", "Refresh Track GeoMap-copyToRenderedCache. Draw run time = " + (System.currentTimeMillis() - startTime) + ".");
         this.postInvalidate();
      } catch (Exception e) {
         MapControl.logException(e);
      }

   }

   public List<FeatureLayer> getDataFeatureLayers() {
      List<FeatureLayer> result = new ArrayList<>();

      try {
         for (Selectable layer : this.dataLayers) {
            if (layer instanceof FeatureLayer) {
               result.add((FeatureLayer) layer);
            }
         }
      } catch (Exception e) {
         MapControl.logException(e);
      }

      return result;
   }

   public Bitmap getCacheBitmap() {
      return this.cacheBuffer.getBitmap();
   }

   /**
    * True unless setInactive(true) was called.
    */
   public boolean isRenderActive() {
      return !this.inactive;
   }

   public SpatialReference getViewSpatialRef() {
      synchronized (this.viewport.lock) {
         return this.viewport.getCoordSystem();
      }
   }

   /**
    * Returns enabled data layers of any type, not only feature layers.
    */
   public List<Selectable> getSelectableLayers() {
      List<Selectable> result = new ArrayList<>();

      try {
         for (Selectable layer : this.dataLayers) {
            if (layer.isEnabled()) {
               result.add(layer);
            }
         }
      } catch (Exception e) {
         MapControl.logException(e);
      }

      return result;
   }

   public String getCurrentLayerName() {
      return this.currentLayerName;
   }

   /**
    * Collects labels of active feature layers, overlays first and then data layers; duplicate
    * labels are kept.
    */
   public ArrayList<String> getActiveLayerNames() {
      ArrayList<String> names = new ArrayList<>();

      try {
         for (int i = 0; i < this.overlays.size(); ++i) {
            Selectable layer = this.overlays.get(i);
            if (layer instanceof FeatureLayer) {
               FeatureLayer featureLayer = (FeatureLayer) layer;
               if (featureLayer.isActive()) {
                  names.add(featureLayer.getLabel());
               }
            }
         }

         for (int i = 0; i < this.dataLayers.size(); ++i) {
            Selectable layer = this.dataLayers.get(i);
            if (layer instanceof FeatureLayer) {
               FeatureLayer featureLayer = (FeatureLayer) layer;
               if (featureLayer.isActive()) {
                  names.add(featureLayer.getLabel());
               }
            }
         }
      } catch (Exception e) {
         MapControl.logException(e);
      }

      return names;
   }

   public List<FeatureLayer> getEnabledFeatureLayers() {
      List<FeatureLayer> result = new ArrayList<>();

      try {
         for (Selectable layer : this.dataLayers) {
            if (layer instanceof FeatureLayer && layer.isEnabled()) {
               result.add((FeatureLayer) layer);
            }
         }
      } catch (Exception e) {
         MapControl.logException(e);
      }

      return result;
   }

   public Envelope getDataBounds() {
      // Passing false also counts visible feature and online tile layers from the manager.
      return this.computeBounds(false);
   }

   public GpsManager getGpsManager() {
      return this.gpsManager;
   }

   public MarkerOverlay getMarkerOverlay() {
      return this.markerOverlay;
   }

   public TrackOverlay getTrackOverlay() {
      return this.trackOverlay;
   }

   public HashMap<String, GeometryOverlay> getOverlayMap() {
      return this.overlayMap;
   }

   public NavigationOverlay getNavigationOverlay() {
      return this.navigationOverlay;
   }

   /**
    * Queues a tile pass that reprojects the previous composite into the tile buffers before
    * redrawing tiles, unlike submitTileCache.
    */
   public void scheduleTileCache(TileIndex tileIndex) {
      try {
         if (this.renderState == 0) {
            DrawTileCacheTask task = new DrawTileCacheTask(tileIndex);
            this.tileCachePool.execute(task);
         }
      } catch (Exception e) {
         MapControl.logException(e);
      }

   }

   /**
    * Matches the layer's source name case-insensitively and returns the first match; null when
    * none matches or an exception occurs.
    */
   public FeatureLayer findFeatureLayer(String tableName) {
      try {
         for (Selectable layer : this.dataLayers) {
            if (layer instanceof FeatureLayer) {
               FeatureLayer featureLayer = (FeatureLayer) layer;
               if (featureLayer.getSource().getName().equalsIgnoreCase(tableName)) {
                  return featureLayer;
               }
            }
         }
      } catch (Exception e) {
         MapControl.logException(e);
      }

      return null;
   }

   /**
    * Rebuilds the overlay after clearImageOverlay, and sets the control on every call, not only on
    * creation.
    */
   public ImageOverlay ensureImageOverlay(MapControl control) {
      if (this.imageOverlay == null) {
         this.imageOverlay = new ImageOverlay(this.context);
      }

      this.imageOverlay.setMapControl(control);
      return this.imageOverlay;
   }

   public void redraw() {
      // Always uses the live viewport.
      this.scheduleRender(this.viewport);
   }

   public void setInactive(boolean inactive) {
      this.inactive = inactive;
   }

   public PointGeometry screenToGeo(PointF point) {
      return this.viewport.screenToPoint(point);
   }

   public void ensureNavArrow() {
      if (this.navArrowOverlay == null) {
         this.navArrowOverlay = new NavArrowOverlay(this.context, this);
         this.overlays.add(this.navArrowOverlay);
      }

   }

   /**
    * Checked at the start of performTask.
    */
   public void setRenderPaused(boolean renderPaused) {
      this.renderPaused = renderPaused;
   }

   public void setTrackColor(int color) {
      if (this.getTrackOverlay() != null) {
         this.trackOverlay.setColor(color);
      }

   }

   public void dispatchTrackInt(int value) {
      if (this.getTrackOverlay() != null) {
         this.trackOverlay.onIntEvent(value);
      }

   }

   /**
    * Removes the overlay from both the overlay list and the path map.
    */
   public void removeOverlay(String key) {
      try {
         if (this.overlayMap.containsKey(key)) {
            this.overlays.remove(this.overlayMap.get(key));
            this.overlayMap.remove(key);
         }
      } catch (Exception e) {
         MapControl.logException(e);
      }

   }

   public void dispatchTrackCount(int count) {
      if (this.getTrackOverlay() != null) {
         this.trackOverlay.onCountEvent(count);
      }

   }

   /**
    * Sizes the info panel's text from the display density and draws it yellow and anti-aliased.
    */
   private void initTextPaint(Context context) {
      Log.d("GeoMap", "initLogData() <===>初始化数据");

      try {
         // Offsets, line height and text size are multiplied by the display density, so they
         // scale with the screen's density.
         float density = context.getResources().getDisplayMetrics().density;
         // Example at density 2.0: text starts 20 px from the left, lines are 36 px apart, the
         // first baseline is at 120 px and the text size is 28 px.
         this.textLeft = (int) (10.0F * density);
         this.lineHeight = (int) (18.0F * density);
         this.infoTop = (int) (60.0F * density);
         this.infoPaint = new Paint();
         this.infoPaint.setTextSize(density * 14.0F);
         this.infoPaint.setAntiAlias(true);
         this.infoPaint.setColor(Color.YELLOW);
      } catch (Exception e) {
         MapControl.logException(e);
      }

   }

   /**
    * Builds a square of side twice the select radius around the screen point and converts two
    * opposite corners to map coordinates. include grows the envelope, so the y flip between screen
    * and map does not matter. On failure an empty envelope in the view's reference is returned.
    */
   public Envelope buildSelectEnvelope(PointF point) {
      try {
         float x = point.x;
         float y = point.y;
         float radius = this.getEnvelopeRadius();
         PointF topLeft = new PointF(x - radius, y - radius);
         PointGeometry first = this.getViewport().screenToPoint(topLeft);
         PointF bottomRight = new PointF(x + radius, y + radius);
         PointGeometry second = this.getViewport().screenToPoint(bottomRight);
         Envelope envelope = new Envelope(this.getViewSpatialRef());
         envelope.include(first.getX(), first.getY());
         envelope.include(second.getX(), second.getY());
         return envelope;
      } catch (Exception e) {
         MapControl.logException(e);
         return new Envelope(this.getViewSpatialRef());
      }
   }

   public void setRefreshListener(MapRefreshListener listener) {
      this.refreshListener = listener;
   }

   /**
    * Detaches any previous wall by removing its render listener and overlay entry and pausing it.
    * The new wall gets the stored callback only if one was set earlier, and goes to index 0 so it
    * draws beneath the other overlays. It is skipped when a PhotoWallOverlay is still listed. Its
    * render listener is registered by enableOverlay, not here.
    */
   public void setPhotoWall(PhotoWallOverlay wall) {
      try {
         if (this.photoWall != null) {
            this.removeRenderListener((RenderListener) this.photoWall);
            this.removeFromOverlays(this.photoWall);
            this.photoWall.pauseWall();
            this.photoWall = null;
         }

         if (wall != null) {
            this.photoWall = wall;
            if (this.photoWallCallback != null) {
               wall.setPhotoWallCallback(this.photoWallCallback);
            }

            boolean present = false;

            for (int i = 0; i < this.overlays.size(); ++i) {
               if (this.overlays.get(i) instanceof PhotoWallOverlay) {
                  present = true;
                  break;
               }
            }

            if (!present) {
               this.overlays.add(0, wall);
            }

            wall.resumeWall();
         }
      } catch (Exception e) {
         MapControl.logException(e);
      }

   }

   /**
    * Ignores an overlay already present, so each overlay is drawn once.
    */
   public void addOverlay(Selectable overlay) {
      try {
         if (!this.overlays.contains(overlay)) {
            this.overlays.add(overlay);
         }
      } catch (Exception e) {
         MapControl.logException(e);
      }

   }

   public void setNavArrowTarget(PointGeometry target) {
      if (this.navArrowOverlay != null) {
         this.navArrowOverlay.setTarget(target);
      }

   }

   /**
    * Draws in list order, so later overlays appear on top.
    */
   public void drawOverlays(Canvas canvas, MapViewport mapState) {
      try {
         for (int i = 0; i < this.overlays.size(); ++i) {
            this.drawLayer(canvas, mapState, this.overlays.get(i), null);
         }
      } catch (Exception e) {
         MapControl.logException(e);
      }

   }

   public void setGeometryColor(int color) {
      for (Selectable layer : this.overlays) {
         if (layer instanceof GeometryOverlay) {
            ((GeometryOverlay) layer).setColor(color);
         }
      }

   }

   /**
    * Draws only feature labels; drawDataLayers uses it as its last pass so labels sit above all
    * features.
    */
   private void drawOverlayIfFeature(Canvas canvas, MapViewport mapState, Selectable layer, Cancelable cancelable) {
      try {
         if (layer instanceof FeatureLayer) {
            ((FeatureLayer) layer).drawLabels(canvas, mapState, cancelable);
         }
      } catch (Exception e) {
         MapControl.logException(e);
      }

   }

   public void drawImageOverlay(Canvas canvas, MapViewport mapState) {
      // Reads the field once into a local, so a clearImageOverlay between the check and the draw
      // cannot null it.
      ImageOverlay overlay = this.imageOverlay;
      if (overlay != null) {
         overlay.draw(canvas, mapState, null);
      }

   }

   /**
    * Changes the zoom, invalidates and notifies while holding the viewport lock, then queues the
    * render pass after releasing it.
    */
   public void zoomIn() {
      try {
         synchronized (this.viewport.lock) {
            Logger.logMessage("", "Refresh Track GeoMap-ZoomIn.");
            this.viewport.zoomOut();
            this.postInvalidate();
            this.fireRenderStart();
         }

         this.submitRender();
      } catch (Exception e) {
         MapControl.logException(e);
      }

   }

   public void removeFromOverlays(Selectable overlay) {
      // Removes without disposing or nulling the matching field.
      this.overlays.remove(overlay);
   }

   public void setCurrentLayerName(String layerName) {
      // findLayerByLabel returns null for an unknown label, and the setActive call then throws
      // uncaught; setEditLayerName is the null-checked variant.
      this.currentLayerName = layerName;
      this.findLayerByLabel(this.currentLayerName).setActive(true);
   }

   /**
    * Dispatches on type in a fixed order, so a layer matching several types takes the first
    * branch. Tile layers ignore the canvas and draw into tileBuffer, limited by dirtyRect.
    */
   private void drawLayer(Canvas canvas, MapViewport mapState, Selectable layer, Cancelable cancelable) {
      try {
         if (layer instanceof FeatureLayer) {
            ((FeatureLayer) layer).draw(canvas, mapState, cancelable);
         } else if (layer instanceof CachedTileLayer) {
            ((CachedTileLayer) layer).drawTiles(this.tileBuffer, this.dirtyRect);
         } else if (layer instanceof OnlineTileLayer) {
            ((OnlineTileLayer) layer).drawTiles(this.tileBuffer, this.dirtyRect);
         } else if (layer instanceof TrackOverlay) {
            ((TrackOverlay) layer).draw(canvas, mapState, cancelable);
         } else if (layer instanceof GeometryOverlay) {
            ((GeometryOverlay) layer).draw(canvas, mapState, cancelable);
         } else {
            layer.draw(canvas, this.viewport, cancelable);
         }
      } catch (Exception e) {
         MapControl.logException(e);
      }

   }

   public void setGpsManager(GpsManager gpsManager) {
      this.gpsManager = gpsManager;
   }

   public void setRenderState(int renderState) {
      // Any value other than 0 stops submitRender and the tile-cache submissions from queuing
      // work.
      this.renderState = renderState;
   }

   /**
    * Case-insensitive match on the feature layer's label among data layers only.
    */
   public FeatureLayer findDataLayerByLabel(String label) {
      try {
         for (Selectable layer : this.dataLayers) {
            if (layer instanceof FeatureLayer) {
               FeatureLayer featureLayer = (FeatureLayer) layer;
               if (featureLayer.getLabel().equalsIgnoreCase(label)) {
                  return featureLayer;
               }
            }
         }
      } catch (Exception e) {
         MapControl.logException(e);
      }

      return null;
   }

   /**
    * Unions the extents of candidate layers into one envelope in the first candidate's reference;
    * later extents are transformed into it. Zero marks an unset bound, so a coordinate exactly 0
    * is ignored. Example: x ranges 10..20 and 5..15 give 5..20. When every bound stays 0, the
    * fixed WGS84 fallback below is returned.
    */
   public Envelope computeBounds(boolean dataLayersOnly) {
      Envelope bounds = new Envelope(SpatialReference.wgs84(), 115.7D, 117.4D, 39.4D, 41.6D);

      try {
         List<Selectable> candidates = new ArrayList<>();

         for (int i = 0; i < this.dataLayers.size(); ++i) {
            Selectable layer = this.dataLayers.get(i);
            // Both checks run, so a layer that is both a FeatureLayer and a TileRequest is added
            // twice, which does not change the union.
            if (layer instanceof FeatureLayer) {
               candidates.add(layer);
            }

            if (layer instanceof TileRequest) {
               candidates.add(layer);
            }
         }

         if (!dataLayersOnly) {
            List<Selectable> layers = this.getAllLayerList();

            for (int i = 0; i < layers.size(); ++i) {
               Selectable layer = layers.get(i);
               if (layer.isVisible()) {
                  if (layer instanceof FeatureLayer) {
                     candidates.add(layer);
                  }

                  if (layer instanceof OnlineTileLayer) {
                     candidates.add(layer);
                  }
               }
            }
         }

         SpatialReference reference = null;
         double minX = 0.0D;
         double maxX = 0.0D;
         double minY = 0.0D;
         double maxY = 0.0D;

         for (int i = 0; i < candidates.size(); ++i) {
            Envelope envelope = candidates.get(i).getGeometry();
            if (envelope != null) {
               double layerMinX = envelope.getXMin();
               double layerMinY = envelope.getYMin();
               double layerMaxX = envelope.getXMax();
               double layerMaxY = envelope.getYMax();
               // The first envelope fixes the reference even when all its bounds are 0.
               if (reference == null) {
                  reference = envelope.getSpatialReference();
                  if (layerMinX != 0.0D) {
                     minX = layerMinX;
                  }

                  if (layerMaxX != 0.0D) {
                     maxX = layerMaxX;
                  }

                  if (layerMinY != 0.0D) {
                     minY = layerMinY;
                  }

                  if (layerMaxY != 0.0D) {
                     maxY = layerMaxY;
                  }
               } else if (layerMinX != 0.0D || layerMinY != 0.0D || layerMaxX != 0.0D || layerMaxY != 0.0D) {
                  if (!reference.equals(envelope.getSpatialReference())) {
                     Envelope transformed = SpatialReference.transformEnvelope(envelope.getSpatialReference(), reference, envelope);
                     layerMinX = transformed.getXMin();
                     layerMinY = transformed.getYMin();
                     layerMaxX = transformed.getXMax();
                     layerMaxY = transformed.getYMax();
                  }

                  if ((minX == 0.0D || minX > layerMinX) && layerMinX != 0.0D) {
                     minX = layerMinX;
                  }

                  if ((minY == 0.0D || minY > layerMinY) && layerMinY != 0.0D) {
                     minY = layerMinY;
                  }

                  if (maxX < layerMaxX && layerMaxX != 0.0D) {
                     maxX = layerMaxX;
                  }

                  if (maxY < layerMaxY && layerMaxY != 0.0D) {
                     maxY = layerMaxY;
                  }
               }
            }
         }

         // The union replaces the fallback only when at least one bound was set.
         if (minX != 0.0D || maxX != 0.0D || minY != 0.0D || maxY != 0.0D) {
            bounds = new Envelope(reference, minX, maxX, minY, maxY);
         }
      } catch (Exception e) {
         MapControl.logException(e);
      }

      return bounds;
   }

   /**
    * Builds each RenderTask from the live viewport with a fresh id from renderExecutor; nothing is
    * scheduled until the draw buffer is initialized.
    */
   public void scheduleRender(MapViewport mapState) {
      try {
         if (this.isBufferReady()) {
            int renderId = this.renderExecutor.nextId();
            RenderTask task = new RenderTask(renderId, this.viewport);
            this.renderExecutor.execute(task);
         }
      } catch (Exception e) {
         MapControl.logException(e);
      }

   }

   /**
    * Draws the data layers into the draw buffer while holding its lock, checking for cancellation
    * before clearing, after setting state and after drawing. Any cancel returns early, which
    * leaves the cache buffer holding the previous frame. Only a finished draw is copied to the
    * cache and followed by saveMapState, both after the lock is released.
    */
   void drawMapInCache(MapViewport mapState, Cancelable cancelable) {
      try {
         Logger.logMessage("", "Refresh Track GeoMap-drawMapInCache. current renderID = " + ((CancelToken) cancelable).currentRenderId() + " last renderID = " + ((CancelToken) cancelable).lastRenderId());
         long startTime = System.currentTimeMillis();
         synchronized (this.drawBuffer.lock) {
            if (cancelable != null && cancelable.isCanceled()) {
               Logger.logMessage("", "Refresh Track GeoMap-drawMapInCache. Break1.");
               return;
            }

            this.drawBuffer.clearCanvas();
            this.drawBuffer.setMapState(mapState);
            CancelToken token = (CancelToken) cancelable;
            // Stamps the frame with the token's current render id.
            this.drawBuffer.setRevision(token.currentRenderId());
            long backgroundTime = System.currentTimeMillis();
            Logger.logMessage("", "Refresh Track GeoMap-drawMapInCache. Draw BackGround run time = " + (backgroundTime - startTime) + ".");
            if (cancelable != null && cancelable.isCanceled()) {
               Logger.logMessage("", "Refresh Track GeoMap-drawMapInCache. current renderID = " + ((CancelToken) cancelable).currentRenderId() + " last renderID = " + ((CancelToken) cancelable).lastRenderId());
               Logger.logMessage("", "Refresh Track GeoMap-drawMapInCache. Break2.");
               return;
            }

            this.drawDataLayers(this.drawBuffer.getCanvas(), this.drawBuffer.getMapState(), cancelable);
            Logger.logMessage("", "Refresh Track GeoMap-drawMapInCache. Draw Layers run time = " + (System.currentTimeMillis() - backgroundTime) + ".");
            if (cancelable != null && cancelable.isCanceled()) {
               Logger.logMessage("", "Refresh Track GeoMap-drawMapInCache. current renderID = " + ((CancelToken) cancelable).currentRenderId() + " last renderID = " + ((CancelToken) cancelable).lastRenderId());
               Logger.logMessage("", "Refresh Track GeoMap-drawMapInCache. Break2.");
               return;
            }
         }

         long drawEndTime = System.currentTimeMillis();
         Logger.logMessage("", "Refresh Track GeoMap-drawMapInCache. Draw run time = " + (drawEndTime - startTime) + ".");
         this.copyToRenderedCache();
         this.saveMapState();
         Logger.logMessage("", "Refresh Track GeoMap-drawMapInCache. copy+save time = " + (System.currentTimeMillis() - drawEndTime) + ".");
      } catch (Exception e) {
         MapControl.logException(e);
      }

   }

   /**
    * Same sequence as zoomIn: viewport change, invalidate and notify under the lock, then the
    * render pass is queued outside it.
    */
   public void zoomOut() {
      try {
         synchronized (this.viewport.lock) {
            Logger.logMessage("", "Refresh Track GeoMap-ZoomOut.");
            this.viewport.zoomIn();
            this.postInvalidate();
            this.fireRenderStart();
         }

         this.submitRender();
      } catch (Exception e) {
         MapControl.logException(e);
      }

   }

   public PointGeometry screenToMap(float x, float y) {
      return this.viewport.screenToMap(x, y);
   }

   public void setMeasureMode(int mode) {
      MeasureOverlay overlay = this.measureOverlay;
      if (overlay != null) {
         overlay.setMode(mode);
      }

   }

   public void addMeasurePoint(PointGeometry point) {
      // Needs addMeasureOverlay first; before that measureOverlay is null and this throws.
      this.measureOverlay.addPoint(point);
   }

   /**
    * A photo-wall item under the point wins first. Then overlays are checked top-down, then data
    * layers in list order, and the first label found is returned; null on a miss.
    */
   public HitResult hitTestAt(PointF point) {
      try {
         if (this.photoWall != null && this.photoWall.findItemAt(point.x, point.y) != null) {
            return emptyHit;
         }

         for (int i = this.overlays.size() - 1; i >= 0; --i) {
            Selectable layer = this.overlays.get(i);
            if (layer instanceof FeatureLayer && layer.isSelectable() && layer.isVisible(this.viewport)) {
               HitResult hit = ((FeatureLayer) layer).findLabelAt(point);
               if (hit != null) {
                  return hit;
               }
            }
         }

         for (int i = 0; i < this.dataLayers.size(); ++i) {
            Selectable layer = this.dataLayers.get(i);
            if (layer instanceof FeatureLayer && layer.isSelectable() && layer.isVisible(this.viewport)) {
               HitResult hit = ((FeatureLayer) layer).findLabelAt(point);
               if (hit != null) {
                  return hit;
               }
            }
         }
      } catch (Exception e) {
         MapControl.logException(e);
      }

      return null;
   }

   public PointF geoToScreen(PointGeometry point) {
      return this.viewport.pointToScreen(point);
   }

   /**
    * Pans and notifies listeners but queues no render pass; callers such as zoomAt rely on a later
    * submitRender.
    */
   public void moveFast(float dx, float dy) {
      try {
         Logger.logMessage("", "Refresh Track GeoMap-moveFast.moveXPixels = " + dx + "   moveYPixels = " + dy);
         synchronized (this.viewport.lock) {
            this.viewport.pan(dx, dy);
            this.fireRenderStart();
         }
      } catch (Exception e) {
         MapControl.logException(e);
      }

   }

   /**
    * Looks up a row by PK_UID in the layer's dataset and returns the first row. Returns null for
    * non-feature layers, layers without a dataset, no match, or an exception.
    */
   private DataRow queryRowByPk(Selectable layer, String pkUid) {
      try {
         if (!(layer instanceof FeatureLayer)) {
            return null;
         }

         TableDefinition table = ((FeatureLayer) layer).getDataset();
         if (table == null) {
            return null;
         }

         ArrayList<DataRow> rows = table.queryWhere("*", "PK_UID = '" + pkUid + "'").getRows();
         if (rows != null && rows.size() != 0) {
            return rows.get(0);
         }

         return null;
      } catch (Exception e) {
         MapControl.logException(e);
         return null;
      }
   }

   public void addDataLayer(Selectable layer) {
      this.dataLayers.add(layer);
   }

   @Override
   public void performTask(Context context) throws Exception {
      // With rendering paused no request id is taken, so earlier queries keep their id.
      if (this.renderPaused) {
         return;
      }

      // countRenderable uses the same hitTest-or-isVisible test and FeatureLayer filter as the
      // three loops below. The counter starts at the number of queries actually queued, so the two
      // must stay in step.
      int renderableCount = this.countRenderable();
      // One counter shared by every MapDataRequest of this pass.
      AtomicInteger pending = new AtomicInteger();
      pending.set(renderableCount);
      // A fresh id per pass tags every tile request and query queued below.
      int requestId = this.requestQueue.nextId();
      // Cloned per layer so each query can change its where clause without affecting the others.
      QueryParams snapshot = this.viewport.toSnapshot();
      List<Selectable> layers = this.getAllLayerList();
      if (this.layerManager != null) {
         // Drops pending tile downloads before requesting tiles for the new view.
         this.layerManager.clearDownloadQueue();
      }

      boolean queued = false;
      for (int i = 0; i < layers.size(); ++i) {
         Selectable layer = layers.get(i);
         if (layer.hitTest(this.viewport) || layer.isVisible(this.viewport)) {
            // A layer can request tiles and also be queried below when it is a FeatureLayer as
            // well.
            if (layer instanceof TileRequest) {
               TileRequest tileRequest = (TileRequest) layer;
               // The topmost tile layer renders into the background buffer.
               if (i == layers.size() - 1) {
                  tileRequest.requestTiles(this.viewport, requestId, this.backgroundBuffer);
               } else {
                  tileRequest.requestTiles(this.viewport, requestId, this.tileBuffer);
               }
            }

            QueryParams params = snapshot.clone();
            if (layer instanceof FeatureLayer) {
               ((FeatureLayer) layer).getFilterText();
               params.setWhereClause("");
               this.scheduleLayerQuery(requestId, layers.get(i), params, pending);
               queued = true;
            }
         }
      }

      for (int i = 0; i < this.dataLayers.size(); ++i) {
         Selectable layer = this.dataLayers.get(i);
         if (layer.hitTest(this.viewport) || layer.isVisible(this.viewport)) {
            QueryParams params = snapshot.clone();
            if (layer instanceof FeatureLayer) {
               params.setWhereClause("");
               // Data-layer requests also carry the live viewport as their mapControl.
               this.scheduleLayerQuery(requestId, this.dataLayers.get(i), params, pending, this.viewport);
               queued = true;
            }
         }
      }

      for (int i = 0; i < this.overlays.size(); ++i) {
         Selectable layer = this.overlays.get(i);
         if (layer.hitTest(this.viewport) || layer.isVisible(this.viewport)) {
            QueryParams params = snapshot.clone();
            if (layer instanceof FeatureLayer) {
               ((FeatureLayer) layer).getFilterText();
               params.setWhereClause("");
               this.scheduleLayerQuery(requestId, this.overlays.get(i), params, pending);
               queued = true;
            }
         }
      }

      // When no feature query was queued, schedules a draw directly.
      if (!queued) {
         this.scheduleRender(this.viewport);
      }
   }

   /**
    * Same construction as buildSelectEnvelope but with the tap hit radius.
    */
   public Envelope buildHitEnvelope(PointF point) {
      try {
         float x = point.x;
         float y = point.y;
         float radius = this.getPointHitRadius();
         PointF topLeft = new PointF(x - radius, y - radius);
         PointGeometry first = this.getViewport().screenToPoint(topLeft);
         PointF bottomRight = new PointF(x + radius, y + radius);
         PointGeometry second = this.getViewport().screenToPoint(bottomRight);
         Envelope envelope = new Envelope(this.getViewSpatialRef());
         envelope.include(first.getX(), first.getY());
         envelope.include(second.getX(), second.getY());
         return envelope;
      } catch (Exception e) {
         MapControl.logException(e);
         return new Envelope(this.getViewSpatialRef());
      }
   }

   /**
    * Exact, case-sensitive label match, searching manager layers, then data layers, then overlays.
    * A layer with a null label throws, which ends the search with null.
    */
   public Selectable findLayerByLabel(String label) {
      try {
         List<Selectable> layers = this.getAllLayerList();

         for (int i = 0; i < layers.size(); ++i) {
            Selectable layer = layers.get(i);
            if (layer.getLabel().equals(label)) {
               return layer;
            }
         }

         for (int i = 0; i < this.dataLayers.size(); ++i) {
            Selectable layer = this.dataLayers.get(i);
            if (layer.getLabel().equals(label)) {
               return layer;
            }
         }

         for (int i = 0; i < this.overlays.size(); ++i) {
            Selectable layer = this.overlays.get(i);
            if (layer.getLabel().equals(label)) {
               return layer;
            }
         }
      } catch (Exception e) {
         MapControl.logException(e);
      }

      return null;
   }

   /**
    * A photo-wall pick short-circuits to the empty hit; otherwise the tap envelope is tested
    * against the feature layers.
    */
   public HitResult hitTestSelect(PointF point, SelectMode mode) {
      try {
         if (this.photoWall != null && this.photoWall.pickFeatures(point) != null) {
            return emptyHit;
         }
         return this.hitTestEnvelope(this.buildHitEnvelope(point), mode);
      } catch (Exception e) {
         MapControl.logException(e);
         return null;
      }
   }

   /**
    * Overlays are checked top-down and data layers in list order; the first hit is applied as a
    * selection in the given mode and returned. No try here, so exceptions reach the caller.
    */
   public HitResult hitTestEnvelope(Envelope envelope, SelectMode mode) {
      for (int i = this.overlays.size() - 1; i >= 0; --i) {
         Selectable layer = this.overlays.get(i);
         if (layer instanceof FeatureLayer && layer.isSelectable() && layer.isVisible(this.viewport)) {
            FeatureLayer featureLayer = (FeatureLayer) layer;
            HitResult hit = featureLayer.findSelection(envelope);
            if (hit != null) {
               this.applyHitSelection(featureLayer, mode, hit);
               return hit;
            }
         }
      }

      for (int i = 0; i < this.dataLayers.size(); ++i) {
         Selectable layer = this.dataLayers.get(i);
         if (layer instanceof FeatureLayer && layer.isSelectable() && layer.isVisible(this.viewport)) {
            FeatureLayer featureLayer = (FeatureLayer) layer;
            HitResult hit = featureLayer.findSelection(envelope);
            if (hit != null) {
               this.applyHitSelection(featureLayer, mode, hit);
               return hit;
            }
         }
      }

      return null;
   }

   public void removeRenderListener(RenderListener listener) {
      // Removes the listener if present; unknown listeners are ignored.
      if (this.renderListeners.containsKey(listener)) {
         this.renderListeners.remove(listener);
      }

   }

   /**
    * Source 0 gathers selected items from selectable feature layers, overlays then data layers,
    * each from last to first. Source 1 gathers items from the manager's active cached tile layers.
    * Any other value returns an empty list.
    */
   public ArrayList<HitResult> collectHitResults(int source) {
      ArrayList<HitResult> results = new ArrayList<>();
      if (source != 0) {
         if (source == 1) {
            for (Selectable layer : this.layerManager.getActiveLayers()) {
               if (layer instanceof CachedTileLayer) {
                  results.addAll(((CachedTileLayer) layer).getItems());
               }
            }
         }
      } else {
         try {
            for (int i = this.overlays.size() - 1; i >= 0; --i) {
               Selectable layer = this.overlays.get(i);
               if (layer.isSelectable() && layer instanceof FeatureLayer) {
                  results.addAll(((FeatureLayer) layer).getItems());
               }
            }

            for (int i = this.dataLayers.size() - 1; i >= 0; --i) {
               Selectable layer = this.dataLayers.get(i);
               if (layer.isSelectable() && layer instanceof FeatureLayer) {
                  results.addAll(((FeatureLayer) layer).getItems());
               }
            }
         } catch (Exception e) {
            MapControl.logException(e);
         }
      }

      return results;
   }

   /**
    * Queues a data request for one feature layer with the shared pending counter and the view's
    * reference; other layer types are ignored.
    */
   private void scheduleLayerQuery(int requestId, Selectable layer, QueryParams params, AtomicInteger pending) {
      try {
         if (layer instanceof FeatureLayer) {
            Logger.logMessage("", "Refresh Track GeoMap-rendererQueryOnLayer. layername = " + layer.getLabel());
            FeatureLayer featureLayer = (FeatureLayer) layer;
            MapDataRequest request = new MapDataRequest(requestId, featureLayer, params, this.getViewSpatialRef(), pending);
            this.requestQueue.enqueue(request);
         }
      } catch (Exception e) {
         MapControl.logException(e);
      }

   }

   /**
    * Same as the overload above, but also stores the given viewport on the request.
    */
   private void scheduleLayerQuery(int requestId, Selectable layer, QueryParams params, AtomicInteger pending, MapViewport mapState) {
      try {
         if (layer instanceof FeatureLayer) {
            Logger.logMessage("", "Refresh Track GeoMap-rendererQueryOnLayer. layername = " + layer.getLabel());
            FeatureLayer featureLayer = (FeatureLayer) layer;
            MapDataRequest request = new MapDataRequest(requestId, featureLayer, params, this.getViewSpatialRef(), pending);
            request.mapControl = mapState;
            this.requestQueue.enqueue(request);
         }
      } catch (Exception e) {
         MapControl.logException(e);
      }

   }

   /**
    * Runs three passes over the data layers from last to first, so index 0 is drawn last and ends
    * up on top. The passes are layer drawing, a second two-argument draw, then labels, so every
    * label lies above every feature. Cancellation is checked before each layer, and returning
    * leaves the canvas partly drawn.
    */
   public void drawDataLayers(Canvas canvas, MapViewport mapState, Cancelable cancelable) {
      try {
         long startTime = System.currentTimeMillis();

         for (int i = this.dataLayers.size() - 1; i >= 0; --i) {
            if (cancelable != null && cancelable.isCanceled()) {
               return;
            }

            this.drawLayer(canvas, mapState, this.dataLayers.get(i), cancelable);
         }

         long layersTime = System.currentTimeMillis();
         Logger.logMessage("", "Refresh Track GeoMap-drawDataLayers. layerRenderer time = " + (layersTime - startTime) + ".");

         for (int i = this.dataLayers.size() - 1; i >= 0; --i) {
            if (cancelable != null && cancelable.isCanceled()) {
               return;
            }

            this.drawFeatureOnly(canvas, mapState, this.dataLayers.get(i), cancelable);
         }

         long selectionTime = System.currentTimeMillis();
         Logger.logMessage("", "Refresh Track GeoMap-drawDataLayers. SelectionRenderer time = " + (selectionTime - layersTime) + ".");

         for (int i = this.dataLayers.size() - 1; i >= 0; --i) {
            if (cancelable != null && cancelable.isCanceled()) {
               return;
            }

            this.drawOverlayIfFeature(canvas, mapState, this.dataLayers.get(i), cancelable);
         }

         Logger.logMessage("", "Refresh Track GeoMap-drawDataLayers. labelRender time = " + (System.currentTimeMillis() - selectionTime) + ".");
      } catch (Exception e) {
         MapControl.logException(e);
      }

   }

   /**
    * Created once and appended to the overlays; disposeTrackOverlay resets it.
    */
   public void ensureTrackOverlay(MapControl control) {
      if (this.trackOverlay == null) {
         this.trackOverlay = new TrackOverlay(this.context, control);
         this.overlays.add(this.trackOverlay);
      }

   }

   public void setTrackLineWidth(float width) {
      if (this.getTrackOverlay() != null) {
         this.trackOverlay.setLineWidth(width);
      }

   }

   /**
    * Points and multipoints only re-center. Other geometries scale the view by the larger of their
    * width and height ratios to the current map bounds, times 1.334, then re-center. Example: a
    * 500 by 300 extent in a 1000 by 600 view gives ratios of 0.5 each, so zoomBy receives 0.667.
    */
   public void fitToGeometry(SpatialGeometry geometry) {
      try {
         Envelope envelope = geometry.toGeometryData();
         PointGeometry center = envelope.getCenter();
         if (geometry.getGeometryType() == GeometryType.GeometryTypePoint || geometry.getGeometryType() == GeometryType.GeometryTypeMultiPoint) {
            synchronized (this.viewport.lock) {
               this.viewport.setCenterPoint(center);
            }
         } else {
            Envelope viewEnvelope = SpatialReference.transformEnvelope(envelope.getSpatialReference(), this.getViewSpatialRef(), envelope);
            Envelope mapBounds = this.getViewport().getMapBounds();
            double zoom = Math.max((viewEnvelope.getXMax() - viewEnvelope.getXMin()) / (mapBounds.getXMax() - mapBounds.getXMin()),
                    (viewEnvelope.getYMax() - viewEnvelope.getYMin()) / (mapBounds.getYMax() - mapBounds.getYMin())) * 1.334D;
            this.viewport.zoomBy(zoom);
            synchronized (this.viewport.lock) {
               this.viewport.setCenterPoint(center);
            }
         }

         // Queues the render pass even when only the center changed.
         this.submitRender();
      } catch (Exception e) {
         MapControl.logException(e);
      }

   }

   /**
    * Only tile layers in the view's reference are drawn. The last active layer draws into
    * backgroundBuffer and the others into the given target, each limited by dirtyRect. A missing
    * manager throws here and is logged.
    */
   public void drawTileLayers(RenderBuffer target) {
      try {
         List<Selectable> layers = this.layerManager.getActiveLayers();

         for (int i = 0; i < layers.size(); ++i) {
            Selectable layer = layers.get(i);
            if (i == layers.size() - 1) {
               if (layer.getSpatialReference().equals(this.getViewSpatialRef()) && layer instanceof TileRequest) {
                  ((TileRequest) layer).drawTiles(this.backgroundBuffer, this.dirtyRect);
               }
            } else if (layer.getSpatialReference().equals(this.getViewSpatialRef()) && layer instanceof TileRequest) {
               ((TileRequest) layer).drawTiles(target, this.dirtyRect);
            }
         }
      } catch (Exception e) {
         MapControl.logException(e);
      }

   }

   /**
    * Returns true once a matching layer is found, even if the row lookup inside applyRowSelection
    * then fails.
    */
   public boolean selectFeatureRow(String tableName, String pkUid) {
      try {
         FeatureLayer layer = this.findFeatureLayer(tableName);
         if (layer != null) {
            this.applyRowSelection(layer, pkUid);
            return true;
         }
      } catch (Exception e) {
         MapControl.logException(e);
      }

      return false;
   }

   public boolean zoomToFeatureRow(String tableName, String pkUid) {
      try {
         FeatureLayer layer = this.findFeatureLayer(tableName);
         if (layer != null) {
            this.zoomToRow(layer, pkUid);
            return true;
         }
      } catch (Exception e) {
         MapControl.logException(e);
      }

      return false;
   }

   /**
    * Draws a translucent black panel (alpha 76 of 255) with scale, GPS fix, center in WGS84, tile
    * traffic, coordinate system and four free lines, one per lineHeight from infoTop. The
    * background covers five lines, or six when info1 is set.
    */
   public void drawInfoPanel(Canvas canvas, MapViewport mapState) {
      try {
         int top = this.infoTop;
         int step = this.lineHeight;
         Paint background = new Paint();
         background.setAntiAlias(true);
         background.setStyle(Paint.Style.FILL);
         background.setColor(Color.BLACK);
         background.setAlpha(76);
         String scaleText = "比例尺 1:" + (int) this.getViewport().getScale();
         DecimalFormat format = new DecimalFormat();
         format.applyPattern("#####.######");
         PointGeometry gpsPoint = null;
         if (this.gpsManager != null) {
            gpsPoint = this.gpsManager.getCachedPoint();
         }

         String gpsText = gpsPoint != null
                 ? "gps  经度:" + format.format(gpsPoint.getX()) + ", 纬度:" + format.format(gpsPoint.getY())
                 : "gps : 未定位成功 ";
         PointGeometry center = this.getViewport().getCenterPoint();
         // The center is transformed into WGS84, so the panel shows geographic coordinates
         // whatever the view's projection.
         PointGeometry geoCenter = new PointGeometry(SpatialReference.wgs84(), 0.0D, 0.0D);
         SpatialReference.transformPoint(center, geoCenter);
         String centerText = "中心 经度:" + format.format(geoCenter.getX()) + ", 纬度:" + format.format(geoCenter.getY());
         String flowText = onlineImageFlow > 1024.0D ? "在线影像流量:" + onlineImageFlow / 1024.0D + "mb"
                 : "在线影像流量:" + onlineImageFlow + "kb";
         String coordText = "当前地图文档坐标系:" + mapState.getCoordSystem().getName();
         String[] lines = new String[]{scaleText, gpsText, centerText, flowText, coordText, this.info1, this.info2, this.info3, this.info4};
         int panelWidth = 0;

         for (int i = 0; i < lines.length; ++i) {
            String line = lines[i];
            Rect lineBounds = new Rect(0, 0, 0, 0);
            this.infoPaint.getTextBounds(line, 0, line.length(), lineBounds);
            // Width only grows when a line is wider than the current padded value. Example: widths
            // 200, 230, 250 with height 20 give 240, stay at 240, then become 290.
            if (panelWidth < lineBounds.width()) {
               panelWidth = lineBounds.width() + lineBounds.height() * 2;
            }
         }

         Rect textBounds = new Rect(0, 0, 0, 0);
         this.infoPaint.getTextBounds(scaleText, 0, scaleText.length(), textBounds);
         if (TextUtils.isEmpty(this.info1)) {
            // panelWidth is used as the right edge, not a width, so the panel ends at that x
            // position.
            canvas.drawRect(this.textLeft, this.infoTop - textBounds.height(), panelWidth, step * 4 + top + textBounds.height() / 2, background);
         } else {
            canvas.drawRect(this.textLeft, this.infoTop - textBounds.height(), panelWidth, step * 5 + top + textBounds.height() / 2, background);
         }

         canvas.drawText(scaleText, this.textLeft, top, this.infoPaint);
         int y = top + step;
         canvas.drawText(gpsText, this.textLeft, y, this.infoPaint);
         y += step;
         canvas.drawText(centerText, this.textLeft, y, this.infoPaint);
         y += step;
         canvas.drawText(flowText, this.textLeft, y, this.infoPaint);
         y += step;
         canvas.drawText(coordText, this.textLeft, y, this.infoPaint);
         y += step;
         canvas.drawText(this.info1, this.textLeft, y, this.infoPaint);
         y += step;
         canvas.drawText(this.info2, this.textLeft, y, this.infoPaint);
         y += step;
         canvas.drawText(this.info3, this.textLeft, y, this.infoPaint);
         // info4 is drawn one step below info3.
         canvas.drawText(this.info4, this.textLeft, y + step, this.infoPaint);
      } catch (Exception e) {
         MapControl.logException(e);
      }

   }

   /**
    * Fits the view to the row's geometry, then for SelectableList layers clears all existing
    * selections before adding this key and notifies render end. An unknown key makes queryRowByPk
    * return null, and the call on it throws and is logged.
    */
   public void applyRowSelection(Selectable layer, String pkUid) {
      try {
         Object geometry = this.queryRowByPk(layer, pkUid).getValueObject();
         if (geometry == null) {
            return;
         }

         this.fitToGeometry((SpatialGeometry) geometry);
         if (layer instanceof SelectableList) {
            this.hasSelection();
            ((SelectableList) layer).addItem(pkUid);
            this.fireRenderEnd();
         }
      } catch (Exception e) {
         MapControl.logException(e);
      }

   }

   /**
    * Same lookup as applyRowSelection but only moves the view; the selection stays untouched.
    */
   public void zoomToRow(Selectable layer, String pkUid) {
      try {
         Object geometry = this.queryRowByPk(layer, pkUid).getValueObject();
         if (geometry == null) {
            return;
         }

         this.fitToGeometry((SpatialGeometry) geometry);
      } catch (Exception e) {
         MapControl.logException(e);
      }

   }

   public void setSpatialReferenceFromView(SpatialReference reference) {
      this.spatialRef = reference;
   }

   /**
    * Draws four arms from crossLength down to a sixth of it from the view center, leaving a gap in
    * the middle. Example: crossLength 50 draws arms from 50 to about 8.3 px out.
    */
   public void drawCrosshair(Canvas canvas) {
      try {
         Paint paint = new Paint();
         float centerX = (float) this.viewport.getHalfWidth();
         float centerY = (float) this.viewport.getHalfHeight();
         paint.setColor(MapSettings.getInstanceNoContext().getCrossShowColor());
         paint.setStrokeWidth(strokeWidth);
         canvas.drawLine(centerX, centerY - crossLength, centerX, centerY - crossLength / 6.0F, paint);
         canvas.drawLine(centerX, centerY + crossLength, centerX, centerY + crossLength / 6.0F, paint);
         canvas.drawLine(centerX - crossLength, centerY, centerX - crossLength / 6.0F, centerY, paint);
         canvas.drawLine(centerX + crossLength, centerY, centerX + crossLength / 6.0F, centerY, paint);
      } catch (Exception e) {
         MapControl.logException(e);
      }

   }

   private void drawFeatureOnly(Canvas canvas, MapViewport mapState, Selectable layer, Cancelable cancelable) {
      try {
         if (layer instanceof FeatureLayer) {
            ((FeatureLayer) layer).draw(canvas, mapState);
         } else if (!(layer instanceof CachedTileLayer) && !(layer instanceof OnlineTileLayer) && !(layer instanceof TrackOverlay)) {
            boolean isGeometryOverlay = layer instanceof GeometryOverlay;
         }
      } catch (Exception e) {
         MapControl.logException(e);
      }

   }

   /**
    * Unions the row geometries' envelopes using 0 as the unset marker, with the reference taken
    * from the first row's table layer. Returns null for an empty list, and also when an exception
    * is thrown, such as when no layer matches that table name.
    */
   public Envelope getRowsBounds(ArrayList<DataRow> rows) {
      try {
         int size = rows.size();
         if (size > 0) {
            SpatialReference reference = this.findFeatureLayer(rows.get(0).getTableName()).getSpatialReference();
            double minX = 0.0D;
            double maxX = 0.0D;
            double minY = 0.0D;
            double maxY = 0.0D;

            for (int i = 0; i < size; ++i) {
               Envelope envelope = ((SpatialGeometry) rows.get(i).getValueObject()).toGeometryData();
               double rowMaxX = envelope.getXMax();
               if (maxX == 0.0D || rowMaxX > maxX) {
                  maxX = rowMaxX;
               }

               double rowMinX = envelope.getXMin();
               if (minX == 0.0D || rowMinX < minX) {
                  minX = rowMinX;
               }

               double rowMaxY = envelope.getYMax();
               if (maxY == 0.0D || rowMaxY > maxY) {
                  maxY = rowMaxY;
               }

               double rowMinY = envelope.getYMin();
               if (minY == 0.0D || rowMinY < minY) {
                  minY = rowMinY;
               }
            }

            return new Envelope(reference, minX, maxX, minY, maxY);
         }
      } catch (Exception e) {
         MapControl.logException(e);
      }

      return null;
   }

   public void translate(double x, double y) {
      this.translate(x, y, true);
   }

   /**
    * Sets the center in view coordinates under the lock; the render pass is queued only when
    * refresh is true.
    */
   public void translate(double x, double y, boolean refresh) {
      synchronized (this.viewport.lock) {
         this.viewport.setCenter(x, y);
         this.fireRenderStart();
      }

      if (refresh) {
         this.submitRender();
      }
   }

   /**
    * Signals cancel before start, so listeners drop any pass in progress before the new one
    * begins.
    */
   public void setMapCenter(PointGeometry center) {
      synchronized (this.viewport.lock) {
         Logger.logMessage("", "Refresh Track GeoMap-SetMapCenter.");
         this.viewport.setCenterPoint(center);
         this.fireRenderCancel();
         this.fireRenderStart();
      }

      this.submitRender();
   }

   /**
    * Keeps the disabled layers of the old list and appends them after the new ones. Example: old
    * [A enabled, B disabled] and new [C] give [C, B]. The caller's list is stored and appended to
    * directly.
    */
   public void setDataLayers(List<Selectable> layers) {
      List<Selectable> kept = new ArrayList<>();

      for (Selectable layer : this.dataLayers) {
         if (!layer.isEnabled()) {
            kept.add(layer);
         }
      }

      this.dataLayers = layers;

      for (Selectable layer : kept) {
         this.dataLayers.add(layer);
      }

   }

   /**
    * Queues no render pass; setMapScale adds one.
    */
   public void setScale(double scale) {
      synchronized (this.viewport.lock) {
         this.viewport.setResolution(scale);
         this.fireRenderStart();
      }

   }

   public void setSpatialReference(SpatialReference reference) {
      this.setSpatialReference(reference, true);
   }

   /**
    * Captures center and scale before switching the coordinate system, then reapplies them so the
    * view stays put. The nested setScale re-enters the same lock, which Java monitors allow.
    */
   public void setSpatialReference(SpatialReference reference, boolean refresh) {
      try {
         synchronized (this.viewport.lock) {
            PointGeometry center = this.getCenterGeometry();
            double scale = this.getMapScale();
            this.viewport.setCoordSystem(reference);
            this.getViewport().setCenterPoint(center);
            this.setScale(scale);
         }

         if (refresh) {
            this.submitRender();
         }
      } catch (Exception e) {
         MapControl.logException(e);
      }

   }

   /**
    * Centers on the touched point, zooms, then pans by the difference between the point and the
    * new center offset so the point stays under the finger. The nested moveFast re-enters the held
    * lock; no render pass is queued.
    */
   public void zoomAt(PointF point, double factor) {
      try {
         synchronized (this.viewport.lock) {
            PointGeometry center = this.viewport.screenToPoint(point);
            this.viewport.setCenterPoint(center);
            this.viewport.zoomBy(factor);
            PointF offset = this.viewport.getCenterOffset();
            this.moveFast(point.x - offset.x, point.y - offset.y);
            this.fireRenderStart();
         }
      } catch (Exception e) {
         MapControl.logException(e);
      }

   }

   /**
    * Pans and notifies like moveFast; rendering is left to a later submit.
    */
   public void move(float dx, float dy) {
      try {
         Logger.logMessage("", "Refresh Track GeoMap-move.");
         synchronized (this.viewport.lock) {
            this.viewport.pan(dx, dy);
            this.fireRenderStart();
         }
      } catch (Exception e) {
         MapControl.logException(e);
      }

   }

   /**
    * Resizes the viewport and all five buffers. The background is also cleared to transparent,
    * since a reused canvas could still hold old pixels. scheduleRender does nothing until this has
    * run.
    */
   public void updateViewSize(int width, int height) {
      try {
         this.getViewport().setViewSize((double) width, (double) height);
         this.cacheBuffer.init(this.getViewport(), width, height);
         this.drawBuffer.init(this.getViewport(), width, height);
         this.tileBuffer.init(this.getViewport(), width, height);
         this.compositeBuffer.init(this.getViewport(), width, height);
         this.backgroundBuffer.init(this.getViewport(), width, height);
         this.backgroundBuffer.getCanvas().drawColor(0, PorterDuff.Mode.CLEAR);
         this.backgroundBuffer.setHeight(height);
         this.backgroundBuffer.setWidth(width);
      } catch (Exception e) {
         MapControl.logException(e);
      }

   }

   /**
    * Clears selections on data layers, overlays and cached tile layers, and reports whether any of
    * them had one. Render end fires only when notify is true, even when nothing changed.
    */
   public boolean checkSelectionState(boolean notify) {
      boolean changed = false;

      try {
         for (int i = 0; i < this.dataLayers.size(); ++i) {
            Selectable layer = this.dataLayers.get(i);
            if (layer instanceof SelectableList && ((SelectableList) layer).clearItems()) {
               changed = true;
            }
         }

         for (int i = 0; i < this.overlays.size(); ++i) {
            Selectable layer = this.overlays.get(i);
            if (layer instanceof SelectableList && ((SelectableList) layer).clearItems()) {
               changed = true;
            }
         }

         for (Selectable layer : this.getAllLayerList()) {
            if (layer instanceof CachedTileLayer && ((CachedTileLayer) layer).consumeItems()) {
               changed = true;
            }
         }

         if (notify) {
            this.fireRenderEnd();
         }
      } catch (Exception e) {
         MapControl.logException(e);
      }

      return changed;
   }

   public ArrayList<HitResult> queryHitsInEnvelope(Envelope envelope, SelectMode mode) {
      return this.queryHitsInEnvelope(envelope, mode, false);
   }

   /**
    * Collects envelope selections from visible selectable feature layers, overlays top-down then
    * data layers. With firstOnly, stops after the first layer that yields results. Every path that
    * returns normally redraws from cache and fires render end.
    */
   public ArrayList<HitResult> queryHitsInEnvelope(Envelope envelope, SelectMode mode, boolean firstOnly) {
      ArrayList<HitResult> results = new ArrayList<>();

      try {
         for (int i = this.overlays.size() - 1; i >= 0; --i) {
            Selectable layer = this.overlays.get(i);
            if (layer instanceof FeatureLayer && layer.isSelectable() && layer.isVisible(this.viewport)) {
               results.addAll(((FeatureLayer) layer).selectFeatures(envelope, mode));
               if (firstOnly && results.size() > 0) {
                  this.reRedrawUseCache();
                  this.fireRenderEnd();
                  return results;
               }
            }
         }

         for (int i = 0; i < this.dataLayers.size(); ++i) {
            Selectable layer = this.dataLayers.get(i);
            if (layer instanceof FeatureLayer && layer.isSelectable() && layer.isVisible(this.viewport)) {
               results.addAll(((FeatureLayer) layer).selectFeatures(envelope, mode));
               if (firstOnly && results.size() > 0) {
                  this.reRedrawUseCache();
                  this.fireRenderEnd();
                  return results;
               }
            }
         }

         this.reRedrawUseCache();
         this.fireRenderEnd();
      } catch (Exception e) {
         MapControl.logException(e);
      }

      return results;
   }

   /**
    * Loads a point file once per path, adds it as an overlay and recenters on its first point,
    * transforming that point when its coordinate-system code differs from the view's. translate
    * also queues a render pass.
    */
   public void addOverlayFile(String path, MapControl control) {
      try {
         if (!this.overlayMap.containsKey(path)) {
            GeometryOverlay overlay = new GeometryOverlay(control);
            overlay.loadPoints(path);
            this.overlays.add(overlay);
            ArrayList<PointGeometry> points = overlay.getPoints();
            if (points != null && points.size() > 0) {
               PointGeometry first = points.get(0);
               SpatialReference pointReference = first.getSpatialReference();
               SpatialReference viewReference = this.getViewSpatialRef();
               if (pointReference.getCode() == viewReference.getCode()) {
                  this.translate(first.getX(), first.getY());
               } else {
                  PointGeometry transformed = new PointGeometry(viewReference, 0.0D, 0.0D);
                  SpatialReference.transformPoint(first, transformed);
                  this.translate(transformed.getX(), transformed.getY());
               }
            }

            this.overlayMap.put(path, overlay);
         }
      } catch (Exception e) {
         MapControl.logException(e);
      }

   }

   /**
    * Builds the overlay from the two points and time, sizes it for the screen's horizontal dpi and
    * appends it to the overlays.
    */
   public void setDirectionOverlay(PointGeometry from, PointGeometry to, long time) {
      try {
         this.directionOverlay = new DirectionOverlay(from, to, time);
         this.directionOverlay.onZoom(this.screenXdpi);
         this.overlays.add(this.directionOverlay);
      } catch (Exception e) {
         MapControl.logException(e);
      }

   }

   /**
    * Reuses an earlier instance, so measure state survives disposeMeasureOverlay apart from what
    * reset clears.
    */
   public void addMeasureOverlay(MapControl control) {
      if (this.measureOverlay == null) {
         this.measureOverlay = new MeasureOverlay(control);
      }

      if (!this.overlays.contains(this.measureOverlay)) {
         this.overlays.add(this.measureOverlay);
      }

   }

   public void addOverlay(ShapeOverlay overlay, MapControl control) {
      this.setShapeOverlay(overlay, control);
   }

   /**
    * Passing null builds a fresh overlay from the control; it is appended only when not already
    * listed.
    */
   public void setShapeOverlay(ShapeOverlay overlay, MapControl control) {
      this.shapeOverlay = overlay;
      if (overlay == null) {
         this.shapeOverlay = new ShapeOverlay(control);
      }

      if (!this.overlays.contains(this.shapeOverlay)) {
         this.overlays.add(this.shapeOverlay);
      }

   }

   public void setPhotoWallCallback(PhotoWallCallback callback) {
      this.photoWallCallback = callback;
   }

   /**
    * Clears the results list first, then lets each visible data feature layer add matches for the
    * point in the view's reference. Returns whether anything was found; false on an exception.
    */
   public boolean searchLayersByGeometry(PointGeometry point, List<HitResult> results) {
      try {
         results.clear();

         for (Selectable layer : this.dataLayers) {
            if (layer.isVisible(this.getViewport()) && layer instanceof FeatureLayer) {
               ((FeatureLayer) layer).searchByGeometry(point, results, this.getViewSpatialRef());
            }
         }

         return results.size() > 0;
      } catch (Exception e) {
         MapControl.logException(e);
         return false;
      }
   }

   /**
    * Same as searchLayersByGeometry but matches against the select envelope around a screen point.
    */
   public boolean searchLayersAtPoint(PointF point, List<HitResult> results) {
      try {
         results.clear();
         Envelope envelope = this.buildSelectEnvelope(point);

         for (Selectable layer : this.dataLayers) {
            if (layer.isVisible(this.getViewport()) && layer instanceof FeatureLayer) {
               ((FeatureLayer) layer).searchFeatures(envelope, results);
            }
         }

         return results.size() > 0;
      } catch (Exception e) {
         MapControl.logException(e);
         return false;
      }
   }

   /**
    * Overlays are tried top-down, then data layers in order; toggleSelectionAt gives the first
    * hit, which is applied in the given mode and returned.
    */
   public HitResult pickHit(PointF point, SelectMode mode) {
      try {
         for (int i = this.overlays.size() - 1; i >= 0; --i) {
            Selectable layer = this.overlays.get(i);
            if (layer instanceof FeatureLayer && layer.isSelectable() && layer.isVisible(this.viewport)) {
               FeatureLayer featureLayer = (FeatureLayer) layer;
               HitResult hit = featureLayer.toggleSelectionAt(point);
               if (hit != null) {
                  this.applyHitSelection(featureLayer, mode, hit);
                  return hit;
               }
            }
         }

         for (int i = 0; i < this.dataLayers.size(); ++i) {
            Selectable layer = this.dataLayers.get(i);
            if (layer instanceof FeatureLayer && layer.isSelectable() && layer.isVisible(this.viewport)) {
               FeatureLayer featureLayer = (FeatureLayer) layer;
               HitResult hit = featureLayer.toggleSelectionAt(point);
               if (hit != null) {
                  this.applyHitSelection(featureLayer, mode, hit);
                  return hit;
               }
            }
         }
      } catch (Exception e) {
         MapControl.logException(e);
      }

      return null;
   }

   /**
    * A hit with a layer is added directly, after clearing all selections in SelectOne mode. A
    * layer-less hit in SelectOne mode clears and adds its id only when something was already
    * selected. Render end and a cached redraw follow in every case that does not throw.
    */
   private void applyHitSelection(FeatureLayer layer, SelectMode mode, HitResult hit) {
      try {
         if (hit.getLayer() != null) {
            if (mode == SelectMode.SelectOne) {
               this.hasSelection();
            }

            layer.addSelection(hit);
         } else if (mode == SelectMode.SelectOne && this.collectHitResults(0).size() > 0) {
            this.hasSelection();
            layer.addItem(hit.getId());
         }

         this.fireRenderEnd();
         this.reRedrawUseCache();
      } catch (Exception e) {
         MapControl.logException(e);
      }

   }

   /**
    * Clears all selections silently, adds the filter to the tile layer, then notifies and redraws
    * from cache.
    */
   public void applyFilter(CachedTileLayer layer, String[] filter) {
      try {
         this.hasSelection();
         layer.addItem(filter);
         this.fireRenderEnd();
         this.reRedrawUseCache();
      } catch (Exception e) {
         MapControl.logException(e);
      }

   }

   public void registerRenderListener(RenderListener listener) {
      this.renderListeners.put(listener, listener);
   }

   /**
    * Source 0 keeps only hits whose pk_uid still returns a row, dropping items deleted since
    * selection. Source 1 copies tile items unfiltered; other values return empty.
    */
   public List<HitResult> findHitResults(int source) {
      List<HitResult> results = new ArrayList<>();
      if (source != 0) {
         if (source == 1) {
            Iterator<HitResult> iterator = this.collectHitResults(source).iterator();

            while (iterator.hasNext()) {
               results.add(iterator.next());
            }
         }
      } else {
         try {
            for (HitResult hit : this.collectHitResults(source)) {
               if (!(hit.getLayer() instanceof FeatureLayer)) {
                  continue;
               }
               TableDefinition table = ((FeatureLayer) hit.getLayer()).getDataset();
               if (table == null || table.queryWhere("*", "pk_uid=" + hit.getId()).getRow(0) == null) {
                  continue;
               }
               results.add(hit);
            }
         } catch (Exception e) {
            MapControl.logException(e);
         }
      }

      return results;
   }

   public void setGeometryLineWidth(float width) {
      for (Selectable layer : this.overlays) {
         if (layer instanceof GeometryOverlay) {
            ((GeometryOverlay) layer).setLineWidth(width);
         }
      }

   }

   /**
    * Zooms about the screen point under the lock, then queues a render pass.
    */
   public void zoomOutAtPoint(PointF point) {
      try {
         synchronized (this.viewport.lock) {
            this.viewport.zoomOutAt(point);
            this.fireRenderStart();
         }

         this.submitRender();
      } catch (Exception e) {
         MapControl.logException(e);
      }

   }

   public void centerOnGeometry(SpatialGeometry geometry) {
      try {
         this.setMapCenter(geometry.toGeometryData().getCenter());
         // setMapCenter already fired a start, so listeners get a second start event.
         this.fireRenderStart();
      } catch (Exception e) {
         MapControl.logException(e);
      }
   }

   /**
    * Adds the given keys as items on every visible selectable feature layer whose source name
    * equals the table's name exactly, overlays first then data layers. Then redraws from cache and
    * notifies render end.
    */
   public ArrayList<HitResult> queryLayerItems(TableDefinition table, List<String> keys) {
      ArrayList<HitResult> results = new ArrayList<>();

      try {
         String tableName = table.getName();

         for (int i = this.overlays.size() - 1; i >= 0; --i) {
            Selectable layer = this.overlays.get(i);
            if (layer.isSelectable() && layer.isVisible(this.viewport) && layer instanceof FeatureLayer) {
               FeatureLayer featureLayer = (FeatureLayer) layer;
               if (featureLayer.getSource().getName().equals(tableName)) {
                  results.addAll(featureLayer.addItems(keys));
               }
            }
         }

         for (int i = this.dataLayers.size() - 1; i >= 0; --i) {
            Selectable layer = this.dataLayers.get(i);
            if (layer.isSelectable() && layer.isVisible(this.viewport) && layer instanceof FeatureLayer) {
               FeatureLayer featureLayer = (FeatureLayer) layer;
               if (featureLayer.getSource().getName().equals(tableName)) {
                  results.addAll(featureLayer.addItems(keys));
               }
            }
         }

         this.reRedrawUseCache();
         this.fireRenderEnd();
      } catch (Exception e) {
         MapControl.logException(e);
      }

      return results;
   }

   // ---- 地图控件、工具和界面使用的接口 ----

   private String mapName;
   private String mapId;

   public void setMapName(String mapName) {
      this.mapName = mapName;
   }

   public String getMapName() {
      return this.mapName;
   }

   public void setMapId(String mapId) {
      this.mapId = mapId;
   }

   public String getMapId() {
      return this.mapId;
   }

   /**
    * 关闭工程时清除选择并重绘
    */
   public void resetView() {
      // hasSelection clears selections silently; refresh(true) rebuilds tiles as well as data.
      this.hasSelection();
      this.refresh(true);
   }

   public boolean canTouchScrollOrScale() {
      // False while the map is locked through setMapLocked.
      return !this.mapLocked;
   }

   public void setMapLocked(boolean locked) {
      this.mapLocked = locked;
   }

   public void setGestureEnded(boolean ended) {
      this.gestureEnded = ended;
   }

   public void setEditLayerName(String layerName) {
      this.currentLayerName = layerName;
      Selectable layer = this.findLayerByLabel(layerName);
      if (layer != null) {
         layer.setActive(true);
      }
   }

   public PointGeometry screenToGeo(float x, float y) {
      return this.screenToMap(x, y);
   }

   public void setRequestHandler(Handler handler) {
      this.requestHandler = handler;
   }

   public void setMapScale(double scale) {
      // Unlike setScale, this also queues a render pass.
      this.setScale(scale);
      this.submitRender();
   }

   // ---- 刷新 ----

   public void refresh(boolean refreshTiles) {
      if (refreshTiles) {
         this.submitTileCache();
      }
      this.submitRender();
   }

   // ---- 卷帘 ----

   public RollingShutter getRollingShutter() {
      return this.rollingShutter;
   }

   public void closeRollingShutter() {
      // Refreshes tiles so the composite is rebuilt with the new shutter mode applied to the
      // background.
      this.rollingShutter.setMode(0);
      this.refresh(true);
   }

   // ---- 坐标定位标记 ----

   public void setMapControl(MapControl mapControl) {
      this.mapControl = mapControl;
   }

   /**
    * The locate marker overlay, made on first use.
    */
   private LocateMarkerOverlay getLocateOverlay() {
      // Built and added to the overlays on first use; later calls reuse it.
      if (this.locateOverlay == null) {
         this.locateOverlay = new LocateMarkerOverlay();
         this.addOverlay(this.locateOverlay);
      }
      return this.locateOverlay;
   }

   public void setLocateState(int state) {
      this.getLocateOverlay().setState(state);
   }

   public void setLocatePoint(PointGeometry point) {
      this.getLocateOverlay().setPoint(point);
   }

   public void clearLocatePoint() {
      this.getLocateOverlay().clearPoints();
   }

   /**
    * 摘掉地图上临时画的点和图形
    */
   public void clear() {
      // Also creates the edit-result overlay if none exists yet, since getEditLayer builds it on
      // demand.
      this.clearLocatePoint();
      this.getEditLayer().clearGeometries();
      this.submitRender();
   }

   public RegistrationOverlay getRegistrationOverlay() {
      // Made on first request and appended to the overlays once.
      if (this.registrationOverlay == null) {
         this.registrationOverlay = new RegistrationOverlay();
         this.addOverlay(this.registrationOverlay);
      }
      return this.registrationOverlay;
   }

   // ---- 选择集、节点 ----

   public VertexEditTool getNodeSelection() {
      // Builds the vertex tool on demand, so this never returns null.
      this.ensureVertexEditTool();
      return this.vertexEditTool;
   }

   public void clearNodeHighlight() {
      if (this.vertexEditTool != null) {
         this.vertexEditTool.clearHighlight();
      }
   }

   public void enableOverlay() {
      // Registers the photo wall for render events, which setPhotoWall does not do; setPhotoWall
      // removes the listener again when it replaces the wall.
      if (this.photoWall != null) {
         this.registerRenderListener((RenderListener) this.photoWall);
      }
      this.submitRender();
   }

   /**
    * 把列表中尚未加入地图的图层加为数据图层
    */
   public void addItems(List<Selectable> layers) {
      // Loops over a copy, so adding to dataLayers cannot disturb the loop even if the caller
      // passes that same list.
      for (Selectable layer : new ArrayList<>(layers)) {
         if (!this.dataLayers.contains(layer)) {
            this.addDataLayer(layer);
         }
      }
      this.submitRender();
   }

   /**
    * 手势结束后重建瓦片缓冲并重新渲染
    */
   public void updateCacheAndRefresh() {
      // Uses the TileIndex constructor, which reprojects the previous composite instead of
      // clearing it.
      this.scheduleTileCache(null);
      this.submitRender();
   }

   /**
    * 结束编辑结果的临时显示：清掉编辑结果图层上的图形（编辑本身已保存，不撤销）
    */
   public boolean commitEdit() {
      // Returns false when no edit-result overlay was ever created.
      if (this.editResultOverlay == null) {
         return false;
      }
      this.editResultOverlay.clearGeometries();
      return true;
   }

   // ---- 图层 ----

   public List<Selectable> getLayerList() {
      // Returns the live list, so callers' changes affect rendering directly.
      return this.dataLayers;
   }

   public ArrayList<Selectable> getSelectables() {
      return new ArrayList<>(this.getSelectableLayers());
   }

   public void addLayer(Selectable layer) {
      // The photo wall stays among the overlays, where setPhotoWall keeps it.
      if (layer != null && !(layer instanceof PhotoWallOverlay) && !this.dataLayers.contains(layer)) {
         this.addDataLayer(layer);
      }
   }

   public void addLayer(FeatureLayer layer) {
      this.addLayer((Selectable) layer);
   }

   public void removeLayer(Selectable layer) {
      // Removes from both lists without disposing.
      this.dataLayers.remove(layer);
      this.overlays.remove(layer);
   }

   /**
    * 显示指定名称的图层
    */
   public void addLayerNamed(String label, MapControl control) {
      // Marks the first layer with this label visible and enabled and queues a render; an unknown
      // label does nothing.
      Selectable layer = this.findLayerByLabel(label);
      if (layer != null) {
         layer.setVisible(true);
         layer.setEnabled(true);
         this.submitRender();
      }
   }

   /**
    * 隐藏指定名称的图层
    */
   public void deactivateLayer(String label) {
      // The counterpart of addLayerNamed: hides and disables the layer, then queues a render.
      Selectable layer = this.findLayerByLabel(label);
      if (layer != null) {
         layer.setVisible(false);
         layer.setEnabled(false);
         this.submitRender();
      }
   }

   public void clearMap() {
      // Data layers are cleared but not disposed here.
      this.hasSelection();
      this.clearDataLayers();
      this.clearImageOverlay();
      this.submitRender();
   }

   public void unload() {
      // Disposes before clearing, since clearing first would leave nothing to dispose.
      this.disposeDataLayers();
      this.clearDataLayers();
   }

   /**
    * 释放地图：取消请求并停止渲染线程
    */
   public void release() {
      // shutdownNow interrupts a running pass, and the pools are not recreated. Later submissions
      // hit DiscardOldestPolicy on a shut-down executor and are dropped silently.
      this.cancelPendingRequests();
      this.disposeDataLayers();
      this.renderPool.shutdownNow();
      this.tileCachePool.shutdownNow();
   }

   // ---- 选择 ----

   /**
    * 清除选择并重绘
    */
   public void clearSelection() {
      // Fires render end, unlike hasSelection, then redraws from cache.
      this.checkSelectionState(true);
      this.reRedrawUseCache();
   }

   public void updateSelection(boolean notify) {
      this.checkSelectionState(notify);
      this.reRedrawUseCache();
   }

   /**
    * 在线瓦片图层的点查结果：单选时先清除上一次的结果，返回仍保留的第一个结果；没有时返回null，
    * 由调用方发起新的点查
    */
   public HitResult selectTile(PointF point, SelectMode mode) {
      // SelectOne empties every cached tile layer and returns null. Other modes return the first
      // item of the first layer that has any.
      for (CachedTileLayer layer : this.getCachedTileLayers()) {
         if (mode == SelectMode.SelectOne) {
            layer.consumeItems();
         } else if (layer.getItems().size() > 0) {
            return layer.getItems().get(0);
         }
      }
      return null;
   }

   /**
    * 编辑结果图层：保存后、重新查询前显示刚保存的图形
    */
   public EditResultOverlay getEditLayer() {
      // Created once and appended to the overlays, so temporary geometries draw above earlier
      // overlays.
      if (this.editResultOverlay == null) {
         this.editResultOverlay = new EditResultOverlay();
         this.addOverlay(this.editResultOverlay);
      }
      return this.editResultOverlay;
   }

   public void addGeometry(SpatialGeometry geometry) {
      this.getEditLayer().addGeometry(geometry);
      this.submitRender();
   }

   public void clearPendingEdit() {
      this.getEditLayer().clearGeometries();
      this.submitRender();
   }

   /**
    * 高亮显示一个图形（替换之前高亮的图形）
    */
   public void highlightGeometry(SpatialGeometry geometry) {
      // Clears before adding, so at most the geometries from this call remain highlighted.
      this.getEditLayer().clearGeometries();
      this.getEditLayer().addGeometry(geometry);
      this.reRedrawUseCache();
      this.postInvalidate();
   }

   // ---- 导航 ----

   public void setNavigationTarget(PointGeometry target) {
      // Creates the arrow overlay on first use so the target always has a holder.
      this.ensureNavArrow();
      this.setNavArrowTarget(target);
   }

   public void clearOverlay() {
      this.disposeMeasureOverlay();
      this.submitRender();
   }

   // ---- 节点编辑 ----

   public void clearEditState() {
      this.removeVertexEditTool();
      this.submitRender();
   }

   public void refreshFeatures(TableDefinition table, List<String> keys) {
      // Selection items are added before the render pass is queued, so the pass sees them.
      this.queryLayerItems(table, keys);
      this.submitRender();
   }

   public void setLayerManager(TileLayerManager layerManager) {
      this.layerManager = layerManager;
   }

   /**
    * Rebuilds the composite tile image. In reproject mode it takes the tile and background locks
    * to move the previous composite into place, then draws tiles outside the locks, then merges
    * tile and background into the composite under the locks again. Clear mode skips the
    * reprojection and empties both buffers.
    */
   class DrawTileCacheTask extends SafeTask {
      private final boolean clearOnly;

      DrawTileCacheTask(TileIndex tileIndex) {
         // The TileIndex argument selects reproject mode.
         super(null);
         this.clearOnly = false;
      }

      @Override
      public void performTask(Context context) throws Exception {
         long startTime = System.currentTimeMillis();
         if (!this.clearOnly) {
            long beforeLockTime = System.currentTimeMillis();
            Logger.logMessage("", "Refresh Track GeoMap-drawTileCacheRun . before tileRenderedCanvas.lockObject-1 clear time =  " + (beforeLockTime - startTime));
            // Lock order is composite, then tile, then background, in both locked blocks; other
            // code nesting these locks must keep that order.
            synchronized (GeoMapView.this.compositeBuffer.lock) {
               long lockedTime = System.currentTimeMillis();
               Logger.logMessage("", "Refresh Track GeoMap-drawTileCacheRun . before tileRenderingCanvas.lockObject-1 lock 1time =  " + (lockedTime - beforeLockTime));
               synchronized (GeoMapView.this.tileBuffer.lock) {
                  synchronized (GeoMapView.this.backgroundBuffer.lock) {
                     Logger.logMessage("", "Refresh Track GeoMap-drawTileCacheRun . before tileRenderingCanvas.lockObject-1 lock 1time =  " + (System.currentTimeMillis() - lockedTime));
                     // Both buffers take the current viewport before computeDirtyRect compares
                     // them with the composite's previous state.
                     GeoMapView.this.tileBuffer.setMapState(GeoMapView.this.getViewport());
                     GeoMapView.this.backgroundBuffer.setMapState(GeoMapView.this.getViewport());
                     GeoMapView.this.computeDirtyRect();
                     // With no manager the task ends here, with no tile drawing and no invalidate.
                     if (GeoMapView.this.layerManager == null) {
                        return;
                     }

                     // One active layer: the background calls drawScaled with the composite and
                     // the tile buffer is cleared. None: both are cleared. Several: the tile
                     // buffer calls drawScaled with the composite instead.
                     if (GeoMapView.this.layerManager.getActiveLayers().size() == 1) {
                        GeoMapView.this.backgroundBuffer.drawScaled(GeoMapView.this.compositeBuffer);
                        GeoMapView.this.tileBuffer.clearCanvas();
                     } else if (GeoMapView.this.layerManager.getActiveLayers().size() == 0) {
                        GeoMapView.this.backgroundBuffer.clearCanvas();
                        GeoMapView.this.tileBuffer.clearCanvas();
                     } else {
                        GeoMapView.this.backgroundBuffer.clearCanvas();
                        GeoMapView.this.tileBuffer.clearCanvas();
                        GeoMapView.this.tileBuffer.drawScaled(GeoMapView.this.compositeBuffer);
                     }
                  }
               }
            }
         } else {
            // Clear mode empties both buffers without locks before tiles are redrawn.
            GeoMapView.this.tileBuffer.clearCanvas();
            GeoMapView.this.backgroundBuffer.clearCanvas();
         }

         long copiedTime = System.currentTimeMillis();
         Logger.logMessage("", "Refresh Track GeoMap-drawTileCacheRun . Draw rendered to rendering run time = " + (copiedTime - startTime) + ".");
         // Runs outside the buffer locks, so threads that need those locks are not held up while
         // tiles draw.
         GeoMapView.this.drawTileLayers(GeoMapView.this.tileBuffer);
         long tilesTime = System.currentTimeMillis();
         Logger.logMessage("", "Refresh Track GeoMap-drawTileCacheRun . Draw backgroud to rendering run time = " + (tilesTime - copiedTime) + ".");
         Logger.logMessage("", "Refresh Track GeoMap-drawTileCacheRun . before tileRenderedCanvas.lockObject-2 ");
         synchronized (GeoMapView.this.compositeBuffer.lock) {
            long lockedTime = System.currentTimeMillis();
            Logger.logMessage("", "Refresh Track GeoMap-drawTileCacheRun . before tileRenderedCanvas.lockObject-2 lock1 time =  " + (lockedTime - tilesTime));
            synchronized (GeoMapView.this.tileBuffer.lock) {
               synchronized (GeoMapView.this.backgroundBuffer.lock) {
                  Logger.logMessage("", "Refresh Track GeoMap-drawTileCacheRun . before tileRenderedCanvas.lockObject-2 lock2 time =  " + (System.currentTimeMillis() - lockedTime));
                  // The composite takes the tile buffer, then the clipped background is drawn over
                  // it with SRC_OVER so transparent background pixels let the tiles show through.
                  // The mode is set back to SRC afterwards for the next draw.
                  GeoMapView.this.compositeBuffer.replaceFrom(GeoMapView.this.tileBuffer);
                  GeoMapView.this.compositeBuffer.getPaint().setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_OVER));
                  GeoMapView.this.backgroundBuffer.fillByMode();
                  // The shutter clip is applied before the background is drawn into the composite.
                  GeoMapView.this.rollingShutter.clip(GeoMapView.this.backgroundBuffer);
                  GeoMapView.this.compositeBuffer.drawBuffer(GeoMapView.this.backgroundBuffer);
                  GeoMapView.this.compositeBuffer.getPaint().setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC));
               }
            }
         }

         Logger.logMessage("", "Refresh Track GeoMap-drawTileCacheRun. Draw rendering to tileRendered = " + (System.currentTimeMillis() - tilesTime) + ".");
         GeoMapView.this.postInvalidate();
      }

      /**
       * The no-argument constructor selects clear mode.
       */
      public DrawTileCacheTask() {
         super(null);
         this.clearOnly = true;
      }

      @Override
      public boolean onError(Exception e, Context context, View view) {
         // Returns true for every exception.
         return true;
      }
   }
}
