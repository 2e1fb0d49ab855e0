/*
 * Creates new polygon rows from a buffer around one existing feature's geometry and records them
 * as one undo step. buildBufferFeature turns the feature's first polygon ring, first path or first
 * point into a JTS geometry. Geographic coordinates are first reprojected into a zone-based
 * projected reference chosen by SpatialReference.zoneFor; the result is buffered and mapped back
 * into a single-ring polygon. sketch may then combine the buffer with overlapping layer geometry,
 * converts it and splits it into parts, and checks the parts through AutoFillTask. When both
 * checks pass, it executes the edit log on the map's undo manager. The points passed to sketch are
 * not read.
 */
package app.edit.sketch;

import com.lorvetec.api.geometry.mzPath;
import com.lorvetec.api.geometry.mzPoint;
import com.lorvetec.api.geometry.mzPolygon;
import com.lorvetec.api.geometry.mzRing;

import app.attribute.autofill.AutoFillTask;
import app.dataset.geometry.Envelope;
import app.dataset.geometry.SpatialGeometry;
import app.dataset.geometry.MultiLinePathGeometry;
import app.dataset.geometry.MultiPointGeometry;
import app.dataset.geometry.MultiPolygonGeometry;
import app.dataset.geometry.PathGeometry;
import app.dataset.geometry.PointGeometry;
import app.dataset.geometry.PolygonGeometry;
import app.geo.projection.GeometryReprojector;
import app.geo.projection.SpatialReference;
import app.geo.projection.UtmZone;
import app.gis.layer.Feature;
import app.gis.layer.FeatureCursor;
import app.gis.layer.QueryParams;
import app.layer.render.FeatureLayer;
import app.map.geometry.SpatialOperations;
import app.measure.MeasureType;
import app.sketch.edit.SketchGeometryUtils;
import app.sketch.edit.SketchResultCode;
import app.sketch.edit.SketchType;
import com.draderio.layer.config.DataRow;
import listener.CompositeListener;

import java.util.ArrayList;
import java.util.List;

import main.cn.dradavo.mapzone.map_controls.mapcontrol.views.MapControl;

import org.locationtech.jts.geom.Coordinate;
import org.locationtech.jts.geom.Geometry;
import org.locationtech.jts.geom.GeometryFactory;
import org.locationtech.jts.operation.buffer.BufferOp;
import org.locationtech.jts.operation.buffer.BufferParameters;

public class BufferSketch implements SketchCallback{

    /**
     * Public, and returned unchanged by getSketchResult; nothing in this class assigns it.
     */
    public SketchType result;
    private MapControl mapControl;
    private CompositeListener editLog;
    private FeatureLayer layer;
    private DataRow feature;
    /**
     * Buffer width in the units of the coordinates JTS buffers. These are the projected zone's
     * units for geographic inputs and the input's own units otherwise.
     */
    private double bufferDistance;
    /**
     * JTS end cap code used for point and polygon inputs; line inputs do not use it.
     */
    private int endCapStyle;

    public BufferSketch(
            MapControl mapControl,
            DataRow mapzoneFeature,
            FeatureLayer layer,
            double bufferDistance,
            int endCapStyle) {
        this.mapControl = mapControl;
        this.layer = layer;
        SpatialGeometry feature = (SpatialGeometry)mapzoneFeature.getValueObject();
        this.feature = mapzoneFeature;
        this.bufferDistance = bufferDistance;
        this.endCapStyle = endCapStyle;
    }


    /**
     * Queries the layer's source with the geometry's envelope and collects every non-null geometry
     * found. If there are any, it passes the buffer and those geometries to
     * SpatialOperations.unionAcross. With a null cursor or no hits, the geometry comes back
     * unchanged.
     */
    private SpatialGeometry subtractHoles(SpatialGeometry geometry) {
        Envelope geo = geometry.getEnvelope();
        QueryParams params = new QueryParams("", "", geo, -1.0);
        FeatureCursor cursor = this.layer.getSource().query(params, null);
        if (cursor != null) {
            Feature feature = cursor.nextFeature();
            List<SpatialGeometry> erase = new ArrayList();
            List<SpatialGeometry> erased = new ArrayList();
            erase.add(geometry);

            // The outer loop runs once: the inner loop drains the cursor, then the cursor is
            // closed and the break ends the loop.
            while (true) {
                while (feature != null) {
                    SpatialGeometry deleteGeo = feature.getGeometry();
                    if (deleteGeo == null) {
                        feature = cursor.nextFeature();
                    } else {
                        erased.add(deleteGeo);
                        feature = cursor.nextFeature();
                    }
                }

                cursor.close();
                if (erased.size() > 0) {
                    geometry = SpatialOperations.unionAcross(erase, erased);
                }
                break;
            }
        }
        return geometry;
    }

    @Override
    public MeasureType getSnapHandler() {
        return null;
    }

    @Override
    public boolean validateFeatures(List<PointGeometry> points) {
        return false;
    }

    @Override
    public SketchType getSketchResult() {
        return result;
    }

    @Override
    public boolean validateTopology(List<PointGeometry> points) {
        return true;
    }

    @Override
    public Object getExtra() {
        return null;
    }

    @Override
    public int sketch(List<PointGeometry> points) {
        // A fresh edit log per call, so each sketch becomes its own undo step.
        editLog = new CompositeListener();
        DataRow buffer = this.buildBufferFeature();
        if (buffer != null) {
            SpatialGeometry geometry = (SpatialGeometry) buffer.getValueObject();
            // The layer-geometry step runs only when the dataset's auto-calc setting is off.
            if (!SketchGeometryUtils.isAutoCalcEnabled(this.layer.getDataset())) {
                geometry = this.subtractHoles(geometry);
            }

            List<String> fieldNames = SketchGeometryUtils.getAreaFieldNames(this.layer.getDataset());

            // Each area field whose label finds a map layer converts the geometry to that layer's
            // reference in turn. A null result returns SketchTOPOLOGYError before any row is
            // created.
            for (String fieldName : fieldNames) {
                FeatureLayer layer = this.mapControl.getGeoMap().findDataLayerByLabel(fieldName);
                if (layer != null) {
                    geometry = SketchGeometryUtils.convertGeometry(geometry, layer.getSpatialReference());
                }
            }

            List<SpatialGeometry> geometries = new ArrayList();
            ArrayList<DataRow> bufferFeatures = new ArrayList<>();
            if (geometry == null) {
                return SketchResultCode.SketchTOPOLOGYError.getCode();
            }
            // Example: a buffer that comes back as two separate polygons becomes two new rows,
            // each named after the layer's dataset.
            geometries.addAll(SpatialOperations.explodeGeometry(geometry));

            for (int i = 0; i < geometries.size(); ++i) {
                SpatialGeometry geometry2 = geometries.get(i);
                DataRow feature = new DataRow(this.layer.getDataset().getName());
                feature.setValueObject(geometry2);
                bufferFeatures.add(feature);
            }

            // Both checks must pass. On either failure nothing is pushed to the undo manager and
            // SketchBusinessCheckError is returned.
            AutoFillTask autoFill = new AutoFillTask(bufferFeatures, this.editLog, this.layer, this.mapControl);
            if (!autoFill.checkFeatures(this.layer.getDataset(), bufferFeatures)) {
                return SketchResultCode.SketchBusinessCheckError.getCode();
            } else if (!autoFill.checkAdd(this.layer.getDataset(), bufferFeatures)) {
                return SketchResultCode.SketchBusinessCheckError.getCode();
            } else {
                editLog.add(autoFill);
                mapControl.getGeoMap().getUndoManager().execute(editLog);
                return SketchResultCode.SketchSuccessfull.getCode();
            }
        } else {
            return SketchResultCode.SketchUnKnownError.getCode();
        }
    }

    /**
     * Only the first polygon's exterior ring, the first path or the first point of a
     * multi-geometry is buffered; holes and other parts are not read.
     */
    public DataRow buildBufferFeature() {
        DataRow buffer = null;
        SpatialGeometry inGeometry = (SpatialGeometry) this.feature.getValueObject();
        GeometryFactory geometryFactory = new GeometryFactory();
        org.locationtech.jts.geom.Geometry jtsGeometry = null;
        GeometryReprojector inverseTransform = null;
        SpatialReference utmSp;
        double[] source;
        if (inGeometry instanceof MultiPolygonGeometry || inGeometry instanceof PolygonGeometry) {
            mzPath ring;
            if (inGeometry instanceof MultiPolygonGeometry) {
                ring = ((MultiPolygonGeometry) inGeometry).getPolygon(0).getExteriorRing();
            } else {
                ring = ((PolygonGeometry) inGeometry).getExteriorRing();
            }

            // The zone is picked from the x of the first ring point. Both directions of transform
            // are built, but they are applied only when the input reference is not projected.
            utmSp = SpatialReference.zoneFor(inGeometry.getSpatialReference(), ring.getPoint(0).getX(), UtmZone.ZoneType3, true);
            GeometryReprojector transfo = SpatialReference.getTransform(inGeometry.getSpatialReference(), utmSp);
            inverseTransform = SpatialReference.getTransform(utmSp, inGeometry.getSpatialReference());
            Coordinate[] shellCoordinates = new Coordinate[ring.getPointCount()];

            for (int i = 0; i < ring.getPointCount(); ++i) {
                mzPoint point = ring.getPoint(i);
                source = new double[]{point.getX(), point.getY()};
                if (!inGeometry.getSpatialReference().isProjected()) {
                    transfo.transformCoordinates(source);
                }

                shellCoordinates[i] = new Coordinate(source[0], source[1]);
            }

            jtsGeometry = geometryFactory.createPolygon(shellCoordinates);
        } else if (inGeometry instanceof PathGeometry || inGeometry instanceof MultiLinePathGeometry) {
            PathGeometry path;
            if (inGeometry instanceof MultiLinePathGeometry) {
                path = ((MultiLinePathGeometry) inGeometry).getPath(0);
            } else {
                path = (PathGeometry) inGeometry;
            }

            utmSp = SpatialReference.zoneFor(inGeometry.getSpatialReference(), path.getPoint(0).getX(), UtmZone.ZoneType3, true);
            GeometryReprojector transformer = SpatialReference.getTransform(inGeometry.getSpatialReference(), utmSp);
            inverseTransform = SpatialReference.getTransform(utmSp, inGeometry.getSpatialReference());
            Coordinate[] pathPoint = new Coordinate[path.getPointCount()];

            for (int i = 0; i < pathPoint.length; ++i) {
                source = new double[]{path.getPoint(i).getX(), path.getPoint(i).getY()};
                if (!inGeometry.getSpatialReference().isProjected()) {
                    transformer.transformCoordinates(source);
                }

                pathPoint[i] = new Coordinate(source[0], source[1]);
            }

            jtsGeometry = geometryFactory.createLineString(pathPoint);
        } else if (inGeometry instanceof PointGeometry || inGeometry instanceof MultiPointGeometry) {
            PointGeometry initPoint;
            if (inGeometry instanceof MultiPointGeometry) {
                initPoint = ((MultiPointGeometry) inGeometry).getPoint(0);
            } else {
                initPoint = (PointGeometry) inGeometry;
            }

            utmSp = SpatialReference.zoneFor(inGeometry.getSpatialReference(), initPoint.getX(), UtmZone.ZoneType3, true);
            GeometryReprojector transfo = SpatialReference.getTransform(inGeometry.getSpatialReference(), utmSp);
            inverseTransform = SpatialReference.getTransform(utmSp, inGeometry.getSpatialReference());
            source = new double[]{initPoint.getX(), initPoint.getY()};
            if (!inGeometry.getSpatialReference().isProjected()) {
                transfo.transformCoordinates(source);
            }

            jtsGeometry = geometryFactory.createPoint(new Coordinate(source[0], source[1]));
        }

        double distance = this.bufferDistance;
        BufferParameters parameters = new BufferParameters();
        // For lines, JTS code 2 selects a flat end cap and a mitre join, overriding endCapStyle.
        // Other inputs use endCapStyle with the default join.
        if (inGeometry instanceof PathGeometry || inGeometry instanceof MultiLinePathGeometry) {
            parameters.setEndCapStyle(2);
            parameters.setJoinStyle(2);
        } else {
            parameters.setEndCapStyle(this.endCapStyle);
        }

        BufferOp bufferOp = new BufferOp(jtsGeometry, parameters);
        Geometry result = bufferOp.getResultGeometry(distance);
        // getCoordinates flattens every ring and part of the buffer result into one array, and all
        // of them are added to the single ring built below.
        Coordinate[] bufferCoordinates = result.getCoordinates();
        mzPolygon bufferPolygon = new mzPolygon();
        mzRing bufferRing = new mzRing();

        for (int i = 0; i < bufferCoordinates.length; ++i) {
            double[] s = new double[]{bufferCoordinates[i].x, bufferCoordinates[i].y};
            // Only geographic inputs are mapped back to the input geometry's reference with the
            // inverse transform, matching the forward step.
            if (!inGeometry.getSpatialReference().isProjected()) {
                inverseTransform.transformCoordinates(s);
            }

            bufferRing.addPoint(s[0], s[1]);
        }

        // The ring and polygon are labelled with the layer's reference code, and the returned row
        // is named after the layer's dataset. Bounds are recalculated after the ring is added.
        bufferRing.setSrid(this.layer.getSpatialReference().getCode());
        bufferPolygon.setSrid(this.layer.getSpatialReference().getCode());
        bufferPolygon.addRing(bufferRing);
        bufferPolygon.recalculateBounds();
        buffer = new DataRow(this.layer.getDataset().getName());
        buffer.setValueObject(new PolygonGeometry(this.layer.getSpatialReference(), bufferPolygon));
        return buffer;
    }

    @Override
    public boolean checkSelection(List<PointGeometry> points) {
        return false;
    }
}
