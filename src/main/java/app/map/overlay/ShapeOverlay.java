/*
 * Draws polylines handed in as point lists. Each setPoints call appends a CGCS2000 PathGeometry to
 * trackSegments and a copy to smoothedSegments at the same index. Each draw resets every copy from
 * its segment and runs GeometryUtils.extendPath on it with the view's ground resolution and 2.5.
 * It then renders the copies with the line colour and width. The constructor registers the overlay
 * as a location callback with the map's GPS manager, and the callbacks leave the segments as they
 * are.
 */
package app.map.overlay;

import android.graphics.Canvas;
import android.graphics.Color;
import android.location.Location;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.List;

import main.cn.dradavo.mapzone.map_controls.mapcontrol.views.MapControl;
import main.cn.dradavo.mapzone.map_controls.mapcontrol.views.MapViewport;

import app.dataset.geometry.Envelope;
import app.dataset.geometry.PathGeometry;
import app.dataset.geometry.PointGeometry;
import app.geo.projection.SpatialReference;
import app.layer.render.SelectableList;
import app.map.geo.render.Cancelable;
import app.map.geometry.GeometryUtils;
import app.render.overlay.SymbolStyles;
import app.symbol.line.SimpleLineSymbol;
import app.track.TrackRecord;
import app.track.TrackPointRecorder;

import com.calvira.dradavo.location.LocationCallback;

public class ShapeOverlay extends SelectableList implements LocationCallback {
    /**
     * Scratch array of interleaved x, y values, shared with pointCount by buildSegments and
     * drawSmoothed; each call overwrites both.
     */
    double [] coords;
    int pointCount;
    List<PathGeometry> trackSegments = new ArrayList<>();
    List<PathGeometry> smoothedSegments = new ArrayList<>();;
    /**
     * lineWidth starts at this minimum of 0.1, which is also passed to the symbol as its second
     * width.
     */
    private float minWidth = 0.1f;
    private float lineWidth = minWidth;
    private int lineColor = Color.argb(255, 255, 0, 0);
    private SimpleLineSymbol renderer;

    public ShapeOverlay(MapControl mapControl) {
        ArrayList<PointGeometry> buffer = new ArrayList<>();
        ArrayList<PointGeometry> spline = new ArrayList<>();
        mapControl.getGeoMap().getGpsManager().addLocationCallback(this);
        renderer = new SimpleLineSymbol(lineWidth, lineColor, true,minWidth,lineColor);
        TrackRecord trackRecord = new TrackRecord();
        TrackPointRecorder.getInstance();
    }

    /**
     * Three points give coords [x0, y0, x1, y1, x2, y2]; the coordinates are taken as they are and
     * labelled CGCS2000 whatever the points' own reference.
     */
    private void buildSegments(List<PointGeometry> points) {
        coords = new double[points.size() * 2];
        for (int i=0; i < points.size()*2; i+=2) {
            coords[i] = points.get(i/2).getX();
            coords[i+1] = points.get(i/2).getY();
        }
        pointCount = points.size();
        PathGeometry segment = new PathGeometry(SpatialReference.cgcs2000());
        segment.setPointCoords(pointCount, coords);
        // Both lists grow together, which keeps the index pairing that drawSmoothed relies on.
        trackSegments.add(segment);
        PathGeometry curve = new PathGeometry(SpatialReference.cgcs2000());
        pointCount = segment.getPointCount();
        coords = segment.getPoints();
        curve.setPointCoords(pointCount, coords);
        smoothedSegments.add(curve);
    }

    private void drawSmoothed(Canvas canvas, MapViewport viewport, Cancelable cancelable) {
        for (int i=0; i < trackSegments.size(); i++) {
            PathGeometry segment = trackSegments.get(i);
            PathGeometry curve = smoothedSegments.get(i);
            this.coords = segment.getPoints();
            pointCount = segment.getPointCount();
            // Resetting the copy from its segment means extendPath starts from the recorded points
            // each frame, not from the previous frame's result.
            curve.setPointCoords(pointCount, this.coords);
            GeometryUtils.extendPath(curve, viewport.getGroundResolution(), 2.5);
        }
    }
    public void setPoints(ArrayList<PointGeometry> points) {
        buildSegments(points);
    }

    @Override
    public void draw(Canvas canvas, MapViewport viewport, Cancelable cancelable) {
        drawSmoothed(canvas, viewport, cancelable);
        renderer.setLineColor(lineColor);
        // The colour and pixel width are set on every draw, after the copies are refreshed, so a
        // changed lineWidth or lineColor shows on the next frame.
        renderer.setInnerWidth((float) SymbolStyles.toRoundedPixels(5, this.lineWidth));
        drawSegments(canvas, viewport, cancelable);
    }
    private void drawSegments(Canvas canvas, MapViewport viewport, Cancelable cancelable) {
        for (int i = 0; i < smoothedSegments.size(); i++) {
            renderer.drawFeature(smoothedSegments.get(i), canvas, viewport);
        }
    }
    @Override
    public void onLocationUpdate(Location location) {

    }

    @Override
    public void onProviderDisabled(String arg0) {
    }

    @Override
    public void onProviderEnabled(String arg0) {
    }

    @Override
    public void onStatusChanged(String arg0, int arg1, Bundle arg2) {
    }

    @Override
    public void onSatelliteUpdate(int inView, int used) {
    }


    @Override
    public void onNmeaReceived(long timestamp, String nmea) {
    }

    @Override
    public SpatialReference getExtent() {
        return null;
    }

    @Override
    public Envelope getGeometry() {
        return null;
    }

    @Override
    public boolean matchesView() {
        return false;
    }

}
