/*
 * Grows a map area outward so tiles that touch its border are also included, by rewriting each
 * ring of a polygon or multipolygon in place. The distance is units-per-pixel times pixel count.
 * The outer ring is buffered outward and each hole is buffered inward through a JTS buffer. Each
 * ring is rebuilt from the outer ring of its buffered result. A ring that is too short, or whose
 * buffer is empty or not a single polygon, is left unchanged.
 */
package cn.dradavo.mapzone.download.db;

import com.lorvetec.api.geometry.mzMultiPolygon;
import com.lorvetec.api.geometry.mzPolygon;
import com.lorvetec.api.geometry.mzRing;

import org.locationtech.jts.geom.Coordinate;
import org.locationtech.jts.geom.Geometry;
import org.locationtech.jts.geom.GeometryFactory;
import org.locationtech.jts.geom.LinearRing;
import org.locationtech.jts.geom.Polygon;

import app.dataset.geometry.SpatialGeometry;

/**
 * 在原图形上向外扩展面（外边界外扩、岛洞内缩），扩展距离 = 每像素大小 × 像素数，
 * 使落在边界上的瓦片也被下载。
 */
public class GeometryBufferUtils {

    /**
     * One shared factory using default precision, used only to build temporary JTS shapes.
     */
    private static final GeometryFactory FACTORY = new GeometryFactory();

    /**
     * Does nothing unless the wrapped object is a single polygon, so a mismatched call is silently
     * ignored.
     */
    public static void bufferPolygon(SpatialGeometry geometry, double unitsPerPixel, double pixels) {
        Object polygon = geometry.getGeometry();
        if (polygon instanceof mzPolygon) {
            bufferRings((mzPolygon) polygon, unitsPerPixel * pixels);
        }
    }

    /**
     * Buffers every member polygon by the same distance; members are handled independently, so
     * grown members may come to overlap.
     */
    public static void bufferMultiPolygon(SpatialGeometry geometry, double unitsPerPixel, double pixels) {
        Object multi = geometry.getGeometry();
        if (multi instanceof mzMultiPolygon) {
            mzMultiPolygon multiPolygon = (mzMultiPolygon) multi;
            for (int i = 0; i < multiPolygon.getPolygonCount(); i++) {
                bufferRings(multiPolygon.getPolygon(i), unitsPerPixel * pixels);
            }
        }
    }

    /**
     * Holes get the negated distance. For example, with 0.5 units per pixel and 4 pixels, the
     * outer ring grows by 2 while a 10×10 hole shrinks to about 6×6, so the filled area grows on
     * both sides.
     */
    private static void bufferRings(mzPolygon polygon, double distance) {
        bufferRing(polygon.getExteriorRing(), distance);
        for (int i = 0; i < polygon.getInnerRingCount(); i++) {
            bufferRing(polygon.getInnerRing(i), -distance);
        }
    }

    /**
     * 用缓冲后的外环替换环上的点；点数不足或缓冲结果为空时保持原样
     */
    private static void bufferRing(mzRing ring, double distance) {
        // Points are a flat x,y array, so the number of points is half the array length.
        double[] points = ring.getPoints();
        int count = points.length / 2;
        if (count < 3) {
            return;
        }
        // JTS rings must end on their first point, so the first and last points are compared
        // exactly to decide whether a closing point must be appended.
        boolean closed = points[0] == points[(count - 1) * 2] && points[1] == points[(count - 1) * 2 + 1];
        Coordinate[] coordinates = new Coordinate[closed ? count : count + 1];
        for (int i = 0; i < count; i++) {
            coordinates[i] = new Coordinate(points[i * 2], points[i * 2 + 1]);
        }
        if (!closed) {
            coordinates[count] = coordinates[0];
        }
        LinearRing shell = FACTORY.createLinearRing(coordinates);
        // The ring is treated as a solid polygon before buffering, so for a hole a negative
        // distance shrinks the hole itself.
        Geometry buffered = FACTORY.createPolygon(shell).buffer(distance);
        // A hole narrower than twice the distance buffers to an empty shape, and a split shape
        // comes back as a multipolygon; both keep the original points.
        if (!(buffered instanceof Polygon) || buffered.isEmpty()) {
            return;
        }
        // JTS returns the outer ring already closed and with rounded corners where it grew
        // outward, so the ring ends with a repeated first point.
        Coordinate[] result = ((Polygon) buffered).getExteriorRing().getCoordinates();
        // Points are removed from the last index down, so earlier indices stay valid while the
        // ring empties.
        for (int i = ring.getPointCount() - 1; i >= 0; i--) {
            ring.removePoint(i);
        }
        for (Coordinate coordinate : result) {
            ring.addPoint(coordinate.x, coordinate.y);
        }
    }
}
