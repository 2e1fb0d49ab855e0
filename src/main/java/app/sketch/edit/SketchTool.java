/*
 * Collects the vertices of an interactive map sketch and, on finish, hands them to a pluggable
 * sketch operation; the vertices come from touch, freehand drags, throttled streamed points,
 * screen-center snapping and string commands. Other entry points instead run an operation
 * (intersect-by-selection, buffer, copy) at once on the feature at hit index 0. shouldDraw must
 * run first: it binds the map control and point collector, registers this tool as a point listener
 * and creates the undo history that adding, undoing and rolling back points rely on. A start or
 * execute method then picks the operation and sets sketching, the gate for most callbacks and for
 * handleCommand. State changes are reported as DrawFeature events on the default EventBus, and
 * drawAll renders the shared vertex list by drawMode, sketch type or measure type.
 */
package app.sketch.edit;

import org.locationtech.jts.operation.buffer.BufferParameters;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.PointF;
import android.view.MotionEvent;

import com.lorvetec.api.geometry.mzPath;
import com.lorvetec.api.geometry.mzPolygon;
import com.lorvetec.api.geometry.mzRing;
import com.draderio.layer.config.DataRow;
import com.draderio.layer.config.TableDefinition;
import com.draderio.undo.UndoManager;
import com.calvira.dradavo.util.MapSettings;
import com.calvira.dradavo.util.MzLog;

import app.edit.command.SketchCommand;
import app.dataset.feature.DrawFeature;
import app.gis.layer.Feature;
import app.dataset.geometry.SpatialGeometry;
import app.dataset.geometry.GeometryType;
import app.dataset.geometry.PointGeometry;
import app.dataset.geometry.PolygonGeometry;
import app.geo.projection.GeometryReprojector;
import app.geo.projection.SpatialReference;
import app.geo.projection.UtmZone;
import app.map.geometry.GeometryUtils;
import app.layer.render.FeatureLayer;
import app.layer.render.Selectable;
import app.map.overlay.BufferOverlay;
import gesture.detector.DragEvent;
import gesture.listener.MapControlListener;
import app.measure.MeasureType;
import app.render.overlay.PolylineRenderer;
import app.render.overlay.SymbolStyles;
import app.layer.render.HitResult;
import app.sketch.MeasureLabel;
import app.edit.sketch.BufferSketch;
import app.edit.sketch.BasicSketchCommand;
import app.edit.sketch.LineSketchTool;
import app.edit.sketch.MultiGeometrySketchCommand;
import app.edit.sketch.SimpleSketch;
import app.edit.sketch.StubSketchCommand;
import app.edit.sketch.TopologySketchCommand;
import app.overlay.OverlayLayer;

import org.greenrobot.eventbus.EventBus;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import main.cn.dradavo.mapzone.map_controls.mapcontrol.views.MapControl;
import main.cn.dradavo.mapzone.map_controls.mapcontrol.views.MapViewport;
import main.cn.dradavo.mapzone.map_controls.mapcontrol.views.SnapHandler;

/**
 * 草图工具
 * 草图包括：点、直线（测量长度）、平面（测量面积）。
 */

public class SketchTool extends OverlayLayer implements SketchListener, MapControlListener {

    /**
     * 绘图输入方式
     */
    public enum SketchInputMode {
        /**
         * Touch input: a lifted touch adds a point through onDeselected unless the touch began a
         * freehand stroke; it is also the mode restored when a drag ends.
         */
        SketchTouchPoint,
        /**
         * Set by the GPS stream command.
         */
        SketchGPSStreamPoint,
        /**
         * Entered in onUpdated when a press lands within sampleDistance screen pixels of the last
         * vertex; only in this mode does onTouch add points.
         */
        SketchFreehandPoint
    }

    /**
     * Chooses how drawAll renders the points while drawMode is -1; taken from the operation's
     * sketch result, and null for the merge operations, which fall back to measureType.
     */
    private SketchType sketchType;
    /**
     * The map's point collector, bound in shouldDraw and the execute methods; it supplies the
     * fallback geometry for screen-center points and receives this tool as listener.
     */
    private SketchCallback pointCollector;
    /**
     * Set by each start and execute method; most callbacks and handleCommand do nothing while it
     * is false.
     */
    private boolean sketching;
    /**
     * Null after setFreehand(false), which handleCommand calls first on every command, so touch
     * points are added only after a touch or freehand command selects touch mode again.
     */
    private SketchInputMode inputMode;
    private MapControl mapControl;
    /**
     * The operation that receives the finished points; replaced by each start or execute method
     * and consulted for validation, measure type and the extra info sent with a finished event.
     */
    private app.edit.sketch.SketchCallback operation;
    /**
     * Created afresh in shouldDraw, so that must run before any point is added, undone, rolled
     * back or reversed; cleared on cancel, clearPoints and a successful finish.
     */
    private UndoManager editHistory;
    /**
     * Mirrors the last vertex; null means no vertex yet, which drives the DrawFeature(8)
     * visibility events and makes onUpdated report touchState 1.
     */
    private PointGeometry lastPoint;
    private MeasureType measureType;

    // 流式采点的节流：上一个被接受的点及其时间
    private PointGeometry previousPoint;
    private long lastTime;
    /**
     * In seconds: shouldAccept multiplies it by 1000 to compare with millisecond timestamps, so
     * the default 0.1 requires more than 100 ms between accepted points.
     */
    private float throttleTime;
    /**
     * Minimum distance, as greatCircleDistance measures it, that a streamed point must lie from
     * the previously accepted one.
     */
    private float throttleDistance;
    /**
     * Tracks the current gesture: 1 press with no vertex yet, 2 checking distance, 5 press near
     * the last vertex, 6 press elsewhere, 3 freehand drag in progress, 9 touch point taken.
     */
    private int touchState;

    /**
     * The one vertex list for the whole tool; it is never reassigned, only cleared or trimmed in
     * place, because the same instance is handed to MeasureLabel, buffer overlays and sketch
     * commands.
     */
    private List<PointGeometry> points = new ArrayList<PointGeometry>();

    /**
     * True while freehand input is armed by its command; this tool is then registered as a gesture
     * listener so onMove and onMoveEnd see drags.
     */
    private boolean freehandActive = false;

    /**
     * Records the last finish-state event posted, so updateFinishState posts DrawFeature(1) or
     * DrawFeature(0) only when the state flips.
     */
    private boolean canFinish = false;

    /**
     * Only startLayerSketch sets it; collectCenterPoint uses it to keep a single snapped point for
     * point layers.
     */
    private GeometryType geometryType = GeometryType.GeometryTypeUnknown;

    private boolean toggleFlag = true;

    /**
     * -1：按草图类型绘制；0：只保留最后一点；1：按折线绘制
     */
    private int drawMode = -1;

    /**
     * Draws vertices, polylines or polygon outlines for drawAll.
     */
    private PolylineRenderer renderer = SymbolStyles.createSketchRenderer();

    /**
     * Screen-pixel radius around the last vertex within which a press starts freehand drawing.
     */
    private double sampleDistance = SymbolStyles.toPixels(5, 5.0f);
    /**
     * Smallest screen-pixel step between consecutive freehand points; shorter moves are dropped in
     * onTouch.
     */
    private double freehandMinDistance = SymbolStyles.toPixels(5, 2.3f);

    public SketchTool(String projectDir, String dbName) {
        new HashMap<>();
        // Both throttles come from map settings, falling back to 3.0 for distance and 0.1 seconds
        // for time when unset.
        setThrottleDistance(MapSettings.getInstanceNoContext().getFloatSetting("distancespace", 3.0f));
        setThrottleTime(MapSettings.getInstanceNoContext().getFloatSetting("timespace", 0.1f));
    }

    /**
     * Needs at least two points, else 0.0, also for a null list. Every point is reprojected into
     * the first point's spatial reference; with close the first vertex is appended again, so
     * points A, B, C measure the path A-B-C-A.
     */
    public static double measureLength(List<PointGeometry> points, boolean close) {
        if (points != null && points.size() >= 2) {
            mzPath path = new mzPath();
            SpatialReference sr = points.get(0).getSpatialReference();
            double[] pnts = toCoordinates(sr, points);
            for (int i = 0; i < (pnts.length / 2); i++) {
                path.addPoint(pnts[i * 2], pnts[i * 2 + 1]);
            }
            if (close) {
                path.addPoint(pnts[0], pnts[1]);
            }
            path.setSrid(sr.getCode());
            return path.getLengthAt(UtmZone.ZoneType3.getZone());
        }

        return 0.0;
    }

    /**
     * Returns 0.0 for fewer than three points, and also when the wrapped geometry is not a
     * PolygonGeometry; otherwise it builds a one-ring polygon in the first point's spatial
     * reference from the points as given, without appending the first point again.
     */
    public static double measureArea(List<PointGeometry> points) {
        mzRing ring = new mzRing();
        mzPolygon polygon = new mzPolygon();
        if (points.size() <= 2) {
            return 0.0;
        }

        SpatialReference sr = points.get(0).getSpatialReference();

        double pnts[] = toCoordinates(sr, points);
        for (int i = 0; i < (pnts.length / 2); i++) {
            ring.addPoint(pnts[i * 2], pnts[i * 2 + 1]);
        }
        ring.setSrid(sr.getCode());

        polygon.setSrid(sr.getCode());
        polygon.addRing(ring);
        SpatialGeometry geometry = GeometryUtils.wrap(polygon);
        if (geometry instanceof PolygonGeometry) {
            return ((PolygonGeometry) geometry).getArea(UtmZone.ZoneType3);
        }

        return 0.0;
    }

    /**
     * Two paths. A simple point sketch appends straight to points, bypassing the undo history, and
     * posts a hidden DrawFeature(12). Every other case logs the point to a file, records the add
     * through editHistory, may flip the finish state and redraws. In both, drawMode 0 then cuts
     * the list to this point and modes 0 and 1 push the list to buffer overlays.
     */
    private void addPoint(PointGeometry point) {
        if (operation instanceof BasicSketchCommand && ((BasicSketchCommand) operation).sketchContext == SketchType.SketchSimplePoint) {
            points.add(point);
            DrawFeature event = new DrawFeature(12);
            event.setVisible(false);
            EventBus.getDefault().post(event);
        } else {
            // 把采集的点按图层坐标系追加到工程目录下的临时文件
            try {
                FeatureLayer layer = ((BasicSketchCommand) operation).getLayerSource();
                // The file sits under the project directory in a folder named after the layer's
                // dataset; its coordinates are in the layer's spatial reference, not the point's.
                String path = MapSettings.getInstanceNoContext().getProjectDir() + "/" + layer.getDataset().getName()
                        + "\u4e34\u65f6/\u70b9.txt";
                File file = new File(path);
                GeometryReprojector transform = SpatialReference.getTransform(point.getSpatialReference(),
                        layer.getSpatialReference());
                double[] xy = {point.getX(), point.getY()};
                transform.transformCoordinates(xy);
                // A new file starts with one "srid:<code>" header line; every point, the first
                // included, is then written as an "x,y" line.
                if (file.exists()) {
                    FileOutputStream stream = new FileOutputStream(file, true);
                    stream.write((xy[0] + "," + xy[1] + "\n").getBytes());
                    stream.close();
                } else {
                    file.createNewFile();
                    int srid = layer.getSpatialReference().getCode();
                    FileOutputStream stream = new FileOutputStream(file);
                    stream.write(("srid:" + srid + "\n").getBytes());
                    stream.write((xy[0] + "," + xy[1] + "\n").getBytes());
                    stream.close();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            // Captured before lastPoint changes so the first vertex of a sketch can hide the
            // DrawFeature(8) indicator below.
            boolean wasEmpty = lastPoint == null;
            lastPoint = point;
            SketchCommand command = SketchCommand.addPoint(point, points, mapControl);
            command.setMeasureType(measureType);
            editHistory.execute(command);
            // A single add always reports history type 6, unlike addPoints, which reports only
            // when the history was empty.
            postHistoryEvent(6, true);
            // Adding can only make a sketch finishable, so the check runs only while it is not
            // yet.
            if (!canFinish) {
                updateFinishState();
            }
            mapControl.refresh();
            if (wasEmpty) {
                DrawFeature event = new DrawFeature(8);
                event.setVisible(false);
                EventBus.getDefault().post(event);
            }
        }
        // Mode 0 keeps only the newest vertex: after adding C to [A, B] the list is just [C].
        if (drawMode == 0) {
            points.clear();
            points.add(point);
        }
        // In modes 0 and 1 every buffer overlay on the map is given this same list.
        if (drawMode != -1) {
            for (Selectable layer : mapControl.getGeoMap().getOverlays()) {
                if (layer instanceof BufferOverlay) {
                    ((BufferOverlay) layer).setPoints(points);
                }
            }
        }
    }

    /**
     * Ignored unless sketching.
     */
    private void addCenterPoint() {
        if (!sketching) {
            return;
        }
        collectCenterPoint();
    }

    /**
     * 以屏幕中心点采点，能捕捉时使用捕捉结果
     */
    private void collectCenterPoint() {
        List<PointGeometry> snapped = new ArrayList<>();
        PointGeometry last;
        if (points.size() > 0) {
            last = points.get(points.size() - 1);
        } else {
            last = null;
        }
        SnapHandler snapHandler = mapControl.getSnapHelper();
        // The snap is tried at the map center's screen position, relative to the last vertex and
        // the current list; candidates are collected in snapped.
        if (snapHandler.findSnap(last, points, mapControl.geoToScreen(mapControl.getCenterPoint()), snapped)) {
            if (snapped.size() > 0) {
                // A point layer takes only the first candidate; any other geometry type, including
                // the Unknown default outside layer sketches, adds them all as one step through
                // addPoints.
                if (geometryType.equals(GeometryType.GeometryTypePoint)) {
                    addPoint(snapped.get(0));
                } else {
                    addPoints(snapped);
                }
            }
        } else {
            // Without a snap the collector's current geometry is used as is.
            addPoint(pointCollector.getGeometry());
        }
    }

    /**
     * Resyncs lastPoint after undo, redo or rollback. An empty list posts DrawFeature(8) as
     * visible; the first vertex after an empty state posts it hidden, matching what addPoint and
     * addPoints post.
     */
    private void updateLastPoint() {
        if (points.size() == 0) {
            lastPoint = null;
            DrawFeature event = new DrawFeature(8);
            event.setVisible(true);
            EventBus.getDefault().post(event);
        } else {
            if (lastPoint == null) {
                DrawFeature event = new DrawFeature(8);
                event.setVisible(false);
                EventBus.getDefault().post(event);
            }
            lastPoint = points.get(points.size() - 1);
        }
    }

    /**
     * Removes every drawer, including the MeasureLabel a merge added.
     */
    private void clearOverlays() {
        drawers.clear();
    }

    /**
     * Lets the operation check the current points before they are dropped, then detaches freehand
     * gestures, clears points, pending points and history, and re-attaches this tool to the point
     * collector; setFreehand(false) at the end leaves the map movable with no input mode.
     */
    private void cancelSketch() {
        if (!sketching) {
            return;
        }
        if (operation.validateFeatures(points)) {
            operation.checkSelection(points);
        }
        if (freehandActive) {
            freehandActive = false;
            mapControl.removeGestureListener(this);
        }
        lastPoint = null;
        points.clear();
        SketchCommand.pendingPoints.clear();
        editHistory.clear();
        pointCollector.addListener(this);
        pointCollector.onSketchMove(this);
        setFreehand(false);
    }

    /**
     * Does nothing when there are no points. In modes 0 and 1 the points are the outline of the
     * last buffer overlay found on the map.
     */
    private void finishSketch() {
        if (!sketching) {
            return;
        }
        List<PointGeometry> list = new ArrayList<>();
        if (drawMode != -1) {
            for (Selectable layer : mapControl.getGeoMap().getOverlays()) {
                if (layer instanceof BufferOverlay) {
                    list = ((BufferOverlay) layer).getPathPoints();
                }
            }
        } else {
            list = points;
        }
        SpatialReference mapSr = mapControl.getGeoMap().getViewSpatialRef();
        int size = list.size();
        if (size == 0) {
            return;
        }
        // 把所有点统一到地图坐标系
        double[] xy = new double[2];
        for (int i = 0; i < size; i++) {
            PointGeometry point = list.get(i);
            xy[0] = point.getX();
            xy[1] = point.getY();
            SpatialReference pointSr = point.getSpatialReference();
            // Points are converted in place: the PointGeometry objects themselves get new
            // coordinates and spatial reference, so the list and any overlay sharing them hold map
            // coordinates afterwards. Only points whose code differs are touched.
            if (pointSr.getCode() != mapSr.getCode()) {
                SpatialReference.getTransform(pointSr, mapSr).transformCoordinates(xy);
                point.setX(xy[0]);
                point.setY(xy[1]);
                point.setSpatialReference(mapSr);
            }
        }
        // When the topology check fails nothing is reported and the points stay; otherwise the
        // result code picks the branch, and any code but success posts DrawFeature(4) carrying
        // that result.
        if (operation.validateTopology(list)) {
            SketchResultCode result = SketchResultCode.fromCode(operation.sketch(list));
            switch (result) {
                case SketchSuccessfull:
                    onSketchFinished(operation);
                    break;
                default: {
                    DrawFeature event = new DrawFeature(4);
                    event.setSymbol(result);
                    EventBus.getDefault().post(event);
                    break;
                }
            }
        }
    }

    /**
     * Removes the last vertex through editHistory so it can be undone. Removing can only make the
     * sketch unfinishable, so the finish check runs only while canFinish is set; a basic polygon
     * going from 3 to 2 vertices posts DrawFeature(0).
     */
    private void rollback() {
        if (!sketching) {
            return;
        }
        if (points.size() <= 0) {
            return;
        }
        SketchCommand command = SketchCommand.removeLast(points, mapControl);
        command.setMeasureType(measureType);
        editHistory.execute(command);
        postHistoryEvent(6, true);
        updateLastPoint();
        if (canFinish) {
            updateFinishState();
        }
        mapControl.refresh();
    }

    /**
     * Streamed points pass the throttle in shouldAccept; accepted ones are added and the map is
     * centered on them.
     */
    @Override
    public void onRemoved(PointGeometry point) {
        if (!sketching) {
            return;
        }
        if (shouldAccept(point)) {
            addPoint(point);
            mapControl.centerOn(point);
        }
    }

    /**
     * Adds the point without throttling, after registering this tool for gestures, then centers
     * the map on it.
     */
    @Override
    public void onSelected(PointGeometry point) {
        if (!sketching) {
            return;
        }
        mapControl.addGestureListener(this);
        addPoint(point);
        mapControl.centerOn(point);
    }

    /**
     * Unlike cancelSketch, leaves listeners and input mode alone; updateFinishState then sees an
     * empty list and posts DrawFeature(0) if the sketch was finishable.
     */
    public void clearPoints() {
        lastPoint = null;
        points.clear();
        SketchCommand.pendingPoints.clear();
        clearHistory();
        updateFinishState();
        mapControl.refresh();
    }

    public void addSketchPoint(PointGeometry point) {
        addPoint(point);
    }

    /**
     * The event flag is true when nothing could be redone beforehand or nothing can be undone
     * afterwards; the finish state is rechecked in both directions since the redone step may add
     * or remove vertices.
     */
    public void redo() {
        if (!sketching) {
            return;
        }
        boolean couldRedo = editHistory.canRedo();
        editHistory.redo();
        postHistoryEvent(6, !couldRedo || !editHistory.canUndo());
        updateFinishState();
        updateLastPoint();
        mapControl.refresh();
    }

    /**
     * Posts type 5 only when nothing could be undone beforehand or nothing can be redone
     * afterwards; lastPoint is resynced before the finish state is checked.
     */
    public void undo() {
        if (!sketching) {
            return;
        }
        boolean couldUndo = editHistory.canUndo();
        editHistory.undo();
        postHistoryEvent(5, !couldUndo || !editHistory.canRedo());
        updateLastPoint();
        updateFinishState();
        mapControl.refresh();
    }

    /**
     * Starts a length-measured merge with no sketch type, so drawAll falls back to measureType and
     * draws a polyline; a MeasureLabel on the shared list becomes the only drawer.
     */
    public boolean startMergeLine() {
        MzLog.logInfo("\u6b63\u5728\u8fdb\u884c\u5408\u5e76\u7ebf\u56fe\u5c42\u64cd\u4f5c");
        sketchType = null;
        operation = new StubSketchCommand(MeasureType.MeasureLength);
        clearOverlays();
        addDrawer(new MeasureLabel(points, operation.getSnapHandler()));
        // The measure type is whatever the operation's getSnapHandler returns.
        setMeasureType(operation.getSnapHandler());
        sketching = true;
        canFinish = false;
        return true;
    }

    /**
     * Same as startMergeLine, but with area-and-length measuring, which drawAll renders as a
     * polygon outline.
     */
    public boolean startMergePolygon() {
        MzLog.logInfo("\u6b63\u5728\u8fdb\u884c\u5408\u5e76\u9762\u64cd\u4f5c");
        sketchType = null;
        operation = new StubSketchCommand(MeasureType.MeasureAreaAndLength);
        clearOverlays();
        addDrawer(new MeasureLabel(points, operation.getSnapHandler()));
        setMeasureType(operation.getSnapHandler());
        sketching = true;
        canFinish = false;
        return true;
    }

    /**
     * Always returns true; cancelSketch itself does nothing unless sketching.
     */
    public boolean stopSketch() {
        cancelSketch();
        return true;
    }

    public void clearHistory() {
        if (editHistory != null) {
            editHistory.clear();
        }
    }

    public List<PointGeometry> getPoints() {
        return points;
    }

    public boolean hasPoints() {
        return points.size() > 0;
    }

    /**
     * 根据点数判断草图能否完成，状态变化时发出通知
     */
    public void updateFinishState() {
        int size = points.size();
        // Minimum vertices before finishing: 3 for a basic polygon sketch, 2 for a basic polyline,
        // 1 for anything else.
        int minCount;
        if (operation instanceof BasicSketchCommand) {
            if (((BasicSketchCommand) operation).sketchContext == SketchType.SketchSimplePolygon) {
                minCount = 3;
            } else if (((BasicSketchCommand) operation).sketchContext == SketchType.SketchSimplePolyline) {
                minCount = 2;
            } else {
                minCount = 1;
            }
        } else {
            minCount = 1;
        }
        // drawMode overrides the type: 1 vertex in mode 0, 2 in mode 1.
        if (drawMode == 0) {
            minCount = 1;
        } else if (drawMode == 1) {
            minCount = 2;
        }
        if (size >= minCount && !canFinish) {
            canFinish = true;
            EventBus.getDefault().post(new DrawFeature(1));
        } else if ((size == 0 || size <= minCount - 1) && canFinish) {
            canFinish = false;
            EventBus.getDefault().post(new DrawFeature(0));
        }
    }

    /**
     * Acts only with freehand armed: it compares the press position with the last vertex in screen
     * pixels, starting freehand drawing with map panning off (state 5) when closer than
     * sampleDistance, otherwise an ordinary touch (state 6); with no vertex yet the state is 1.
     */
    @Override
    public void onUpdated(PointGeometry point) {
        if (freehandActive) {
            mapControl.getCenterPoint();
            System.currentTimeMillis();
            PointGeometry last = this.lastPoint;
            if (last != null) {
                touchState = 2;
                PointF from = mapControl.geoToScreen(last);
                PointF to = mapControl.geoToScreen(point);
                float dx = to.x - from.x;
                float dy = to.y - from.y;
                // 按在最后一点附近时进入徒手绘制
                if (Math.sqrt(dx * dx + dy * dy) < sampleDistance) {
                    inputMode = SketchInputMode.SketchFreehandPoint;
                    mapControl.setMoveable(false);
                    touchState = 5;
                } else {
                    touchState = 6;
                }
            } else {
                touchState = 1;
            }
        }
    }

    /**
     * The first point is always accepted and starts the clock. Later points need both more than
     * throttleTime seconds and more than throttleDistance since the last accepted one; with 0.1 s,
     * a point 80 ms later is rejected however far it moved. Rejected points leave the reference
     * unchanged, so the next one is still measured from the last accepted point.
     */
    private boolean shouldAccept(PointGeometry point) {
        boolean accept = true;
        if (previousPoint == null) {
            previousPoint = point;
            lastTime = System.currentTimeMillis();
            return true;
        }
        long currentTimeMillis = System.currentTimeMillis();
        if (!(currentTimeMillis - lastTime > throttleTime * 1000.0f) || !(distance(point, previousPoint) > throttleDistance)) {
            accept = false;
        }
        if (accept) {
            lastTime = currentTimeMillis;
            previousPoint = point;
        }
        return accept;
    }

    /**
     * Flattens the points into x,y pairs in sr, reprojecting only those whose code differs:
     * [(1,2),(3,4)] becomes [1,2,3,4], twice the point count long.
     */
    private static double[] toCoordinates(SpatialReference sr, List<PointGeometry> points) {
        int size = points.size();
        double[] pnts = new double[size * 2];
        for (int i = 0; i < size; i++) {
            PointGeometry point = points.get(i);
            SpatialReference pointSr = point.getSpatialReference();
            double[] xy = {point.getX(), point.getY()};
            if (pointSr.getCode() != sr.getCode()) {
                SpatialReference.getTransform(pointSr, sr).transformCoordinates(xy);
            }
            pnts[i * 2] = xy[0];
            pnts[i * 2 + 1] = xy[1];
        }

        return pnts;
    }

    /**
     * Runs at once on the feature at hit index 0: gathers the features of layer intersecting its
     * geometry, reloads each row by pk_uid and passes rows and geometries to a
     * MultiGeometrySketchCommand with a polyline sketch type. Returns false only when the
     * operation runs and reports a code other than success; a failed topology check still returns
     * true.
     */
    public boolean executeSelectedOperation(FeatureLayer layer, MapControl control) {
        mapControl = control;
        pointCollector = control.getPointCollector();
        DataRow row = control.getGeoMap().findHitResults(0).get(0).getDataRow();
        measureType = null;
        sketchType = null;
        MzLog.logInfo("\u6b63\u5728\u8fdb\u884c\u9009\u62e9\u8981\u7d20\u5206\u5272\u64cd\u4f5c\uff0c\u8868\u540d[" + row.getTableName()
                + "]\uff0c\u4e3b\u952e\u503c[" + row.getPrimaryKeyName() + "=" + row.getPrimaryKeyValue() + "]");
        List<Feature> features = SpatialQuery.findIntersecting(layer, (SpatialGeometry) row.getValueObject());
        List<DataRow> rows = new ArrayList<>();
        List<SpatialGeometry> geometries = new ArrayList<>();
        for (Feature feature : features) {
            TableDefinition table = layer.getDataset();
            if (table == null) {
                continue;
            }
            // Rows that come back null are skipped for both lists together, keeping rows and
            // geometries aligned index by index.
            DataRow featureRow = table.queryWhere("*", "pk_uid=" + feature.getId()).getRow(0);
            if (featureRow != null) {
                rows.add(featureRow);
                geometries.add((SpatialGeometry) featureRow.getValueObject());
            }
        }
        operation = new MultiGeometrySketchCommand(control, rows, geometries, SketchType.SketchSimplePolyline,
                (SpatialGeometry) row.getValueObject());
        setSketchType(operation.getSketchResult());
        sketching = true;
        canFinish = false;
        // The current points are checked, but the operation is run with null, so no sketched
        // vertices are passed to it.
        if (operation.validateTopology(points)) {
            SketchResultCode result = SketchResultCode.fromCode(operation.sketch(null));
            switch (result) {
                case SketchSuccessfull: {
                    DrawFeature event = new DrawFeature(2);
                    event.setInfo((DrawFeature.DrawInfo) operation.getExtra());
                    EventBus.getDefault().post(event);
                    break;
                }
                default: {
                    DrawFeature event = new DrawFeature(4);
                    event.setSymbol(result);
                    EventBus.getDefault().post(event);
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Great-circle distance between copies of the two points, as returned by GeometryUtils.
     */
    private static double distance(PointGeometry first, PointGeometry second) {
        return GeometryUtils.greatCircleDistance(GeometryUtils.copyPoint(first), GeometryUtils.copyPoint(second));
    }

    /**
     * 只采点不带操作（缓冲区采点）：点按setDrawMode的方式交给BufferOverlay
     */
    public boolean start() {
        drawers.clear();
        sketching = true;
        canFinish = false;
        return true;
    }

    /**
     * Does not reset canFinish, unlike the other start methods; startLayerSketch resets it after
     * calling this.
     */
    public boolean start(app.edit.sketch.SketchCallback operation) {
        drawers.clear();
        this.operation = operation;
        setSketchType(operation.getSketchResult());
        sketching = true;
        return true;
    }

    /**
     * Picks a basic sketch of the layer's geometry family, multi types included; lines measure
     * length, polygons area, and points nothing.
     */
    public boolean startLayerSketch(FeatureLayer layer) {
        MzLog.logInfo("\u6b63\u5728\u8fdb\u884c\u65b0\u5efa\u56fe\u5c42\u64cd\u4f5c,\u56fe\u5c42\u540d[" + layer.getLabel() + "]");
        measureType = null;
        switch (layer.getGeometryType()) {
            case GeometryTypePoint:
            case GeometryTypeMultiPoint:
                operation = new BasicSketchCommand(mapControl, SketchType.SketchSimplePoint, layer);
                break;
            case GeometryTypePolyline:
            case GeometryTypeMultiPolyline:
                operation = new BasicSketchCommand(mapControl, SketchType.SketchSimplePolyline, layer);
                measureType = MeasureType.MeasureLength;
                break;
            case GeometryTypePolygon:
            case GeometryTypeMultiPolygon:
                operation = new BasicSketchCommand(mapControl, SketchType.SketchSimplePolygon, layer);
                measureType = MeasureType.MeasureArea;
                break;
            default:
                break;
        }
        geometryType = layer.getGeometryType();
        start(operation);
        canFinish = false;
        return true;
    }

    /**
     * Returns false only for a null row; otherwise starts a LineSketchTool over the row's own
     * stored geometry with a polyline sketch.
     */
    public boolean startSplit(DataRow row) {
        if (row == null) {
            return false;
        }
        MzLog.logInfo("\u6b63\u5728\u8fdb\u884c\u5206\u5272\u64cd\u4f5c\uff0c\u8868\u540d[" + row.getTableName()
                + "]\uff0c\u4e3b\u952e\u503c[" + row.getPrimaryKeyName() + "=" + row.getPrimaryKeyValue() + "]");
        measureType = null;
        sketchType = null;
        operation = new LineSketchTool(mapControl, row, (SpatialGeometry) row.getValueObject(), SketchType.SketchSimplePolyline);
        setSketchType(operation.getSketchResult());
        sketching = true;
        canFinish = false;
        return true;
    }

    /**
     * Posts DrawFeature(2) with the operation's extra info, then resets for another round: points,
     * history and pending points are cleared, drawMode returns to -1 and canFinish to false.
     */
    private void onSketchFinished(app.edit.sketch.SketchCallback operation) {
        DrawFeature event = new DrawFeature(2);
        event.setInfo((DrawFeature.DrawInfo) operation.getExtra());
        EventBus.getDefault().post(event);
        lastPoint = null;
        points.clear();
        editHistory.clear();
        drawMode = -1;
        SketchCommand.pendingPoints.clear();
        canFinish = false;
    }

    /**
     * Reverses the vertex order through editHistory so it can be undone, and lastPoint follows the
     * new end. Returns false when not sketching or with no points; no history event is posted.
     */
    public boolean reverse() {
        boolean reversed = false;
        if (!sketching) {
            return false;
        }
        if (points.size() > 0) {
            reversed = true;
            toggleFlag = !toggleFlag;
            editHistory.execute(SketchCommand.reverse(points, mapControl));
            lastPoint = points.get(points.size() - 1);
        }
        return reversed;
    }

    /**
     * Builds a BufferSketch for the feature at hit index 0 with the given distance and type and
     * runs it at once, as executeSelectedOperation does; false only on a non-success result.
     */
    public boolean executeBufferCreate(Context context, FeatureLayer layer, MapControl control, double bufferDistance, int bufferType) {
        mapControl = control;
        pointCollector = control.getPointCollector();
        DataRow row = control.getGeoMap().findHitResults(0).get(0).getDataRow();
        measureType = null;
        sketchType = null;
        MzLog.logInfo("\u6267\u884c\u7f13\u51b2\u533a\u64cd\u4f5c\uff0c\u8868\u540d[" + row.getTableName() + "]\uff0c\u4e3b\u952e\u503c["
                + row.getPrimaryKeyName() + "=" + row.getPrimaryKeyValue() + "]");
        operation = new BufferSketch(mapControl, row, layer, bufferDistance, bufferType);
        setSketchType(operation.getSketchResult());
        sketching = true;
        canFinish = false;
        if (operation.validateTopology(points)) {
            SketchResultCode result = SketchResultCode.fromCode(operation.sketch(null));
            switch (result) {
                case SketchSuccessfull: {
                    DrawFeature event = new DrawFeature(2);
                    event.setInfo((DrawFeature.DrawInfo) operation.getExtra());
                    EventBus.getDefault().post(event);
                    break;
                }
                default: {
                    DrawFeature event = new DrawFeature(4);
                    event.setSymbol(result);
                    EventBus.getDefault().post(event);
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * A lifted touch adds a point only in touch mode and only if the gesture did not start
     * freehand drawing (state 5); state 9 records that a touch point was taken.
     */
    @Override
    public void onDeselected(PointGeometry point) {
        if (!sketching) {
            return;
        }
        if (inputMode == SketchInputMode.SketchTouchPoint && touchState != 5) {
            touchState = 9;
            addPoint(point);
        }
    }

    public void setThrottleTime(float value) {
        throttleTime = value;
    }

    /**
     * Enabling locks the map against moving; disabling clears the input mode and lets the map move
     * again.
     */
    private void setFreehand(boolean enabled) {
        if (!enabled) {
            inputMode = null;
        }
        mapControl.setMoveable(!enabled);
    }

    public boolean isPointCollectorReady() {
        return pointCollector.isFinished();
    }

    @Override
    public boolean onMove(DragEvent event, MapControl control) {
        // A drag that began on the last point (5) draws on (3): its points are collected as it goes.
        if (freehandActive && (touchState == 5 || touchState == 3)) {
            touchState = 3;
            onTouch(event.getFocus());
        }
        return false;
    }

    /**
     * Same flow as executeBufferCreate, with a SimpleSketch targeting layer for the feature at hit
     * index 0.
     */
    public boolean executeCopy(FeatureLayer layer, MapControl control) {
        mapControl = control;
        pointCollector = control.getPointCollector();
        DataRow row = control.getGeoMap().findHitResults(0).get(0).getDataRow();
        measureType = null;
        sketchType = null;
        MzLog.logInfo("\u6b63\u5728\u8fdb\u884c\u590d\u5236\u5230\u64cd\u4f5c\uff0c\u8868\u540d[" + row.getTableName()
                + "]\uff0c\u4e3b\u952e\u503c[" + row.getPrimaryKeyName() + "=" + row.getPrimaryKeyValue() + "]");
        operation = new SimpleSketch(mapControl, row, layer);
        setSketchType(operation.getSketchResult());
        sketching = true;
        canFinish = false;
        if (operation.validateTopology(points)) {
            SketchResultCode result = SketchResultCode.fromCode(operation.sketch(null));
            switch (result) {
                case SketchSuccessfull: {
                    DrawFeature event = new DrawFeature(2);
                    event.setInfo((DrawFeature.DrawInfo) operation.getExtra());
                    EventBus.getDefault().post(event);
                    break;
                }
                default: {
                    DrawFeature event = new DrawFeature(4);
                    event.setSymbol(result);
                    EventBus.getDefault().post(event);
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Starts a TopologySketchCommand on the selected hit's layer and row with a polyline sketch;
     * vertices collected afterwards reach it through finishSketch.
     */
    public boolean startTrim(HitResult selected) {
        DataRow row = selected.getDataRow();
        MzLog.logInfo("\u6b63\u5728\u8fdb\u884c\u4fee\u8fb9\u64cd\u4f5c\uff0c\u8868\u540d[" + row.getTableName()
                + "]\uff0c\u4e3b\u952e\u503c[" + row.getPrimaryKeyName() + "=" + row.getPrimaryKeyValue() + "]");
        sketchType = null;
        measureType = null;
        operation = new TopologySketchCommand(mapControl, selected.getLayer(), row, (SpatialGeometry) row.getValueObject(),
                SketchType.SketchSimplePolyline);
        setSketchType(operation.getSketchResult());
        sketching = true;
        canFinish = false;
        return true;
    }

    /**
     * 打开时按设置中的捕捉模式（snaptype：1不捕捉，2节点，3沿边）捕捉，关闭时不捕捉
     */
    public void setSnapEnabled(boolean enabled) {
        // Disabling passes code 0, which is also the setting's fallback when snaptype is unset.
        int snaptype = enabled ? MapSettings.getInstanceNoContext().getIntSetting("snaptype", 0) : 0;
        mapControl.getSnapHelper().setMode(SnapHandler.SnapMode.fromCode(snaptype));
    }

    /**
     * 分割：被分割的是当前选中的要素，geometry为其图形
     */
    public boolean setGeometry(SpatialGeometry geometry) {
        // startSplit runs first for its checks and state, then its operation is replaced by one
        // over the given geometry instead of the row's stored one; false when there is no row.
        DataRow row = mapControl.getGeoMap().findHitResults(0).get(0).getDataRow();
        if (!startSplit(row)) {
            return false;
        }
        operation = new LineSketchTool(mapControl, row, geometry, SketchType.SketchSimplePolyline);
        return true;
    }

    /**
     * 缓冲区端点样式（JTS BufferParameters）：草图采点缓冲用圆头
     */
    public int getEndCapStyle() {
        return BufferParameters.CAP_ROUND;
    }

    /**
     * 以草图各点围成的面，不足三点时为null
     */
    public SpatialGeometry getSketchGeometry() {
        // Built like measureArea in the first point's spatial reference, but the wrapped geometry
        // is returned whatever its type.
        if (points.size() <= 2) {
            return null;
        }
        SpatialReference sr = points.get(0).getSpatialReference();
        double[] pnts = toCoordinates(sr, points);
        mzRing ring = new mzRing();
        for (int i = 0; i < (pnts.length / 2); i++) {
            ring.addPoint(pnts[i * 2], pnts[i * 2 + 1]);
        }
        ring.setSrid(sr.getCode());
        mzPolygon polygon = new mzPolygon();
        polygon.setSrid(sr.getCode());
        polygon.addRing(ring);
        return GeometryUtils.wrap(polygon);
    }

    private void setSketchType(SketchType sketchType) {
        this.sketchType = sketchType;
    }

    private void setMeasureType(MeasureType measureType) {
        this.measureType = measureType;
    }

    public boolean handleCommand(String command) {
        // Returns false only when not sketching; any other command string, known or not, returns
        // true. Every command first turns freehand off, clearing inputMode, so the commands that
        // don't set it leave touch input off.
        if (!sketching) {
            return false;
        }
        setFreehand(false);
        switch (command) {
            case "CommandTouchPoint":
                inputMode = SketchInputMode.SketchTouchPoint;
                if (freehandActive) {
                    freehandActive = false;
                    mapControl.removeGestureListener(this);
                }
                pointCollector.addListener(this);
                break;
            case "CommandFreehandPoint":
                // Freehand still begins in touch mode; onUpdated switches to freehand only when a
                // press lands near the last vertex.
                inputMode = SketchInputMode.SketchTouchPoint;
                freehandActive = true;
                mapControl.removeGestureListener(this);
                mapControl.addGestureListener(this);
                pointCollector.addListener(this);
                break;
            case "CommandGPSStreamPoint":
                // Streaming detaches gesture handling and asks the collector to start.
                mapControl.removeGestureListener(this);
                inputMode = SketchInputMode.SketchGPSStreamPoint;
                pointCollector.onSketchStart(this);
                break;
            case "CommandScreenCenterPoint":
                addCenterPoint();
                break;
            case "CommandGPSPoint":
                pointCollector.onSelected(this);
                break;
            case "CommandXYPoint":
                pointCollector.onSketchEnd(this);
                showCoordinateInput(true);
                break;
            case "CommandReverseSketch":
                reverse();
                break;
            case "CommandSketchUndo":
                undo();
                break;
            case "CommandSketchRedo":
                redo();
                break;
            case "CommandSketchRollback":
                // Rollback is skipped on an empty list, which rollback itself also checks.
                if (hasPoints()) {
                    rollback();
                }
                break;
            case "CommandSketchFinish":
                finishSketch();
                break;
            case "CommandSketchCancel":
                cancelSketch();
                break;
            case "CommandClearPoints":
                clearPoints();
                break;
            default:
                break;
        }
        return true;
    }

    /**
     * Adds several snapped vertices as one history command. The history event is posted only if
     * the history was empty before, and there is no file write or drawMode handling here. The list
     * must hold at least one point.
     */
    private void addPoints(List<PointGeometry> list) {
        boolean wasEmpty = lastPoint == null;
        lastPoint = list.get(list.size() - 1);
        boolean couldNotUndo = !editHistory.canUndo();
        SketchCommand command = SketchCommand.addPoints(list, points, mapControl);
        command.setMeasureType(measureType);
        editHistory.execute(command);
        postHistoryEvent(6, couldNotUndo);
        if (!canFinish) {
            updateFinishState();
        }
        if (wasEmpty) {
            DrawFeature event = new DrawFeature(8);
            event.setVisible(false);
            EventBus.getDefault().post(event);
        }
        mapControl.refresh();
    }

    /**
     * Adds the point without throttling.
     */
    @Override
    public void onCreated(PointGeometry point) {
        if (!sketching) {
            return;
        }
        addPoint(point);
    }

    /**
     * Acts only in freehand mode. The first vertex is always taken; later ones must be at least
     * freehandMinDistance screen pixels from the last vertex, so a move of dx 3, dy 4 is 5 px and
     * is dropped if the minimum is larger.
     */
    @Override
    public void onTouch(PointF screenPoint) {
        if (!sketching) {
            return;
        }
        if (inputMode == SketchInputMode.SketchFreehandPoint) {
            PointGeometry point = mapControl.screenToGeo(screenPoint);
            if (points.size() == 0) {
                addPoint(point);
            } else {
                PointF last = mapControl.geoToScreen(points.get(points.size() - 1));
                PointF current = mapControl.geoToScreen(point);
                float dx = current.x - last.x;
                float dy = current.y - last.y;
                // 徒手绘制时距离上一点太近的点不采集
                if (Math.sqrt(dx * dx + dy * dy) < freehandMinDistance) {
                    return;
                }
                addPoint(point);
            }
        }
    }

    public void setThrottleDistance(float value) {
        throttleDistance = value;
    }

    /**
     * Nothing is drawn without points or when both sketch and measure type are null. A sketch type
     * wins over the measure type; with it, drawMode 0 shows bare vertices and mode 1 a polyline
     * whatever the type.
     */
    @Override
    public void drawAll(Canvas canvas, MapViewport map) {
        if (points.size() == 0) {
            return;
        }
        if (sketchType == null && measureType == null) {
            return;
        }
        if (sketchType != null) {
            if (drawMode == 0) {
                renderer.drawVertices(points, canvas, map);
            } else if (drawMode == 1) {
                renderer.drawPolyline(points, canvas, map, true);
            } else {
                switch (sketchType) {
                    case SketchSimplePoint:
                        renderer.drawVertices(points, canvas, map);
                        break;
                    case SketchSimplePolyline:
                        renderer.drawPolyline(points, canvas, map, true);
                        break;
                    case SketchSimplePolygon:
                        renderer.drawPolygonOutline(points, canvas, map, true);
                        break;
                    default:
                        break;
                }
            }
        } else {
            if (measureType != null) {
                switch (measureType) {
                    case MeasureAreaAndLength:
                    case MeasureArea:
                        renderer.drawPolygonOutline(points, canvas, map, true);
                        break;
                    case MeasureLength:
                        renderer.drawPolyline(points, canvas, map, true);
                        break;
                    default:
                        break;
                }
            }
        }
    }

    /**
     * The map asks this of the current tool before another takes over; the sketch tool then ends
     * its sketch.
     */
    @Override
    public boolean isReady() {
        // Always true, since stopSketch always returns true.
        return stopSketch();
    }

    /**
     * Binds the tool to the control and must come before sketching; each call replaces
     * editHistory, dropping any undo steps, and adds this tool to the collector again.
     */
    @Override
    public boolean shouldDraw(MapControl control) {
        mapControl = control;
        pointCollector = control.getPointCollector();
        pointCollector.addListener(this);
        editHistory = new UndoManager();
        super.shouldDraw(control);
        return true;
    }

    /**
     * Ends a freehand drag: a drawing drag (state 3) adds its final focus point, then touch mode,
     * map movement and map unlock are restored and DrawFeature(7) is posted. This runs whenever
     * freehand is armed, even after an ordinary pan.
     */
    @Override
    public boolean onMoveEnd(DragEvent event, MapControl control) {
        if (freehandActive) {
            if (touchState == 3) {
                addPoint(control.screenToGeo(event.getFocus().x, event.getFocus().y));
            }
            inputMode = SketchInputMode.SketchTouchPoint;
            control.setMoveable(true);
            control.getGeoMap().setMapLocked(false);
            EventBus.getDefault().post(new DrawFeature(7));
        }
        return false;
    }

    /**
     * Only types 5 and 6 are ever posted, and only when changed is true.
     */
    private void postHistoryEvent(int type, boolean changed) {
        if (changed && (type == 5 || type == 6)) {
            EventBus.getDefault().post(new DrawFeature(type));
        }
    }

    /**
     * Switching to mode 0 trims the list to its last vertex at once, so [A, B, C] becomes [C]; the
     * finish state is not rechecked here.
     */
    public void setDrawMode(int mode) {
        this.drawMode = mode;
        if (mode == 0 && points.size() > 0) {
            PointGeometry last = points.get(points.size() - 1);
            points.clear();
            points.add(last);
        }
    }

    public void showCoordinateInput(boolean show) {
    }

    /**
     * This and the gesture callbacks below handle nothing and return false.
     */
    @Override
    public boolean onFling(MotionEvent event, MotionEvent event1, float velocityX, float velocityY, MapControl control) {
        return false;
    }

    @Override
    public boolean onDown(MotionEvent event, MapControl control) {
        return false;
    }

    @Override
    public boolean onScroll(MotionEvent event, MotionEvent event1, float distanceX, float distanceY, MapControl control) {
        return false;
    }

    @Override
    public boolean onSingleTapUp(MotionEvent event, MapControl control) {
        return false;
    }

    @Override
    public boolean onLongPress(MotionEvent event, MapControl control) {
        return false;
    }

    @Override
    public boolean onMoveBegin(DragEvent event, MapControl control) {
        return false;
    }

    @Override
    public boolean onDoubleTap(MotionEvent event, MapControl control) {
        return false;
    }

    @Override
    public boolean onShowPress(MotionEvent event, MapControl control) {
        return false;
    }

    @Override
    public boolean onSingleTapConfirmed(MotionEvent event, MapControl control) {
        return false;
    }

    /**
     * A collection is under way while the sketch is the map's tool (sketching, the gate of handleCommand, stays set).
     */
    public boolean isSketching() {
        return mapControl != null && mapControl.getCurrentTool() == this;
    }
}
