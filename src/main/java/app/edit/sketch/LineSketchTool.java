/*
 * Splits the geometry of one data row with a line the user sketches. sketch() turns the points
 * into a path and clips the feature against it. It keeps the largest piece (by area for polygons,
 * by length for lines) as the row's own geometry and turns every other piece into a new row with
 * copied attributes. The result is checked, run through the map's undo manager as a
 * SplitOperation, and the ids of the source and new rows are stored for getExtra. validateTopology
 * must be called before each sketch, because it is the only place that allocates the list of new
 * rows.
 */
package app.edit.sketch;

import app.attribute.autofill.SplitOperation;
import app.dataset.feature.DrawFeature.DrawInfo;
import app.dataset.geometry.SpatialGeometry;
import app.dataset.geometry.MultiLinePathGeometry;
import app.dataset.geometry.MultiPolygonGeometry;
import app.dataset.geometry.PathGeometry;
import app.dataset.geometry.PointGeometry;
import app.dataset.geometry.PolygonGeometry;
import app.geo.projection.UtmZone;
import app.map.geometry.SpatialOperations;
import app.measure.MeasureType;
import app.sketch.edit.SketchResultCode;
import app.sketch.edit.SketchType;

import com.draderio.layer.config.DataRow;

import java.util.ArrayList;
import java.util.List;

import main.cn.dradavo.mapzone.map_controls.mapcontrol.views.MapControl;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 线类图形的绘制
 * 用于分割图形
 */
public class LineSketchTool implements SketchCallback {

    private MapControl mapControl;

    /**
     * Piece chosen as the row's new geometry; validateTopology clears it, and it stays null if no
     * piece matched the maximum.
     */
    private SpatialGeometry lastFeature = null;
    private DataRow sketchData;
    /**
     * Holds the pre-split geometry: sketch puts it back on sketchData when a check fails, and
     * passes it to SplitOperation as the original shape.
     */
    private DataRow workingCopy;
    /**
     * Rows for the pieces that are not kept; null until validateTopology runs, and null again
     * after resetState.
     */
    private List<DataRow> newFeatures;
    private SketchType type;
    /**
     * Geometry to split; after a successful split, resetState points it at the kept piece, so the
     * next sketch cuts that piece.
     */
    private SpatialGeometry feature;
    private DrawInfo idStore;
    private String[] featureIds;

    public LineSketchTool(MapControl mapControl, DataRow sketchData, SpatialGeometry feature, SketchType type) {
        this.mapControl = mapControl;
        this.sketchData = sketchData;
        this.workingCopy = sketchData.copy();
        // The geometry is set on the copy explicitly, so the pre-split shape survives when sketch
        // overwrites sketchData's geometry.
        this.workingCopy.setValueObject(sketchData.getValueObject());
        this.type = type;
        this.feature = feature;
    }

    /**
     * Exact equality works because target came from getLength on these same pieces. When several
     * pieces tie, each is written to sketchData in turn and the last stays, and none becomes a new
     * row.
     */
    private void addSegment(double target, SpatialGeometry base, double value) {
        if (value == target) {
            sketchData.setValueObject(base);
            lastFeature = base;
        } else {
            DataRow segment = new DataRow(sketchData.getTableName());
            segment.setValues(copyAttributes());
            segment.setValueObject(base);
            newFeatures.add(segment);
        }
    }

    /**
     * The JSON string round trip gives the new row its own attribute object, and pk_uid and mzguid
     * are dropped so it does not carry the source's key fields. On a parse error it logs and
     * returns the source's own values with those keys still present.
     */
    private JSONObject copyAttributes() {
        JSONObject values = sketchData.getValues();
        try {
            JSONObject copy = new JSONObject(values.toString());
            copy.remove("pk_uid");
            copy.remove("mzguid");
            values = copy;
        } catch (JSONException e) {
            MapControl.logException(e);
        }
        return values;
    }

    /**
     * Scan starts at 0, so a list without polygons gives 0; for pieces of area 300 and 120 it
     * returns 300.
     */
    private double maxZoneValue(List<SpatialGeometry> parts) {
        double value = 0;
        for (SpatialGeometry item1 : parts) {
            if (item1 instanceof MultiPolygonGeometry) {
                MultiPolygonGeometry multiPolygon = (MultiPolygonGeometry) item1;
                if (multiPolygon.getArea(UtmZone.ZoneType3) > value) {
                    value = multiPolygon.getArea(UtmZone.ZoneType3);
                }
            }
            if (item1 instanceof PolygonGeometry) {
                PolygonGeometry multiPolygon = (PolygonGeometry) item1;
                if (multiPolygon.getArea(UtmZone.ZoneType3) > value) {
                    value = multiPolygon.getArea(UtmZone.ZoneType3);
                }
            }
        }
        return value;
    }

    /**
     * Same scan over path lengths; polygon pieces are ignored.
     */
    private double maxLength(List<SpatialGeometry> parts) {
        double value = 0;
        for (SpatialGeometry item1 : parts) {
            if (item1 instanceof PathGeometry) {
                PathGeometry path = (PathGeometry) item1;
                if (path.getLength() > value) {
                    value = path.getLength();
                }
            }

            if (item1 instanceof MultiLinePathGeometry) {
                MultiLinePathGeometry path = (MultiLinePathGeometry) item1;

                if (path.getLength() > value) {
                    value = path.getLength();
                }
            }
        }

        return value;
    }

    @Override
    public SketchType getSketchResult() {
        return type;
    }

    @Override
    public int sketch(List<PointGeometry> points) {
        if (points == null || points.size() < 2) {
            return SketchResultCode.SketchLineInvalid.getCode();
        }

        PathGeometry line = new PathGeometry(points.get(0).getSpatialReference());

        if (!line.isEmpty()) return SketchResultCode.SketchLineInvalid.getCode();

        line.appendPoints(points);

        List<SpatialGeometry> parts = null;
        // For line features, only simple parts that contain the drawn line are clipped, and other
        // parts pass through whole. A two-part feature cut in one part therefore yields that
        // part's pieces plus the untouched part, and any failed clip rejects the sketch.
        if (this.feature instanceof PathGeometry || this.feature instanceof MultiLinePathGeometry) {
            if (!this.feature.isEmpty()) {
                List<SpatialGeometry> simple = SpatialOperations.toSimpleParts(this.feature);
                parts = new ArrayList<>();
                for (SpatialGeometry line1 : simple) {
                    if (SpatialOperations.contains(line1, line)) {
                        List<SpatialGeometry> cl = SpatialOperations.clipGeometries(line1, line);
                        if (cl == null) return SketchResultCode.SketchLineInvalid.getCode();
                        parts.addAll(cl);
                    } else parts.add(line1);
                }
            } else {
                parts = SpatialOperations.clipGeometries(this.feature, line);
            }
        } else {
            parts = SpatialOperations.clipGeometries(this.feature, line);
        }

        if (parts == null) return SketchResultCode.SketchLineInvalid.getCode();
        // Both maxima are taken over the whole list before the loop, because each piece is
        // compared with the final maximum.
        double maxpart = maxZoneValue(parts);
        double maxpartlength = maxLength(parts);

        // For a polygon cut into areas 300 and 120, the 300 piece becomes sketchData's geometry
        // and lastFeature, and the 120 piece becomes a new row.
        for (SpatialGeometry item : parts) {
            if (item instanceof PolygonGeometry) {
                PolygonGeometry somepart = (PolygonGeometry) item;
                addSegmentCopy(maxpart, somepart, somepart.getArea(UtmZone.ZoneType3));
            }

            if (item instanceof MultiPolygonGeometry) {
                MultiPolygonGeometry someMultipart = (MultiPolygonGeometry) item;
                addSegmentCopy(maxpart, someMultipart, someMultipart.getArea(UtmZone.ZoneType3));
            }

            if (item instanceof PathGeometry) {
                PathGeometry somepart = (PathGeometry) item;
                addSegment(maxpartlength, somepart, somepart.getLength());
            }

            if (item instanceof MultiLinePathGeometry) {
                MultiLinePathGeometry someMultipart = (MultiLinePathGeometry) item;
                addSegment(maxpartlength, someMultipart, someMultipart.getLength());
            }
        }


        SplitOperation splitOperation = new SplitOperation(
                mapControl,
                sketchData,
                newFeatures,
                lastFeature,
                (SpatialGeometry) workingCopy.getValueObject(),
                this
        );
        // Both checks must pass before the edit is executed; a failure puts the working copy's
        // geometry back on sketchData, and resetState is not called.
        if (!splitOperation.validateSplit()) {
            sketchData.setValueObject(workingCopy.getValueObject());
            return SketchResultCode.SketchBusinessCheckError.getCode();
        }

        if (!splitOperation.validateSplitAfter()) {
            sketchData.setValueObject(workingCopy.getValueObject());
            return SketchResultCode.SketchBusinessCheckError.getCode();
        }
        mapControl.getGeoMap().getUndoManager().execute(splitOperation);

        // collectIds must run before resetState, which nulls the list it reads.
        collectIds();
        resetState();
        return SketchResultCode.SketchSuccessfull.getCode();
    }

    /**
     * Ending or cancelling only resets state; newFeatures becomes null, so validateTopology has to
     * run again before the next sketch.
     */
    public boolean endSketch(List<PointGeometry> points) {
        resetState();
        return false;
    }

    public boolean cancelSketch(List<PointGeometry> points) {
        resetState();
        return false;
    }

    /**
     * Makes the row's current geometry the next feature to split and refreshes workingCopy as the
     * new rollback point.
     */
    private void resetState() {
        newFeatures = null;
        this.feature = (SpatialGeometry) sketchData.getValueObject();
        workingCopy = sketchData.copy();
        workingCopy.setValueObject(feature);
    }

    private void collectIds() {
        // Slot 0 holds the source mzguid, slot 1 its primary key, then one slot per new row, so
        // two new rows give length 4.
        featureIds = new String[newFeatures.size() + 2];

        featureIds[0] = sketchData.getString("mzguid");
        featureIds[1] = sketchData.getPrimaryKeyValue();

        int index = 2;

        for (DataRow dataRow : newFeatures) {
            featureIds[index] = dataRow.getPrimaryKeyValue();
            index++;
        }

        idStore = new DrawInfo();
        idStore.setValue(featureIds);
    }

    @Override
    public boolean validateTopology(List<PointGeometry> points) {
        // Starts a fresh split by clearing the kept piece and allocating an empty list for new
        // rows; always returns true.
        lastFeature = null;
        newFeatures = new ArrayList<>();
        return true;
    }

    @Override
    public boolean validateFeatures(List<PointGeometry> points) {
        return false;
    }

    @Override
    public boolean checkSelection(List<PointGeometry> points) {
        return false;
    }

    /**
     * Same choice as addSegment, used for polygon pieces compared by area.
     */
    private void addSegmentCopy(double target, SpatialGeometry base, double value) {
        if (value == target) {
            sketchData.setValueObject(base);
            lastFeature = base;
        } else {
            DataRow segment = new DataRow(sketchData.getTableName());
            segment.setValues(copyAttributes());
            segment.setValueObject(base);
            newFeatures.add(segment);
        }
    }

    @Override
    public Object getExtra() {
        // Lazily creates an empty DrawInfo, so callers never get null before a successful sketch
        // fills it with ids.
        if (this.idStore == null) {
            this.idStore = new DrawInfo();
        }
        return this.idStore;
    }

    @Override
    public MeasureType getSnapHandler() {
        return null;
    }
}
