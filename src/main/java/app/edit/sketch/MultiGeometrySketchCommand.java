/*
 * Intersects each selected row's geometry with one reference geometry and stores the resulting
 * pieces as feature rows. For each working row, the polygon piece with the largest area, or the
 * line piece with the greatest length, replaces the row's geometry. Every other polygon or line
 * piece becomes a new row with copied attributes. One FeatureSplitCommand per row is checked and
 * collected, and all of them run together through the undo manager. validateTopology must be
 * called before sketch, because it creates the newFeatures list that pieces are appended to.
 */
package app.edit.sketch;

import java.util.ArrayList;
import java.util.List;

import app.attribute.autofill.FeatureSplitCommand;
import app.dataset.feature.DrawFeature;
import app.dataset.geometry.SpatialGeometry;
import app.dataset.geometry.MultiLinePathGeometry;
import app.dataset.geometry.MultiPolygonGeometry;
import app.dataset.geometry.PathGeometry;
import app.dataset.geometry.PolygonGeometry;
import app.dataset.geometry.PointGeometry;
import app.geo.projection.UtmZone;
import app.map.geometry.SpatialOperations;
import app.measure.MeasureType;
import app.sketch.edit.SketchResultCode;
import app.sketch.edit.SketchType;
import com.draderio.layer.config.DataRow;
import listener.CompositeListener;
import main.cn.dradavo.mapzone.map_controls.mapcontrol.views.MapControl;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 与参考图形求交，会分为多个要素
 */
public class MultiGeometrySketchCommand implements SketchCallback {

    private MapControl mapControl;
    /**
     * Only read here; these are the source from which resetWorkingRecords rebuilds the working
     * copies.
     */
    private List<DataRow> baseRecords;
    /**
     * Copies of the base rows in the same order. During sketch their geometry is replaced by the
     * kept piece.
     */
    private List<DataRow> workingRecords;
    private SketchType sketchContext;
    /**
     * This is the caller's list. resetWorkingRecords clears it and refills it with each base row's
     * geometry.
     */
    private List<SpatialGeometry> features;
    private SpatialGeometry referenceFeature;
    /**
     * A copy of the piece kept on the current row, passed to FeatureSplitCommand. Only
     * validateTopology sets it back to null.
     */
    private SpatialGeometry sourceFeature = null;
    private DrawFeature.DrawInfo eventData;
    CompositeListener sketchRecord;
    private String[] recordIds;
    private List<DataRow> newFeatures;

    public MultiGeometrySketchCommand(MapControl mapControl, List<DataRow> records, List<SpatialGeometry> geoList, SketchType sketchType, SpatialGeometry feature) {
        this.mapControl = mapControl;
        this.baseRecords = records;
        this.workingRecords = new ArrayList<>();
        DataRow dataRow;
        // Each copy shares its base row's geometry object. sketch later points the copy at a new
        // piece and leaves the base row's geometry in place.
        for (DataRow r : records) {
            dataRow = r.copy();
            dataRow.setValueObject(r.getValueObject());
            workingRecords.add(dataRow);
        }
        this.sketchContext = sketchType;
        this.features = geoList;
        this.referenceFeature = feature;
    }

    private JSONObject toAttributeJson(DataRow record) {
        JSONObject attributes = record.getValues();
        try {
            // Rebuilding from the string gives a separate object, so removing the identifier keys
            // leaves the source row's values intact. If parsing fails, the error is logged and the
            // row's own object is returned with its keys still in it.
            attributes = new JSONObject(attributes.toString());
            attributes.remove("pk_uid");
            attributes.remove("mzguid");
        } catch (JSONException e) {
            MapControl.logException(e);
        }
        return attributes;
    }

    private void resetWorkingRecords() {
        // Null until the next validateTopology, which the following sketch needs before it can add
        // pieces.
        this.newFeatures = null;
        this.features.clear();
        this.workingRecords.clear();
        DataRow dataRow;
        for (DataRow r : baseRecords) {
            this.features.add((SpatialGeometry) r.getValueObject());
            dataRow = r.copy();
            dataRow.setValueObject(r.getValueObject());
            this.workingRecords.add(dataRow);
        }
    }

    /**
     * Returns the largest area among polygon and multipolygon pieces, or 0.0 when there are none.
     * For example, areas of 40 and 25 give 40.
     */
    private double maxSurfaceZone(List<SpatialGeometry> geoList) {
        double max = 0.0;
        for (SpatialGeometry geometry : geoList) {
            if (geometry instanceof MultiPolygonGeometry) {
                MultiPolygonGeometry multiPolygon = (MultiPolygonGeometry) geometry;
                if (multiPolygon.getArea(UtmZone.ZoneType3) > max) {
                    max = multiPolygon.getArea(UtmZone.ZoneType3);
                }
            }
            if (geometry instanceof PolygonGeometry) {
                PolygonGeometry polygon = (PolygonGeometry) geometry;
                if (polygon.getArea(UtmZone.ZoneType3) > max) {
                    max = polygon.getArea(UtmZone.ZoneType3);
                }
            }
        }
        return max;
    }

    /**
     * Works the same way for path and multi-line pieces, using length, and returns 0.0 when there
     * are none.
     */
    private double maxRingWidth(List<SpatialGeometry> geoList) {
        double max = 0.0;
        for (SpatialGeometry geometry : geoList) {
            if (geometry instanceof PathGeometry) {
                PathGeometry path = (PathGeometry) geometry;
                if (path.getLength() > max) {
                    max = path.getLength();
                }
            }
            if (geometry instanceof MultiLinePathGeometry) {
                MultiLinePathGeometry multiPath = (MultiLinePathGeometry) geometry;
                if (multiPath.getLength() > max) {
                    max = multiPath.getLength();
                }
            }
        }
        return max;
    }

    @Override
    public SketchType getSketchResult() {
        return sketchContext;
    }

    @Override
    public int sketch(List<PointGeometry> adjustVertices) {
        // With no rows to split, the call fails before any undo record is created.
        if (workingRecords == null || workingRecords.size() == 0) {
            return SketchResultCode.SketchBusinessCheckError.getCode();
        }

        sketchRecord = new CompositeListener();
        double zone3;
        for (int i = 0; i < workingRecords.size(); i++) {
            DataRow r = workingRecords.get(i);
            // A null result skips this row: no split command is built for it, and its working copy
            // keeps its geometry.
            List<SpatialGeometry> splitFeatures = SpatialOperations.clipGeometries((SpatialGeometry) r.getValueObject(), referenceFeature);
            if (splitFeatures == null) {
                continue;
            }
            double surfaceZone = maxSurfaceZone(splitFeatures);
            double ringWidth = maxRingWidth(splitFeatures);
            PolygonGeometry polygon;
            MultiPolygonGeometry multiPolygon;
            PathGeometry path;
            MultiLinePathGeometry multiLinePath;

            // Polygon pieces are compared by area and line pieces by length, each against the
            // maximum for its own kind. With areas 40 and 25, the 40 piece stays on row r and the
            // 25 piece becomes a new row.
            for (SpatialGeometry geometry : splitFeatures) {
                if (geometry instanceof PolygonGeometry) {
                    polygon = (PolygonGeometry) geometry;
                    zone3 = polygon.getArea(UtmZone.ZoneType3);
                    addCurveFeature(r, surfaceZone, polygon, zone3);
                }
                if (geometry instanceof MultiPolygonGeometry) {
                    multiPolygon = (MultiPolygonGeometry) geometry;
                    zone3 = multiPolygon.getArea(UtmZone.ZoneType3);
                    addCurveFeature(r, surfaceZone, multiPolygon, zone3);
                }
                if (geometry instanceof PathGeometry) {
                    path = (PathGeometry) geometry;
                    zone3 = path.getLength();
                    addSurfaceFeature(r, ringWidth, path, zone3);
                }
                if (geometry instanceof MultiLinePathGeometry) {
                    multiLinePath = (MultiLinePathGeometry) geometry;
                    zone3 = multiLinePath.getLength();
                    addSurfaceFeature(r, ringWidth, multiLinePath, zone3);
                }
            }
            // baseRecords.get(i) gives the pre-split geometry because the working rows were copied
            // in the same order.
            FeatureSplitCommand composite = new FeatureSplitCommand(mapControl, r, newFeatures, sourceFeature, (SpatialGeometry) baseRecords.get(i).getValueObject(), this);
            // If either check refuses, the call returns at once. Nothing is executed on the undo
            // manager, and the working rows keep any geometry they were already given.
            if (!composite.interceptSplit()) {
                return SketchResultCode.SketchBusinessCheckError.getCode();
            }
            if (!composite.interceptSplitRetry()) {
                return SketchResultCode.SketchBusinessCheckError.getCode();
            }
            sketchRecord.add(composite);
            // Recomputed for every row, so after the loop the event data holds the ids of the last
            // split row only.
            buildRecordIds(r);
            newFeatures = new ArrayList<>();

        }
        // All collected split commands run as one undoable step.
        this.mapControl.getGeoMap().getUndoManager().execute(sketchRecord);

        resetWorkingRecords();
        return SketchResultCode.SketchSuccessfull.getCode();
    }

    public boolean revertEdit(List<PointGeometry> adjustVertices) {
        resetWorkingRecords();
        return false;
    }

    public boolean undoEdit(List<PointGeometry> adjustVertices) {
        resetWorkingRecords();
        return false;
    }

    @Override
    public boolean validateFeatures(List<PointGeometry> adjustVertices) {
        return false;
    }

    @Override
    public boolean validateTopology(List<PointGeometry> adjustVertices) {
        // Clears per-sketch state and always approves; sketch relies on this call to create
        // newFeatures.
        this.sourceFeature = null;
        this.newFeatures = new ArrayList<>();
        return true;
    }

    @Override
    public MeasureType getSnapHandler() {
        return null;
    }

    private void addCurveFeature(DataRow dataRow, double surfaceZone, SpatialGeometry newFeature, double newZone) {
        // Exact equality with the maximum picks the piece to keep. If several pieces share that
        // value, each one overwrites the row in turn and the last one stays.
        if (newZone == surfaceZone) {
            dataRow.setValueObject(newFeature);
            sourceFeature = newFeature.copy();
            return;
        }
        DataRow newRecord = new DataRow(dataRow.getTableName());
        newRecord.setValues(toAttributeJson(dataRow));
        newRecord.setValueObject(newFeature);
        newFeatures.add(newRecord);
    }

    private void addSurfaceFeature(DataRow dataRow, double surfaceZone, SpatialGeometry newFeature, double newZone) {
        if (newZone == surfaceZone) {
            dataRow.setValueObject(newFeature);
            sourceFeature = newFeature.copy();
            return;
        }
        DataRow newRecord = new DataRow(dataRow.getTableName());
        newRecord.setValues(toAttributeJson(dataRow));
        newRecord.setValueObject(newFeature);
        this.newFeatures.add(newRecord);
    }

    private void buildRecordIds(DataRow r) {
        // The layout is the row's mzguid, then its primary key, then each new row's primary key;
        // two new rows give an array of four.
        this.recordIds = new String[this.newFeatures.size() + 2];
        int index = 2;
        this.recordIds[0] = r.getString("mzguid");
        this.recordIds[1] = r.getPrimaryKeyValue();
        DataRow dataRow;
        for (int i = 0; i < this.newFeatures.size(); i++) {
            dataRow = newFeatures.get(i);
            this.recordIds[index] = dataRow.getPrimaryKeyValue();
            index++;
        }
        this.eventData = new DrawFeature.DrawInfo();
        this.eventData.setValue(this.recordIds);
    }

    @Override
    public Object getExtra() {
        // Created on demand, so callers get an object even before any sketch has run.
        if (this.eventData == null) {
            this.eventData = new DrawFeature.DrawInfo();
        }
        return this.eventData;
    }

    @Override
    public boolean checkSelection(List<PointGeometry> adjustVertices) {
        return false;
    }
}
