/*
 * Builds polygons from a drawn line, the base feature and the features that collectNeighbors finds
 * for that line, then turns the result into one undoable edit. sketch calls applySketch, which
 * makes a path from the vertices and calls buildTopology. buildTopology forms the polygons and
 * checks them against nearby features. Through updateRecords and linkFeature it gives existing
 * rows their new shapes and queues new rows for the other polygons. Pending rows sit in the
 * parallel newRecords and newFeatures lists, where a null geometry marks a row whose shape is
 * removed. applySketch then splits multipart results and runs the FeatureEditCommand checks.
 */
package app.edit.sketch;

import java.util.ArrayList;
import java.util.List;

import app.attribute.autofill.FeatureEditCommand;
import app.dataset.feature.DrawFeature;
import app.dataset.geometry.SpatialGeometry;
import app.dataset.geometry.MultiPolygonGeometry;
import app.dataset.geometry.PathGeometry;
import app.dataset.geometry.PointGeometry;
import app.dataset.geometry.PolygonGeometry;
import app.layer.render.FeatureLayer;
import app.layer.render.Selectable;
import app.map.geometry.SpatialOperations;
import app.measure.MeasureType;
import app.sketch.edit.SketchGeometryUtils;
import app.sketch.edit.SketchResultCode;
import app.sketch.edit.SketchType;
import com.draderio.layer.config.DataManager;
import com.draderio.layer.config.DataRow;
import com.draderio.layer.config.TableDefinition;
import main.cn.dradavo.mapzone.map_controls.mapcontrol.views.MapControl;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 自动组面
 */
public class TopologySketchCommand implements SketchCallback {

    /**
     * 当前图层
     */
    private Selectable geoLayer;

    private DataRow baseRecord;
    /**
     * A snapshot of the base row holding its pre-edit geometry, handed to FeatureEditCommand.
     */
    private DataRow editRecord;
    private SpatialGeometry baseFeature;
    /**
     * Kept index-aligned with newFeatures: entry i of each list describes the same pending row.
     */
    private List<DataRow> newRecords = new ArrayList<>();
    private List<SpatialGeometry> newFeatures = new ArrayList<>();
    //计算后会受到影响的几何
    private List<SpatialGeometry> removedFeatures = new ArrayList<>();
    private SketchType sketchContext;
    private DrawFeature.DrawInfo eventData;

    private MapControl mapControl;
    /**
     * New rows created by the latest buildTopology. resetLists leaves this list alone, so ids can
     * still be built from it.
     */
    private List<DataRow> addedRecords;
    private String[] recordIds;
    /**
     * Existing rows whose uids appear among the polygon results. updateRecords fills this list and
     * it is passed to interceptBeforeEdit.
     */
    List<DataRow> keptRecords = new ArrayList<>();


    public TopologySketchCommand(MapControl mapControl, Selectable layer, DataRow baseRecord, SpatialGeometry baseFeature, SketchType sketchType) {
        this.addedRecords = new ArrayList<>();
        this.mapControl = mapControl;
        this.baseRecord = baseRecord;
        this.sketchContext = sketchType;
        this.baseFeature = baseFeature;
        this.geoLayer = layer;
    }

    private boolean isBeyondBoundary(List<SpatialGeometry> geoList) {
        // Without a resolvable layer the check passes, and no polygon is treated as out of bounds.
        FeatureLayer geoLayer = SketchGeometryUtils.resolveGeoMap((FeatureLayer) this.geoLayer, mapControl);
        if (geoLayer == null) {
            return false;
        }
        List<SpatialGeometry> neighbours = new ArrayList<>();
        // Neighbours are collected around the base row's current geometry, with -1 as the uid
        // argument. If they cannot be collected, the result counts as out of bounds.
        if (!SketchGeometryUtils.collectNeighbors(geoLayer, (SpatialGeometry) baseRecord.getValueObject(), neighbours, new ArrayList(), -1)) {
            return true;
        }
        // One polygon that is disjoint from every neighbour is enough to reject the whole result.
        for (SpatialGeometry geometry : geoList) {
            if (SketchGeometryUtils.isDisjointFromAll(geometry, neighbours)) {
                return true;
            }
        }
        return false;
    }

    private JSONObject toAttributeJson() {
        JSONObject attributes = baseRecord.getValues();
        try {
            attributes = new JSONObject(attributes.toString());
            attributes.remove("pk_uid");
            attributes.remove("mzguid");
        } catch (JSONException e) {
            MapControl.logException(e);
        }
        return attributes;
    }

    private int applySketch(List<PointGeometry> adjustVertices) {
        // A line needs at least two vertices. The path takes its spatial reference from the first
        // vertex.
        if (adjustVertices == null || adjustVertices.size() <= 1) {
            return SketchResultCode.SketchLineInvalid.getCode();
        }
        PathGeometry newGeometry = new PathGeometry(adjustVertices.get(0).getSpatialReference());
        newGeometry.appendPoints(adjustVertices);
        if (newGeometry.isEmpty()) {
            return SketchResultCode.SketchLineInvalid.getCode();
        }
        // Copied so the pre-edit shape survives buildTopology replacing baseFeature and can be
        // restored when a check refuses the edit.
        SpatialGeometry orgBaseFeature = baseFeature.copy();
        editRecord = baseRecord.copy();
        editRecord.setValueObject(baseFeature);
        int result = buildTopology(newGeometry);
        if (result != SketchResultCode.SketchSuccessfull.getCode()) {
            return result;
        }
        // The pending lists are copied and cleared so the loop can rebuild them with multipart
        // geometries split into single parts.
        List<DataRow> orgNewRecords = new ArrayList<>();
        List<SpatialGeometry> orgNewFeatures = new ArrayList<>();
        orgNewRecords.addAll(newRecords);
        orgNewFeatures.addAll(newFeatures);
        newRecords.clear();
        newFeatures.clear();

        SpatialGeometry geometry;
        for (int i = 0; i < orgNewRecords.size(); i++) {
            DataRow currentRecord = orgNewRecords.get(i);
            geometry = orgNewFeatures.get(i);
            // Rows queued for removal carry a null geometry and pass through unchanged.
            if (geometry == null) {
                newRecords.add(currentRecord);
                newFeatures.add(null);
                continue;
            }
            // The first part stays on the existing row, and each further part becomes a new row
            // without pk_uid and mzguid. A three-part result therefore yields the row plus two new
            // rows. These rows are not added to addedRecords.
            List<SpatialGeometry> explodedGeometries = SpatialOperations.explodeGeometry((SpatialGeometry) currentRecord.getValueObject());
            currentRecord.setValueObject(explodedGeometries.get(0));
            newRecords.add(currentRecord);
            newFeatures.add(explodedGeometries.get(0));
            if (explodedGeometries.size() > 1) {
                DataRow newrecord;
                for (int j = 1; j < explodedGeometries.size(); j++) {
                    newrecord = new DataRow(baseRecord.getTableName());
                    JSONObject attributes = currentRecord.getValues();
                    try {
                        attributes = new JSONObject(attributes.toString());
                        attributes.remove("pk_uid");
                        attributes.remove("mzguid");
                    } catch (JSONException e) {
                        MapControl.logException(e);
                    }
                    newrecord.setValues(attributes);
                    newrecord.setValueObject(explodedGeometries.get(j));
                    newRecords.add(newrecord);
                    newFeatures.add(explodedGeometries.get(j));
                }
            }
        }
        // Captured here because buildTopology replaces addedRecords on each call, so the callback
        // keeps this edit's rows.
        final List<DataRow> editAddedRecords = this.addedRecords;
        FeatureEditCommand e = new FeatureEditCommand(this.mapControl, this.editRecord, this.baseRecord, (SpatialGeometry) this.editRecord.getValueObject(), newRecords, newFeatures, removedFeatures) {
            @Override
            public void finishEdit(SpatialGeometry g, int logReason) {
                baseFeature = g;
                baseRecord.setValueObject(baseFeature);
                if (logReason == 1) {
                    recordIds = new String[editAddedRecords.size() + 2];
                    recordIds[0] = baseRecord.getString("mzguid");
                    recordIds[1] = baseRecord.getPrimaryKeyValue();
                    int index = 2;
                    for (DataRow dataRow : editAddedRecords) {
                        recordIds[index] = dataRow.getPrimaryKeyValue();
                        index++;
                    }
                    TopologySketchCommand.this.getExtra().setValue(recordIds);
                    postRedoEvent(eventData);
                }
            }
        };
        // Both checks must pass. Otherwise the base geometry is restored from the copy, the
        // pending lists are cleared, and the edit is refused before it reaches the undo manager.
        if (e.interceptModify()) {
            // modify operation filter
            if (!e.interceptBeforeEdit(keptRecords)) {
                this.baseFeature = orgBaseFeature;
                this.baseRecord.setValueObject(this.baseFeature);
                resetLists();
                return SketchResultCode.SketchBusinessCheckError.getCode();
            }
        } else {
            this.baseFeature = orgBaseFeature;
            this.baseRecord.setValueObject(this.baseFeature);
            resetLists();
            return SketchResultCode.SketchBusinessCheckError.getCode();
        }
        // The edit runs only now; afterwards the id array is rebuilt from the base row and
        // addedRecords.
        this.mapControl.getGeoMap().getUndoManager().execute(e);
        refreshEventData();
        resetLists();
        return result;
    }

    @Override
    public SketchType getSketchResult() {
        return sketchContext;
    }

    /**
     * Returns the position of recordId in uids, or -1 when it is absent. updateRecords uses it to
     * find a uid's original geometry.
     */
    private int indexOfId(int recordId, List<Integer> uids) {
        for (int i = 0; i < uids.size(); i++) {
            if (recordId == uids.get(i)) {
                return i;
            }
        }
        return -1;
    }

    @Override
    public int sketch(List<PointGeometry> adjustVertices) {
        // Exceptions from the whole edit are logged, the base geometry and pending lists are
        // restored, and a topology error code is returned.
        int result = 0;
        // Only the reference is saved here; applySketch keeps its own copy for the check failures
        // it handles.
        SpatialGeometry orgBaseFeature = baseFeature;
        try {
            result = applySketch(adjustVertices);
        } catch (Exception e) {
            MapControl.logException(e);
            baseFeature = orgBaseFeature;
            baseRecord.setValueObject(baseFeature);
            resetLists();
            result = SketchResultCode.SketchTOPOLOGYError.getCode();
        }
        return result;
    }

    private boolean containsId(int recordId, List<Integer> uids) {
        for (int i = 0; i < uids.size(); i++) {
            if (recordId == uids.get(i)) {
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean validateFeatures(List<PointGeometry> adjustVertices) {
        return false;
    }

    @Override
    public boolean validateTopology(List<PointGeometry> adjustVertices) {
        return true;
    }

    @Override
    public MeasureType getSnapHandler() {
        return null;
    }

    @Override
    public DrawFeature.DrawInfo getExtra() {
        if (eventData == null) {
            eventData = new DrawFeature.DrawInfo();
        }
        return eventData;
    }

    @Override
    public boolean checkSelection(List<PointGeometry> adjustVertices) {
        return false;
    }

    private void refreshEventData() {
        // Same layout as in finishEdit: mzguid, then the primary key, then the primary key of each
        // added row.
        recordIds = new String[addedRecords.size() + 2];
        int index = 2;
        recordIds[0] = baseRecord.getString("mzguid");
        recordIds[1] = baseRecord.getPrimaryKeyValue();
        for (DataRow dataRow : addedRecords) {
            recordIds[index] = dataRow.getPrimaryKeyValue();
            index++;
        }
        eventData = getExtra();
        eventData.setValue(recordIds);
    }

    //组面处理
    private int buildTopology(PathGeometry pathGeometry) {
        // The base feature goes first, so index 0 in both lists belongs to the base row.
        List<SpatialGeometry> originalFeatures = new ArrayList<>();
        List<Integer> originalUids = new ArrayList<>();
        originalFeatures.add(baseFeature);
        // The primary key must parse as an int; otherwise the exception reaches sketch's handler,
        // which returns a topology error.
        int id = Integer.parseInt(baseRecord.getPrimaryKeyValue());
        originalUids.add(id);
        //获取与几何画线相交矢量
        SketchGeometryUtils.collectNeighbors((FeatureLayer) geoLayer, pathGeometry, originalFeatures, originalUids, id);
        // This local list shadows the field of the same name; rows for the pending lists are
        // written through this.newFeatures.
        List<SpatialGeometry> newFeatures = new ArrayList<>();
        List<Integer> newUids = new ArrayList<>();
        //几何组面
        SpatialOperations.buildPolygonTopology(pathGeometry, originalFeatures, originalUids, newFeatures, newUids, new ArrayList());
        if (newFeatures.size() == 0) {
            return SketchResultCode.SketchLineInvalid.getCode();
        }
        if (isBeyondBoundary(newFeatures)) {
            return SketchResultCode.SketchBeyondBoundary.getCode();
        }

        // Polygons are reprojected and split into single parts only when the layer has area field
        // names.
        List<String> areaFieldNames = SketchGeometryUtils.getAreaFieldNames(DataManager.getInstance().findLayer(baseRecord.getTableName()));
        //获取字段
        if (areaFieldNames.size() > 0) {
            List<SpatialGeometry> tempFeatures = new ArrayList<>();
            List<SpatialGeometry> newPolygons = new ArrayList<>();
            tempFeatures.addAll(newFeatures);
            newFeatures.clear();
            SpatialGeometry newPolygon;
            List<SpatialGeometry> explodeGeometries;
            for (int i = 0; i < tempFeatures.size(); i++) {
                explodeGeometries = new ArrayList<>();
                newPolygon = tempFeatures.get(i);
                //遍历所有的面图层
                FeatureLayer geoMap;
                for (String areaField : areaFieldNames) {
                    // Each matching layer reprojects the polygon in turn, so with several layers
                    // the last one's spatial reference applies.
                    geoMap = mapControl.getGeoMap().findDataLayerByLabel(areaField);
                    if (geoMap != null) {
                        newPolygon = SketchGeometryUtils.convertGeometry(newPolygon, geoMap.getSpatialReference());
                    }
                }
                // A polygon that fails conversion is dropped together with the uid at the same
                // position. With uids 5, 7, 9 and only the second polygon failing, newFeatures
                // holds one polygon at that point. Index 1 (uid 7) is therefore removed, and 5 and
                // 9 stay aligned.
                if (newPolygon == null) {
                    if (newFeatures.size() < newUids.size()) {
                        newUids.remove(newFeatures.size());
                    }
                    continue;
                }
                explodeGeometries.addAll(SpatialOperations.explodeGeometry(newPolygon));
                for (int j = 0; j < explodeGeometries.size(); j++) {
                    // The first part keeps the polygon's place next to its uid. Extra parts are
                    // appended after all the others, past the end of the uid list, so they become
                    // new rows.
                    if (j == 0) {
                        newFeatures.add(explodeGeometries.get(j));
                    } else {
                        newPolygons.add(explodeGeometries.get(j));
                    }
                }
            }
            newFeatures.addAll(newPolygons);
            if (newFeatures.size() == 0) {
                return SketchResultCode.SketchTOPOLOGYError.getCode();
            }
        }

        //更新矢量
        updateRecords(id, originalFeatures, originalUids, newFeatures, newUids);

        ((FeatureLayer) geoLayer).getDataset();
        List<DataRow> dataRows;
        for (SpatialGeometry geometry2 : newFeatures) {
            // Any intersecting row whose uid is not among the results is queued for removal. Its
            // geometry goes to removedFeatures, and the row enters newRecords with a null
            // geometry.
            dataRows = SketchGeometryUtils.queryIntersectedFeatures((FeatureLayer) geoLayer, geometry2);
            for (int j = 0; j < dataRows.size(); j++) {
                int recordId = Integer.parseInt(dataRows.get(j).getPrimaryKeyValue());
                if (newUids.contains(recordId)) {
                    continue;
                }
                removedFeatures.add((SpatialGeometry) dataRows.get(j).getValueObject());
                dataRows.get(j).setValueObject(null);
                newRecords.add(dataRows.get(j));
                this.newFeatures.add(null);
            }
        }
        DataRow dt;
        this.addedRecords = new ArrayList<>();
        // Uids already among the originals were handled by updateRecords. A uid not among them, or
        // an index past the end of newUids, becomes a new row with the base row's attributes minus
        // the identifier keys.
        for (int i = 0; i < newFeatures.size(); i++) {
            //记录更新数据
            if (i < newUids.size()) {
                if (!containsId(newUids.get(i), originalUids)) {
                    SpatialGeometry geometry2 = newFeatures.get(i);
                    this.newFeatures.add(geometry2);
                    dt = new DataRow(baseRecord.getTableName());
                    dt.setValues(toAttributeJson());
                    dt.setValueObject(geometry2);
                    newRecords.add(dt);
                    addedRecords.add(dt);
                }
            } else {
                SpatialGeometry geometry2 = newFeatures.get(i);
                this.newFeatures.add(geometry2);
                dt = new DataRow(baseRecord.getTableName());
                dt.setValues(toAttributeJson());
                dt.setValueObject(geometry2);
                newRecords.add(dt);
                addedRecords.add(dt);
            }

        }
        return SketchResultCode.SketchSuccessfull.getCode();
    }

    private void resetLists() {
        // Fresh lists replace the pending ones; addedRecords and keptRecords are left as they are.
        newRecords = new ArrayList<>();
        newFeatures = new ArrayList<>();
        removedFeatures = new ArrayList<>();
    }

    //更新矢量的数据
    private void updateRecords(int baseUid, List<SpatialGeometry> originalFeatures, List<Integer> originalUids, List<SpatialGeometry> newFeatures, List<Integer> newUids) {
        SpatialGeometry geometry;
        DataRow dataRow;
        int state;
        keptRecords.clear();
        // newUids and newFeatures are index-aligned, so entry i of each describes the same
        // polygon.
        int count = newUids.size();
        int currentUid;
        TableDefinition ds = ((FeatureLayer) geoLayer).getDataset();

        for (int i = 0; i < count; i++) {
            // currentUid == baseUid 则记录为正在编辑的图形
            currentUid = newUids.get(i);
            if (containsId(currentUid, originalUids)) {
                // The row is read back from the dataset by pk_uid, and the first row of the result
                // is used.
                dataRow = ds.queryWhere("*", "pk_uid=" + String.valueOf(currentUid)).getRow(0);
                keptRecords.add(dataRow);
                geometry = newFeatures.get(i);
                // A state of -1 means the geometry was neither polygon type, so nothing is queued.
                state = -1;
                if (geometry instanceof PolygonGeometry) {
                    state = linkFeature(dataRow, baseUid, (PolygonGeometry) geometry, currentUid);
                }
                if (geometry instanceof MultiPolygonGeometry) {
                    state = linkFeature(dataRow, baseUid, (MultiPolygonGeometry) geometry, currentUid);
                }
                // Only rows other than the base row are queued, with their original geometry
                // recorded in removedFeatures. The base row's change is carried by baseFeature and
                // editRecord instead.
                if (state == 2) {
                    newRecords.add(dataRow);
                    this.newFeatures.add(geometry);
                    geometry = originalFeatures.get(indexOfId(currentUid, originalUids));
                    removedFeatures.add(geometry);
                }
            }
        }
    }

    /**
     * 将新图形写入记录；若是正在编辑的图形，返回 0，否则返回 2
     */
    private int linkFeature(DataRow currentRecord, int baseUid, SpatialGeometry newFeature, int currentUid) {
        int result = -1;
        //若baseUid对应的是当前对象图形,记录正在编辑的记录,更新当前图形对象
        if (baseUid == currentUid) {
            editRecord = baseRecord.copy();
            editRecord.setValueObject(baseFeature);
            baseRecord.setValueObject(newFeature);
            baseFeature = newFeature;
            result = 0;
        } else {
            currentRecord.setValueObject(newFeature);
            result = 2;
        }
        return result;
    }

    private void postRedoEvent(DrawFeature.DrawInfo eventData) {
        // Without extra data nothing is posted. Otherwise extra is marked "redo" and a DrawFeature
        // built with 10 is sent on the default EventBus.
        if (eventData.extra == null) {
            return;
        }
        eventData.extra = "redo";
        DrawFeature drawEvent = new DrawFeature(10);
        drawEvent.setInfo(eventData);
        EventBus.getDefault().post(drawEvent);
    }

}
