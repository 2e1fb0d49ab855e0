/*
 * Builds a buffer polygon around a point or a polyline given as a list of PointGeometry, and draws
 * it on the map. Callers set the points, geometry type, distance, end cap style and side mode.
 * Every draw then reruns buildBuffer. That method moves the input into a projected zone reference
 * when its own reference is not projected, buffers it with JTS BufferOp, moves each ring back and
 * stores the result in feature for the renderer. With no points, feature becomes null and nothing
 * is drawn, and getPathPoints reads the exterior ring of the last built polygon.
 */
package app.map.overlay;

import android.graphics.Canvas;

import com.lorvetec.api.geometry.mzPath;
import com.lorvetec.api.geometry.mzPoint;
import com.lorvetec.api.geometry.mzPolygon;
import com.lorvetec.api.geometry.mzRing;

import java.util.ArrayList;
import java.util.List;

import main.cn.dradavo.mapzone.map_controls.mapcontrol.views.MapControl;
import main.cn.dradavo.mapzone.map_controls.mapcontrol.views.MapViewport;

import app.dataset.geometry.Envelope;
import app.dataset.geometry.SpatialGeometry;
import app.dataset.geometry.PointGeometry;
import app.dataset.geometry.PolygonGeometry;
import app.geo.projection.GeometryReprojector;
import app.geo.projection.SpatialReference;
import app.geo.projection.UtmZone;
import app.layer.render.SelectableList;
import app.map.geo.render.Cancelable;
import app.style.line.OutlinedLineStyle;

import org.locationtech.jts.geom.Coordinate;
import org.locationtech.jts.geom.Geometry;
import org.locationtech.jts.geom.GeometryFactory;
import org.locationtech.jts.geom.LineString;
import org.locationtech.jts.geom.Polygon;
import org.locationtech.jts.operation.buffer.BufferOp;
import org.locationtech.jts.operation.buffer.BufferParameters;

public class BufferOverlay extends SelectableList {
    private OutlinedLineStyle renderer;
    private SpatialGeometry feature;
    private MapControl mapControl;
    /**
     * 0 selects a point buffer and 1 a line buffer; any other value, including this initial -1,
     * sets up neither.
     */
    private int geometryType = -1;
    private int endCapStyle;
    /**
     * Holds the caller's list itself, so changes to it appear in the next rebuild; every point is
     * read as being in the first point's spatial reference.
     */
    private List<PointGeometry> points;
    private double bufferDistance;
    /**
     * 0 buffers both sides of a line, 1 only the right side and 2 only the left; point buffers
     * ignore it.
     */
    private int sideMode;


    public BufferOverlay(MapControl mapControl) {
        this.mapControl = mapControl;
        renderer = new OutlinedLineStyle(0.5f, -13408564, true, -14705750);
        renderer.setOpacity(100);
    }

    private boolean isInView(SpatialGeometry feature) {
        SpatialReference mapRef = mapControl.getGeoMap().getViewSpatialRef();
        GeometryReprojector reprojector = SpatialReference.getTransform(feature.getSpatialReference(), mapRef);
        return reprojector.reproject(feature);
    }

    public void setFeature(SpatialGeometry feature) {
        this.feature = feature;
    }

    public void setGeometryType(int geometryType) {
        this.geometryType = geometryType;
    }

    public void setBufferDistance(double distance) {
        this.bufferDistance = distance;
    }
    /**
     * 构建缓冲区
     */
    public void buildBuffer(){
        // Empty or unset input clears the previous result so that draw shows nothing.
        if (points == null || points.size() == 0) {
            feature = null;
            return;
        }
        Geometry targetGeometry = null;
        // The projected reference is picked from the first point's reference and X with the
        // ZoneType3 zone type, so the buffer distance is measured in that projection's planar
        // units rather than in degrees.
        SpatialReference projectedRef = SpatialReference.zoneFor(points.get(0).getSpatialReference(), points.get(0).getX(), UtmZone.ZoneType3, true);
        GeometryReprojector reprojector = SpatialReference.getTransform(
                points.get(0).getSpatialReference(), projectedRef);
        GeometryReprojector backReprojector = SpatialReference.getTransform(projectedRef, points.get(0).getSpatialReference());
        GeometryFactory geometryFactory = new GeometryFactory();
        if (geometryType == 1) {
            //线定义
            Coordinate[] coordinates = new Coordinate[points.size()];
            for (int i = 0; i < points.size(); i++) {
                //reproject if the coordinate system is not projected
                double[] xy = new double[]{points.get(i).getX(), points.get(i).getY()};
                // Only the first point's reference is checked; a projected input is used as it is
                // and the zone transforms are not applied.
                if(!points.get(0).getSpatialReference().isProjected()){
                    reprojector.transformCoordinates(xy);
                }
                coordinates[i] = new Coordinate(xy[0], xy[1]);
            }
            LineString lineString = geometryFactory.createLineString(coordinates);
            targetGeometry = lineString;
        } else if (geometryType == 0) {
            //点定义
            double[] xy = new double[]{points.get(0).getX(), points.get(0).getY()};
            if (!points.get(0).getSpatialReference().isProjected()) {
                reprojector.transformCoordinates(xy);
            }
            targetGeometry = geometryFactory.createPoint(new Coordinate(xy[0], xy[1]));
        }
        // Copied so the sign change for right-side mode never alters the stored distance that the
        // next rebuild starts from.
        double thisBufferDistance = bufferDistance;
        BufferParameters parameters = new BufferParameters();
        // Lines always get flat ends and mitred corners, so endCapStyle affects point buffers
        // only.
        if (geometryType == 0) {
            parameters.setEndCapStyle(endCapStyle);
        } else if (geometryType == 1) {
            parameters.setEndCapStyle(BufferParameters.CAP_FLAT);
            parameters.setJoinStyle(BufferParameters.JOIN_MITRE);
        }
        if (geometryType == 1) {
            // JTS buffers the left side for a positive single-sided distance and the right side
            // for a negative one, so right mode negates it: a distance of 20 becomes -20. Values
            // other than 1 and 2 leave a two-sided buffer.
            switch (this.sideMode) {
                case 0:
                    //对称
                    break;
                case 1:
                    //右
                    parameters.setSingleSided(true);
                    thisBufferDistance = 0.0 - bufferDistance;
                    break;
                case 2:
                    //左
                    parameters.setSingleSided(true);
                    break;
            }
        }
        BufferOp bufOp = new BufferOp(targetGeometry, parameters);
        Geometry bufferGeometry = bufOp.getResultGeometry(thisBufferDistance);
        // Every ring of every part (exterior rings and holes) is added as its own ring.
        mzPolygon polygon = new mzPolygon();
        for (int g = 0; g < bufferGeometry.getNumGeometries(); g++) {
            Polygon part = (Polygon) bufferGeometry.getGeometryN(g);
            // Index 0 is the exterior ring and 1..n map to holes 0..n-1, so a part with two holes
            // runs r = 0, 1, 2.
            for (int r = 0; r <= part.getNumInteriorRing(); r++) {
                LineString ringLine = r == 0 ? part.getExteriorRing() : part.getInteriorRingN(r - 1);
                Coordinate[] buffer = ringLine.getCoordinates();
                mzRing exterior = new mzRing();
                for (int i = 0; i < buffer.length; i++) {
                    //transform back if the source coordinate system is not projected
                    double[] xy = new double[]{buffer[i].x, buffer[i].y};
                    // Rings are converted back only when the input was converted forward, so the
                    // polygon ends up in the points' own reference either way.
                    if(!points.get(0).getSpatialReference().isProjected()){
                        backReprojector.transformCoordinates(xy);
                    }
                    exterior.addPoint(xy[0],xy[1]);
                }
                exterior.setSrid(points.get(0).getSpatialReference().getCode());
                polygon.addRing(exterior);
            }
        }
        polygon.setSrid(points.get(0).getSpatialReference().getCode());
        polygon.recalculateBounds();
        this.feature = new PolygonGeometry(points.get(0).getSpatialReference(),polygon);
    }

    /**
     * 获取面对应的多边形点
     */
    public List<PointGeometry> getPathPoints() {
        // feature must be a PolygonGeometry, as buildBuffer leaves it; the points come from its
        // exterior ring in the feature's own reference, and a missing ring gives an empty list.
        List<PointGeometry> result = new ArrayList<>();
        mzPath polygon = ((PolygonGeometry) feature).getExteriorRing();
        if (polygon == null) {
            return result;
        }
        for (int i=0;i<polygon.getPointCount();i++){
            mzPoint point = polygon.getPoint(i);
            result.add(new PointGeometry(feature.getSpatialReference(), point));
        }
        return result;
    }

    @Override
    public void draw(Canvas canvas, MapViewport viewport, Cancelable cancelable) {
        // Rebuilding on every frame keeps the shape in step with the latest points, distance and
        // modes.
        buildBuffer();
        if (feature != null) {
            isInView(feature);
            renderer.drawFeature(feature, canvas, viewport);
        }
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

    public void setEndCapStyle(int endCapStyle) {
        this.endCapStyle = endCapStyle;
    }

    public void setPoints(List<PointGeometry> points) {
        this.points = points;
    }

    public void setSideMode(int sideMode) {
        this.sideMode = sideMode;
    }
}
