/*
 * Draws track points loaded from a file path through TrackPointRecorder as lines on the map, red
 * by default, and shifts them by the GPS offset when one is active. loadPoints stores the points,
 * and buildShape turns them into a PathGeometry kept in shapes plus a drawing copy in drawnShapes;
 * the two lists stay index-aligned. Each draw first resets every drawing copy from its original
 * and adjusts it for the current ground resolution, then strokes the copies with the line symbol.
 * As a location callback, every fix calls refresh, which rebuilds the shapes with or without the
 * offset when the offset state has changed.
 */
package app.map.overlay;

import android.graphics.Canvas;
import android.graphics.Color;
import android.location.Location;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.List;

import app.dataset.geometry.Envelope;
import app.dataset.geometry.PathGeometry;
import app.dataset.geometry.PointGeometry;
import app.geo.projection.SpatialReference;
import app.gps.GpsManager;
import app.layer.render.SelectableList;
import app.map.geo.render.Cancelable;
import app.map.geometry.GeometryUtils;
import app.render.overlay.SymbolStyles;
import app.symbol.line.SimpleLineSymbol;
import app.track.TrackRecord;
import app.track.TrackPointRecorder;

import com.calvira.dradavo.location.LocationCallback;

import main.cn.dradavo.mapzone.map_controls.mapcontrol.views.MapControl;
import main.cn.dradavo.mapzone.map_controls.mapcontrol.views.MapViewport;

/**
 * 根据轨迹点绘制的一个或多个shape
 */
public class GeometryOverlay extends SelectableList implements LocationCallback {

    /**
     * 图形，至点位数据
     */
    List<PathGeometry> shapes = new ArrayList<>();
    /**
     * 展示在屏幕上的图形
     */
    List<PathGeometry> drawnShapes = new ArrayList<>();

    /**
     * Points as loaded by loadPoints, with no GPS offset; refresh rebuilds from these when the
     * offset goes away, and getDisplayPoints shifts clone() results of these rather than this
     * list.
     */
    ArrayList<PointGeometry> points = new ArrayList<PointGeometry>();

    //需要绘制的点位
    List<PointGeometry> displayPoints = new ArrayList<>();
    /**
     * Line symbol built once in the constructor; draw pushes the current color and width into it
     * before every stroke, so setColor and setLineWidth take effect on the next draw.
     */
    private SimpleLineSymbol renderer;
    private TrackPointRecorder geoData;
    public MapControl mapControl;

    /**
     * 默认线宽
     */
    private float defaultLineWidth = 0.1f;

    private float lineWidth = defaultLineWidth;

    /**
     * 默认颜色
     */
    private int color = Color.argb(255, 255, 0, 0);

    /**
     * Registers with the map's GPS manager at once, so location updates can call refresh as soon
     * as the overlay exists, even before loadPoints has run.
     */
    public GeometryOverlay(MapControl mapControl) {
        this.mapControl = mapControl;
        mapControl.getGeoMap().getGpsManager().addLocationCallback(this);
        this.renderer = new SimpleLineSymbol(this.lineWidth, this.color, true, defaultLineWidth, this.color);
        TrackRecord record = new TrackRecord();

        this.geoData = TrackPointRecorder.getInstance();


    }

    /**
     *
     * 1、将多点的坐标转成shape对象,然后缓存到shapes
     * 2、同时复制一份shape对象到drawnShapes中
     * @param points 点位集合
     */
    private void buildShape(List<PointGeometry> points) {
        // Flattens the points into interleaved x,y pairs: two points (x1,y1),(x2,y2) give coords
        // [x1,y1,x2,y2] and pointCount 2. An empty list gives an empty array and a shape with zero
        // points. coords and pointCount are shared fields and are overwritten here.
        coords = new double[points.size() * 2];
        for (int index = 0; index < points.size() * 2; index = index + 2) {
            coords[index] = points.get(index / 2).getX();
            coords[index + 1] = points.get(index / 2).getY();
        }
        pointCount = points.size();

        //生成shape对象并添加到即将绘制的图形集合中
        PathGeometry shape = new PathGeometry(
                SpatialReference.wgs84());
        shape.setPointCoords(pointCount, coords);
        shapes.add(shape);

        //绘制用的副本
        final PathGeometry drawnShap = new PathGeometry(SpatialReference.wgs84());
        pointCount = shape.getPointCount();
        coords = shape.getPoints();
        drawnShap.setPointCoords(pointCount, coords);
        drawnShapes.add(drawnShap);

    }

    /**
     * 用原始图形的坐标刷新绘制用的图形，并按当前视图处理
     * @param canvas 画布
     * @param mapViewport 地图视图
     * @param cancel 取消对象
     */
    private void drawShapes(Canvas canvas, MapViewport mapViewport,
                            Cancelable cancel) {
        // Relies on shapes and drawnShapes having the same size and order, which buildShape and
        // the paired clears in refresh keep. Each copy is reset from its original first, so every
        // draw starts from unmodified coordinates rather than the previous draw's result; canvas
        // and cancel are not used here.
        for (int i = 0; i < shapes.size(); i++) {
            PathGeometry shape = shapes.get(i);
            PathGeometry drawnShape = drawnShapes.get(i);
            coords = shape.getPoints();
            pointCount = shape.getPointCount();
            drawnShape.setPointCoords(pointCount, coords);
            // Adjusts the drawing copy using the viewport's ground resolution and a fixed factor
            // of 2.5, so the result depends on the current zoom.
            GeometryUtils.extendPath(drawnShape,
                    mapViewport.getGroundResolution(), 2.5);
        }
    }

    private void copyPoints() {
        displayPoints.clear();
        for (PointGeometry point : points) {
            displayPoints.add(point.clone());
        }
    }

    /**
     * When points is empty it is returned as is and no offset work is done; otherwise the shared
     * displayPoints list is returned, with each clone moved by the static GpsManager offsets,
     * longitude added to x and latitude to y.
     */
    private List<PointGeometry> getDisplayPoints() {
        if (points == null || points.size() == 0)
            return points;
        copyPoints();
        for (PointGeometry point : displayPoints) {
            point.setX(point.getX() + GpsManager.offsetLng);
            point.setY(point.getY() + GpsManager.offsetLat);
        }
        return displayPoints;
    }

    /**
     * Order matters: the drawing copies are refreshed for this viewport first, then the renderer
     * takes the current color and width, then the copies are stroked.
     */
    @Override
    public void draw(Canvas canvas, MapViewport mapViewport, Cancelable cancel) {
        drawShapes(canvas, mapViewport, cancel);
        renderer.setLineColor(this.color);
        renderer.setInnerWidth(SymbolStyles
                .toRoundedPixels(5,
                        this.lineWidth));
        drawLines(canvas, mapViewport, cancel);
    }

    /**
     * Each call appends one more shape without clearing earlier ones, while points is replaced; a
     * later refresh collapses the overlay back to a single shape. The cast requires
     * loadTrackLocations to return an ArrayList, otherwise a ClassCastException is thrown.
     */
    public void loadPoints(String path) {
        this.points = (ArrayList<PointGeometry>) geoData.loadTrackLocations(path);
        buildShape(this.points);

    }

    public ArrayList<PointGeometry> getPoints() {
        return this.points;
    }

    /**
     * Scratch state shared by buildShape, drawShapes and refresh; the value left between calls has
     * no meaning.
     */
    double[] coords;
    int pointCount;
    /**
     * Starts true because loadPoints builds its shape from unshifted points.
     */
    public boolean withoutOffset = true;

    /**
     * withoutOffset true means the shapes have no offset applied. The first branch applies the offset
     * once, and the second restores the plain points when the offset is gone.
     */
    public void refresh() {
        if (withoutOffset && GpsManager.hasOffset()) {
            pointCount = 0;
            shapes.clear();
            drawnShapes.clear();
            if (coords != null && coords.length > 0) {
                coords = null;
            }
            // The shape is built from the shifted clones and not from points, so the loaded
            // coordinates never carry the offset.
            displayPoints = getDisplayPoints();
            buildShape(displayPoints);
            withoutOffset = false;
            mapControl.scheduleDraw();
        }

        // Runs only when an offset had been applied and GpsManager no longer reports one; it
        // rebuilds a single shape from the unshifted points and schedules a redraw.
        if (!GpsManager.hasOffset() && !withoutOffset) {
            pointCount = 0;
            shapes.clear();
            drawnShapes.clear();
            if (coords != null && coords.length > 0) {
                coords = null;
            }
            buildShape(points);
            withoutOffset = true;
            mapControl.scheduleDraw();
        }
    }

    public void setColor(int color) {
        this.color = color;
    }

    public void setLineWidth(float lineWidth) {
        this.lineWidth = lineWidth;
    }

    @Override
    public void onProviderDisabled(String provider) {

    }

    @Override
    public void onProviderEnabled(String provider) {

    }

    /**
     * Every fix re-checks the offset state; refresh does nothing unless that state changed since
     * the last rebuild.
     */
    @Override
    public void onLocationUpdate(Location location) {
        refresh();
    }

    @Override
    public void onSatelliteUpdate(int total, int used) {

    }

    @Override
    public void onNmeaReceived(long timestamp, String nmeaSentence) {

    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
    }

    /**
     * Strokes only the drawing copies and never the originals in shapes.
     */
    private void drawLines(Canvas canvas, MapViewport mapViewport,
                           Cancelable cancel) {
        PathGeometry shape;
        for (int i = 0; i < drawnShapes.size(); i++) {
            shape = drawnShapes.get(i);
            renderer.drawFeature(shape, canvas, mapViewport);
        }
    }

    @Override
    public SpatialReference getExtent() {
        return null;
    }

    @Override
    public boolean matchesView() {
        return false;
    }

    @Override
    public Envelope getGeometry() {
        return null;
    }
}
