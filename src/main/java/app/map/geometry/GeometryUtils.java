/*
 * Static helpers that connect the app's SpatialGeometry wrappers to the mz geometry library. They
 * cover label placement, envelope conversion, drawing polygons into android Paths, great-circle
 * distance, conversion to geographic coordinates, in-place extension, wrapping raw mz geometries
 * and clipping to an envelope. Most methods take the wrapped content from getGeometry() as a plain
 * Object and test it with instanceof against mz types, and sometimes against app.shape types. When
 * nothing matches, they do nothing or return a fallback. Drawing runs from drawPolygon or
 * drawMultiPolygon through drawPolygonRings and ringPaths to PathUtils.buildSplitPaths, or through
 * drawGroup and contourPath to PathUtils.buildPath. No state is kept between calls.
 */
package app.map.geometry;

import android.graphics.Path;
import android.graphics.Rect;

import com.lorvetec.api.geometry.mzEnvelope;
import com.lorvetec.api.geometry.mzGeoClip;
import com.lorvetec.api.geometry.mzGeoExtract;
import com.lorvetec.api.geometry.mzGeometry;
import com.lorvetec.api.geometry.mzLabelPosition;
import com.lorvetec.api.geometry.mzMultiLineString;
import com.lorvetec.api.geometry.mzMultiPoint;
import com.lorvetec.api.geometry.mzMultiPolygon;
import com.lorvetec.api.geometry.mzPath;
import com.lorvetec.api.geometry.mzPoint;
import com.lorvetec.api.geometry.mzPolygon;
import com.lorvetec.api.geometry.mzRing;

import app.dataset.geometry.Envelope;
import app.dataset.geometry.SpatialGeometry;
import app.dataset.geometry.MultiLinePathGeometry;
import app.dataset.geometry.MultiPointGeometry;
import app.dataset.geometry.MultiPolygonGeometry;
import app.dataset.geometry.PathGeometry;
import app.dataset.geometry.PointGeometry;
import app.dataset.geometry.PolygonGeometry;
import app.geo.projection.SpatialReference;
import app.map.measure.PathUtils;

import app.shape.Contour;
import app.shape.MultiPolygonShape;
import app.shape.PolygonGroup;

import main.cn.dradavo.mapzone.map_controls.mapcontrol.views.MapViewport;

public class GeometryUtils {

    /**
     * 读取几何要素的标注点
     *
     * @param geometry  几何对象
     * @param labelPosi 标注位置对象
     * @return 点对象
     */
    public static PointGeometry placeLabel(SpatialGeometry geometry, mzLabelPosition labelPosi) {
        // Dispatches on the reported geometry type, and each cast assumes the wrapper subclass
        // matches that type. Types with no case fall through to return null.
        switch (geometry.getGeometryType()) {
            case GeometryTypePoint:
                return labelPoint((PointGeometry) geometry, labelPosi);
            case GeometryTypeMultiPoint:
                return labelMultiPoint((MultiPointGeometry) geometry, labelPosi);
            case GeometryTypePolyline:
                return labelPolyline((PathGeometry) geometry, labelPosi);
            case GeometryTypeMultiPolyline:
                return labelMultiPolyline((MultiLinePathGeometry) geometry, labelPosi);
            case GeometryTypePolygon:
                return labelPolygon((PolygonGeometry) geometry, labelPosi);
            case GeometryTypeMultiPolygon:
                return labelMultiPolygon((MultiPolygonGeometry) geometry, labelPosi);
            default: break;
        }

        return null;
    }

    /**
     * Returns the same PointGeometry instance rather than a new one, so a caller that moves the
     * label point also moves the source point; labelPosi is not consulted.
     */
    private static PointGeometry labelPoint(PointGeometry point, mzLabelPosition labelPosi) {
        // 点对象，直接使用点的位置
        return point;
    }

    private static PointGeometry labelMultiPoint(MultiPointGeometry multiPoint, mzLabelPosition labelPosi) {
        Object mzGeom = multiPoint.getGeometry();
        // The result starts at (0, 0) in the source's spatial reference and stays there when the
        // wrapped content is not an mzMultiPoint.
        PointGeometry labelGeom = new PointGeometry(multiPoint.getSpatialReference(), 0, 0);
        if (mzGeom instanceof mzMultiPoint) {
            mzPoint labelPoint = labelPosi.getLabelPoint((mzMultiPoint) mzGeom);
            labelGeom.setX(labelPoint.getX());
            labelGeom.setY(labelPoint.getY());
        }
        return labelGeom;
    }

    private static PointGeometry labelPolyline(PathGeometry polyline, mzLabelPosition labelPosi) {
        Object mzGeom = polyline.getGeometry();
        PointGeometry labelGeom = new PointGeometry(polyline.getSpatialReference(), 0, 0);
        if (mzGeom instanceof mzPath) {
            // Only the coordinates of the mz label point are copied into the new wrapper, so the
            // returned PointGeometry does not hold the mz point itself.
            mzPoint labelPoint = labelPosi.getLabelPoint((mzPath) mzGeom);
            labelGeom.setX(labelPoint.getX());
            labelGeom.setY(labelPoint.getY());
        }
        return labelGeom;
    }

    private static PointGeometry labelMultiPolyline(MultiLinePathGeometry multiPolyline,
            mzLabelPosition labelPosi) {
        Object mzGeom = multiPolyline.getGeometry();
        PointGeometry labelGeom = new PointGeometry(multiPolyline.getSpatialReference(), 0, 0);
        if (mzGeom instanceof mzMultiLineString) {
            mzPoint labelPoint = labelPosi.getLabelPoint((mzMultiLineString) mzGeom);
            labelGeom.setX(labelPoint.getX());
            labelGeom.setY(labelPoint.getY());
        }
        return labelGeom;
    }

    private static PointGeometry labelPolygon(PolygonGeometry polygon, mzLabelPosition labelPosi) {
        // The scan settings are written onto the caller's labelPosi before the lookup and remain
        // set on it after this method returns, so later calls that pass the same object also see
        // them.
        labelPosi.setScanMethod((short) 3, 1.0, 0.1);
        Object mzGeom = polygon.getGeometry();
        PointGeometry labelGeom = new PointGeometry(polygon.getSpatialReference(), 0, 0);
        if (mzGeom instanceof mzPolygon) {
            mzPoint labelPoint = labelPosi.getLabelPoint((mzPolygon) mzGeom);
            labelGeom.setX(labelPoint.getX());
            labelGeom.setY(labelPoint.getY());
        }
        return labelGeom;
    }

    private static PointGeometry labelMultiPolygon(MultiPolygonGeometry multiPolygon,
            mzLabelPosition labelPosi) {
        labelPosi.setScanMethod((short) 3, 1.0, 0.1);
        Object mzGeom = multiPolygon.getGeometry();
        PointGeometry labelGeom = new PointGeometry(multiPolygon.getSpatialReference(), 0, 0);
        if (mzGeom instanceof mzMultiPolygon) {
            mzPoint labelPoint = labelPosi.getLabelPoint((mzMultiPolygon) mzGeom);
            labelGeom.setX(labelPoint.getX());
            labelGeom.setY(labelPoint.getY());
        }
        return labelGeom;
    }

    public static Envelope extentOf(mzGeometry geometry) {
        mzEnvelope envelope = geometry.getEnvelope();
        // The mz envelope is passed in left, right, bottom, top order, and its SRID code is turned
        // into a SpatialReference through fromCode.
        return new Envelope(SpatialReference.fromCode(geometry.getSrid()), envelope.getLeft(),
                envelope.getRight(), envelope.getBottom(), envelope.getTop());
    }

    public static void drawMultiPolygon(Path path, Path borderPath, float borderHalfWidth,
            MultiPolygonGeometry multiPolygon, MapViewport devView, MapViewport mapView) {
        // An mzMultiPolygon has each member polygon's rings drawn into path, and into borderPath
        // if it is given. A MultiPolygonShape draws only fill contours: it ignores borderPath,
        // borderHalfWidth and mapView, and it needs a non-null devView because contourPath clones
        // it.
        Object mzGeom = multiPolygon.getGeometry();
        if (mzGeom instanceof mzMultiPolygon) {
            mzMultiPolygon mzMulti = (mzMultiPolygon) mzGeom;
            for (int i = 0, count = mzMulti.getPolygonCount(); i < count; ++i) {
                drawPolygonRings(path, borderPath, borderHalfWidth,
                        mzMulti.getPolygon(i), devView, mapView);
            }
        } else if (mzGeom instanceof MultiPolygonShape) {
            MultiPolygonShape shape = (MultiPolygonShape) mzGeom;
            for (int i = 0, count = shape.getGroups().size(); i < count; ++i) {
                drawGroup(path, shape.getGroups().get(i), devView, multiPolygon.getSpatialReference());
            }
        }
    }

    public static void drawPolygon(Path path, Path borderPath, float borderHalfWidth,
            PolygonGeometry polygon, MapViewport devView, MapViewport mapView) {
        // Same split as drawMultiPolygon for a single polygon. The PolygonGroup branch projects
        // through devView and the polygon's own spatial reference.
        Object mzGeom = polygon.getGeometry();
        if (mzGeom instanceof mzPolygon) {
            drawPolygonRings(path, borderPath, borderHalfWidth, (mzPolygon) mzGeom, devView, mapView);
        } else if (mzGeom instanceof PolygonGroup) {
            drawGroup(path, (PolygonGroup) mzGeom, devView, polygon.getSpatialReference());
        }
    }

    private static void drawPolygonRings(Path path, Path borderPath, float borderHalfWidth,
            mzPolygon polygon, MapViewport devView, MapViewport mapView) {
        // ringPaths returns two paths: index 0 goes into the fill path and index 1 into the border
        // path. The exterior ring is added first and each inner ring after it, all into the same
        // Path, so the Path's fill type decides whether inner rings show as holes.
        Path[] paths = ringPaths(polygon.getExteriorRing(), devView, mapView, borderHalfWidth);
        path.addPath(paths[0]);
        // A null borderPath means only the fill outline is collected; the border half of each pair
        // is dropped.
        if (borderPath != null) borderPath.addPath(paths[1]);
        for (int i = 0; i < polygon.getInnerRingCount(); ++i) {
            paths = ringPaths(polygon.getInnerRing(i), devView, mapView, borderHalfWidth);
            path.addPath(paths[0]);
            if (borderPath != null) borderPath.addPath(paths[1]);
        }
    }

    private static Path[] ringPaths(mzRing ring,
            MapViewport devView, MapViewport mapView, float borderHalfWidth) {
        // The ring's points are projected to a flat screen x/y array through a clone of mapView,
        // and no coordinate-system transform is applied first.
        MapViewport clipView = mapView.clone();
        float[] xy = clipView.mapToScreen(ring.getPoints());
        Rect screen = mapView.getScreenRect();
        // With a devView, the clip rectangle becomes the overlap of mapView's screen rect and
        // devView's map bounds projected through mapView. Example: a screen of (0, 0, 1080, 1920)
        // with bounds projecting to min (100, 1500) and max (900, 300) gives (100, 300, 900,
        // 1500), because the projected min corner supplies the bottom and the max corner the top.
        if (devView != null) {
            Envelope mapEnv = devView.getMapBounds();
            // swap because of y-down direction of screen
            float[] minPoint = clipView.mapToScreen(new double[]{mapEnv.getXMin(), mapEnv.getYMin()});
            float[] maxPoint = clipView.mapToScreen(new double[]{mapEnv.getXMax(), mapEnv.getYMax()});
            screen = new Rect(Math.max(screen.left, (int) minPoint[0]),
                    Math.max(screen.top, (int) maxPoint[1]),
                    Math.min(screen.right, (int) maxPoint[0]),
                    Math.min(screen.bottom, (int) minPoint[1]));
        }
        // The second argument is true when the ring is not closed. The clip rectangle and the
        // border half width are passed along to PathUtils.
        return PathUtils.buildSplitPaths(xy, !ring.isClosed(), screen, borderHalfWidth);
    }

    private static void drawGroup(Path path, PolygonGroup polygon,
            MapViewport devView, SpatialReference sr) {
        // Each contour becomes its own closed sub-path in the same Path, projected through devView
        // rather than mapView.
        for (int i = 0, count = polygon.getContours().size(); i < count; ++i) {
            path.addPath(contourPath(polygon.getContours().get(i), sr, devView));
        }
    }

    private static Path contourPath(Contour contour,
            SpatialReference sr, MapViewport devView) {
        // Each vertex is copied into the two-element st buffer, transformed from sr into devView's
        // coordinate system, and stored in xy. The whole array is then projected at once and built
        // as a closed path.
        MapViewport clipView = devView.clone();
        double[] st = new double[2];
        // xy holds two doubles per vertex, so a contour of 4 vertices fills 8 slots, with vertex i
        // at indices 2i and 2i+1.
        double[] xy = new double[contour.getVertices().size() * 2];
        for (int i = 0; i < contour.getVertices().size(); ++i) {
            st[0] = contour.getVertices().get(i).getX();
            st[1] = contour.getVertices().get(i).getY();
            SpatialReference.transformInPlace(sr, devView.getCoordSystem(), st);
            xy[i * 2] = st[0];
            xy[i * 2 + 1] = st[1];
        }
        return PathUtils.buildPath(clipView.mapToScreen(xy), true);
    }

    public static double greatCircleDistance(PointGeometry a, PointGeometry b) {
        // Converts the degree inputs to radians before applying the formula below.
        final double degreeToRad = 0.01745329238474369;
        double ax = a.getX() * degreeToRad;
        double ay = a.getY() * degreeToRad;
        double bx = b.getX() * degreeToRad;
        double by = b.getY() * degreeToRad;
        // The spherical law of cosines with x as longitude and y as latitude in degrees. Rounding
        // can push calc just above 1, so it is clamped to [-1, 1] before acos.
        double calc = Math.cos(ax) * Math.cos(ay) * Math.cos(by) * Math.cos(bx)
                + Math.cos(ay) * Math.sin(ax) * Math.cos(by) * Math.sin(bx)
                + Math.sin(ay) * Math.sin(by);
        // The angle in radians is scaled by 6378137, the WGS84 equatorial radius, so the result is
        // in metres. Example: two points on the equator at longitudes 0 and 1 give calc = cos(1°),
        // an angle of about 0.017453 rad and a distance of about 111319 m.
        return Math.acos(Math.max(-1.0, Math.min(1.0, calc))) * 6378137;
    }


    public static PointGeometry copyPoint(PointGeometry point) {
        // Builds a new point in the geographic form of the source's spatial reference and has
        // transformPoint write the converted coordinates into it. Despite the name, the result can
        // differ in coordinates from the input.
        PointGeometry geog = new PointGeometry(point.getSpatialReference().toGeographic(), 0, 0);
        SpatialReference.transformPoint(point, geog);
        return geog;
    }

    public static void extendPath(SpatialGeometry geo, double dx, double dy) {
        // The wrapped mz path is changed in place by mzGeoExtract.extract using dx and dy, and
        // nothing is returned. Content of any other type is left as it is.
        Object mzGeom = ((PathGeometry) geo).getGeometry();
        // Each extend method casts to its specific wrapper type first, so a wrong SpatialGeometry
        // subtype throws ClassCastException before the instanceof test.
        if (mzGeom instanceof mzPath) mzGeoExtract.extract((mzPath) mzGeom, dx, dy);
    }

    public static void extendMultiPolyline(SpatialGeometry geo, double dx, double dy) {
        // Same in-place extension for a wrapped mzMultiLineString.
        Object mzGeom = ((MultiLinePathGeometry) geo).getGeometry();
        if (mzGeom instanceof mzMultiLineString) mzGeoExtract.extract((mzMultiLineString) mzGeom, dx, dy);
    }

    public static void extendPolygon(SpatialGeometry geo, double dx, double dy) {
        // Only mzPolygon content is extended; PolygonGroup content is left unchanged.
        Object mzGeom = ((PolygonGeometry) geo).getGeometry();
        if (mzGeom instanceof mzPolygon) mzGeoExtract.extract((mzPolygon) mzGeom, dx, dy);
        else if (mzGeom instanceof PolygonGroup) {}
    }

    public static void extendMultiPolygon(SpatialGeometry geo, double dx, double dy) {
        // Only mzMultiPolygon content is extended, and any other content is left unchanged.
        Object mzGeom = ((MultiPolygonGeometry) geo).getGeometry();
        if (mzGeom instanceof mzMultiPolygon) mzGeoExtract.extract((mzMultiPolygon) mzGeom, dx, dy);
        else if (mzGeom instanceof PolygonGroup) {}
    }

    public static SpatialGeometry wrap(mzGeometry mzGeom) {
        // A null input gives null. Otherwise the mz type code picks the wrapper: 1 point, 2
        // multipoint, 3 path, 5 multi line, 6 polygon, 7 multipolygon. Any other code returns
        // null, and each wrapper gets the SpatialReference built from the geometry's SRID.
        if (mzGeom == null) return null;
        SpatialGeometry geom = null;
        switch (mzGeom.getGeometryType()) {
            case 1:
                geom = new PointGeometry(SpatialReference.fromCode(mzGeom.getSrid()), (mzPoint) mzGeom);
                break;
            case 2:
                geom = new MultiPointGeometry(SpatialReference.fromCode(mzGeom.getSrid()), (mzMultiPoint) mzGeom);
                break;
            case 3:
                geom = new PathGeometry(SpatialReference.fromCode(mzGeom.getSrid()), (mzPath) mzGeom);
                break;
            case 5:
                geom = new MultiLinePathGeometry(SpatialReference.fromCode(mzGeom.getSrid()), (mzMultiLineString) mzGeom);
                break;
            case 6:
                geom = new PolygonGeometry(SpatialReference.fromCode(mzGeom.getSrid()), (mzPolygon) mzGeom);
                break;
            case 7:
                geom = new MultiPolygonGeometry(SpatialReference.fromCode(mzGeom.getSrid()), (mzMultiPolygon) mzGeom);
                break;
            default:
                break;
        }
        return geom;
    }

    public static SpatialGeometry clipPolyline(SpatialGeometry geom, Envelope envl) {
        Object mzGeom = ((PathGeometry) geom).getGeometry();
        // The app envelope is copied field by field into a new mzEnvelope, with min x as left, min
        // y as bottom, max x as right and max y as top.
        mzEnvelope mzEnvl = new mzEnvelope();
        mzEnvl.setLeft(envl.getXMin());
        mzEnvl.setBottom(envl.getYMin());
        mzEnvl.setRight(envl.getXMax());
        mzEnvl.setTop(envl.getYMax());
        if (mzGeom instanceof mzPath) {
            mzGeometry source = (mzPath) mzGeom;
            // A null clip result, and content that is not an mzPath, both end in null.
            mzGeometry clip = mzGeoClip.clip(source, mzEnvl);
            if (clip == null) {
                return null;
            }
            // The source's SRID is copied onto the clip result before wrapping, and the wrapper
            // reuses the input's spatial reference.
            clip.setSrid(source.getSrid());
            // The wrapper follows the clip's type code, so a single polyline can come back as a
            // MultiLinePathGeometry (code 5). A code other than 3 or 5 gives null.
            if (clip.getGeometryType() == 3) {
                return new PathGeometry(((PathGeometry) geom).getSpatialReference(), (mzPath) clip);
            } else if (clip.getGeometryType() == 5) {
                return new MultiLinePathGeometry(((PathGeometry) geom).getSpatialReference(), (mzMultiLineString) clip);
            }
        }
        return null;
    }

    public static SpatialGeometry clipMultiPolyline(SpatialGeometry geom, Envelope envl) {
        Object mzGeom = ((MultiLinePathGeometry) geom).getGeometry();
        mzEnvelope mzEnvl = new mzEnvelope();
        mzEnvl.setLeft(envl.getXMin());
        mzEnvl.setBottom(envl.getYMin());
        mzEnvl.setRight(envl.getXMax());
        mzEnvl.setTop(envl.getYMax());
        if (mzGeom instanceof mzMultiLineString) {
            mzGeometry source = (mzMultiLineString) mzGeom;
            // Same clip as clipPolyline: a multi line can come back as a single PathGeometry when
            // the clip reports code 3.
            mzGeometry clip = mzGeoClip.clip(source, mzEnvl);
            if (clip == null) {
                return null;
            }
            clip.setSrid(source.getSrid());
            if (clip.getGeometryType() == 3) {
                return new PathGeometry(((MultiLinePathGeometry) geom).getSpatialReference(), (mzPath) clip);
            } else if (clip.getGeometryType() == 5) {
                return new MultiLinePathGeometry(((MultiLinePathGeometry) geom).getSpatialReference(), (mzMultiLineString) clip);
            }
        }
        return null;
    }

    public static SpatialGeometry clipMultiPolygon(SpatialGeometry geom, Envelope envl) {
        Object mzGeom = ((MultiPolygonGeometry) geom).getGeometry();
        mzEnvelope mzEnvl = new mzEnvelope();
        mzEnvl.setLeft(envl.getXMin());
        mzEnvl.setBottom(envl.getYMin());
        mzEnvl.setRight(envl.getXMax());
        mzEnvl.setTop(envl.getYMax());
        if (mzGeom instanceof mzMultiPolygon) {
            // The clipped mz multipolygon is wrapped as a polygon (code 6) or a multipolygon (code
            // 7) with the input's spatial reference. A null result, any other code, and
            // MultiPolygonShape content all return null.
            mzGeometry clip = mzGeoClip.clip((mzMultiPolygon) mzGeom, mzEnvl);
            if (clip == null) {
                return null;
            }
            if (clip.getGeometryType() == 6) {
                return new PolygonGeometry(((MultiPolygonGeometry) geom).getSpatialReference(), (mzPolygon) clip);
            } else if (clip.getGeometryType() == 7) {
                return new MultiPolygonGeometry(((MultiPolygonGeometry) geom).getSpatialReference(), (mzMultiPolygon) clip);
            }
        } else if (mzGeom instanceof MultiPolygonShape) {
        }
        return null;
    }

    public static SpatialGeometry clipPolygon(SpatialGeometry geom, Envelope envl) {
        Object mzGeom = ((PolygonGeometry) geom).getGeometry();
        mzEnvelope mzEnvl = new mzEnvelope();
        mzEnvl.setLeft(envl.getXMin());
        mzEnvl.setBottom(envl.getYMin());
        mzEnvl.setRight(envl.getXMax());
        mzEnvl.setTop(envl.getYMax());
        if (mzGeom instanceof mzPolygon) {
            mzGeometry clip = mzGeoClip.clip((mzPolygon) mzGeom, mzEnvl);
            // The mz envelope is disposed right after the clip, on this branch only, and is not
            // used again afterwards.
            mzEnvl.dispose();
            if (clip == null) {
                return null;
            }
            // A polygon clip can yield a MultiPolygonGeometry when the result has code 7.
            // PolygonGroup content and unknown codes reach the final return of null.
            if (clip.getGeometryType() == 6) {
                return new PolygonGeometry(((PolygonGeometry) geom).getSpatialReference(), (mzPolygon) clip);
            } else if (clip.getGeometryType() == 7) {
                return new MultiPolygonGeometry(((PolygonGeometry) geom).getSpatialReference(), (mzMultiPolygon) clip);
            }
        } else if (mzGeom instanceof PolygonGroup) {
        }
        return null;
    }

}
