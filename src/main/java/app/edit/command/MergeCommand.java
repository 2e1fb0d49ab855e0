/*
 * Merges the map's selected rows into the row whose primary key equals the given target key, and
 * removes the others. execute validates the selection and unions all geometries in selection
 * order. It runs boundary and interceptor checks on a copy of the target. It then writes the
 * merged geometry into the target and into any extra part rows, saves them, deletes the rest and
 * pushes one combined undo step. Snapshots taken before any change feed both the undo step and the
 * interceptors, and editLog is shared between execute and the interceptor helpers.
 */
package app.edit.command;

import com.draderio.layer.config.DataManager;
import com.draderio.layer.config.DataRow;
import com.draderio.layer.config.TableDefinition;
import com.calvira.dradavo.util.MzLog;

import app.attribute.autofill.AutoFillRunner;
import app.attribute.autofill.RowListEditor;
import app.dataset.geometry.SpatialGeometry;
import app.layer.render.FeatureLayer;
import app.map.geometry.SpatialOperations;
import app.sketch.edit.SketchGeometryUtils;
import app.sketch.interceptor.Interceptor;
import app.sketch.interceptor.InterceptorManager;
import listener.CompositeListener;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import main.cn.dradavo.mapzone.map_controls.mapcontrol.views.MapControl;

public class MergeCommand implements EditOperation {
    private MapControl mapControl;
    private String targetGuid;
    private CompositeListener editLog;
    /**
     * Deep copies of the original rows, built on first use by cacheCopies and reused afterwards.
     */
    private List<Object> cachedCopies;

    public MergeCommand(MapControl mapControl, String targetGuid) {
        this.mapControl = mapControl;
        this.targetGuid = targetGuid;
    }

    /**
     * Builds a DataRow.copy of each input and sets its value object from the original. execute
     * calls it before any row is modified, so the copies keep the values from before the merge.
     */
    private List<DataRow> copyFeatures(List<DataRow> features) {
        List<DataRow> copies = new ArrayList<>();

        for (DataRow feature : features) {
            DataRow copy = feature.copy();
            copy.setValueObject(feature.getValueObject());
            copies.add(copy);
        }
        return copies;
    }

    @Override
    public boolean isAsync() {
        return false;
    }

    @Override
    public EditResult execute() {
        // Works on the live selection, not on rows passed in. Fewer than two rows, or rows that
        // fail the overlap check, give EditDataInvalid.
        List<DataRow> features = mapControl.getGeoMap().getSelectedRows();
        if (features == null) {
            return EditResult.EditDataInvalid;
        }
        List<DataRow> copies = this.copyFeatures(features);
        if (features.size() < 2) {
            return EditResult.EditDataInvalid;
        }
        if (!SketchGeometryUtils.checkOverlapResult(features)) {
            return EditResult.EditDataInvalid;
        }
        String layerName = features.get(0).getTableName();
        DataRow targetMapzoneFeature = new DataRow(layerName);
        SpatialGeometry targetGeometry = null;
        boolean targetFound = false;
        // Example: with three selected rows A, B, C the geometry becomes union(union(A, B), C).
        // The target copy is taken from whichever row's primary key equals targetGuid.
        for (int i = 0; i < features.size(); ++i) {
            DataRow mapzoneFeature = features.get(i);
            // If no primary key matches, the merge is refused after this loop.
            if (mapzoneFeature.getPrimaryKeyValue().equals(this.targetGuid)) {
                targetMapzoneFeature = mapzoneFeature.copy();
                targetFound = true;
            }

            SpatialGeometry geometry = (SpatialGeometry) mapzoneFeature.getValueObject();//图形属性
            if (i == 0) {
                targetGeometry = geometry;
            } else {
                targetGeometry = SpatialOperations.union(targetGeometry, geometry);
            }
        }

        if (!targetFound) {
            return EditResult.EditDataInvalid;
        }

        // The layer definition comes from the first selected row's table and is used for every
        // check and interceptor call below.
        TableDefinition layerdef = DataManager.getInstance().getLayerByName(layerName);

        //限制范围校验
        FeatureLayer geoLayer = SketchGeometryUtils.resolveGeoMapFromProject(layerdef, mapControl);
        if (geoLayer != null && SketchGeometryUtils.isClearOfNeighbors(targetGeometry, geoLayer)) {
            return EditResult.EditBeyondBoundary;
        }

        ArrayList<DataRow> featureCache = new ArrayList<>();
        ArrayList<DataRow> interceptorFeatures = new ArrayList<>();
        // The copy carries the merged geometry so interceptors judge the result before any real
        // row changes. The second check also receives all original rows as the old state.
        targetMapzoneFeature.setValueObject(targetGeometry);
        featureCache.add(targetMapzoneFeature);

        if (!this.checkInterceptorMerge(layerdef, featureCache)) {
            return EditResult.EditBusinessError;
        }

        if (!this.checkInterceptorMergeAll(layerdef, features, featureCache)) {
            return EditResult.EditBusinessError;
        }

        // From here featureCache collects the rows handed to autofill and the merge interceptors.
        featureCache.clear();
        ArrayList<DataRow> removedFeatures = new ArrayList<>();

        for (int i = 0; i < features.size(); ++i) {
            DataRow mapzoneFeature = features.get(i);
            // Only the target row keeps the merged geometry; the rows collected in the else branch
            // lose theirs before deletion after the loop.
            if (mapzoneFeature.getPrimaryKeyValue().equals(this.targetGuid)) {

                ArrayList<DataRow> erasedMapzoneFeatures = new ArrayList<>();

                mapzoneFeature.setValueObject(targetGeometry);
                this.editLog = new CompositeListener();
                featureCache.add(mapzoneFeature);
                TableDefinition testLayer = DataManager.getInstance().getLayerByName(mapzoneFeature.getTableName());
                List<String> featureFields = SketchGeometryUtils.getAreaFieldNames(testLayer);
                // With area fields, each field whose label finds a map layer converts the geometry
                // to that layer's reference in turn, and each result feeds the next conversion.
                if (featureFields.size() > 0) {
                    SpatialGeometry geometry2 = (SpatialGeometry) mapzoneFeature.getValueObject();

                    for (String field : featureFields) {
                        FeatureLayer layer = this.mapControl.getGeoMap().findDataLayerByLabel(field);
                        if (layer != null) {
                            geometry2 = SketchGeometryUtils.convertGeometry(geometry2, layer.getSpatialReference());
                        }
                    }

                    // A failed conversion returns before anything is saved. Rows to be removed
                    // are only deleted after this loop.
                    if (geometry2 == null) {
                        return EditResult.EditTOPOLOGYTOOTLError;
                    }

                    // Example: a merged result of three parts leaves part 0 on the target row and
                    // creates two new rows with fresh random mzguid values. All three go into
                    // erasedMapzoneFeatures for saving.
                    List<SpatialGeometry> geometries = SpatialOperations.explodeGeometry(geometry2);

                    for (int k = 0; k < geometries.size(); ++k) {
                        if (k == 0) {
                            mapzoneFeature.setValueObject(geometries.get(k));
                            erasedMapzoneFeatures.add(mapzoneFeature);
                        } else {
                            DataRow addFeature = new DataRow(mapzoneFeature.getTableName());
                            addFeature.setValueObject(geometries.get(k));
                            addFeature.setValue("mzguid", UUID.randomUUID().toString());
                            erasedMapzoneFeatures.add(addFeature);
                            featureCache.add(addFeature);
                        }
                    }
                }

                // Runs autofill and merge interceptors on the target and any new part rows. If the
                // interceptors return rows, the first one stands in for the target, which only
                // changes what is saved when there are no area fields.
                this.runMergeInterceptorWithCopies(layerdef, featureCache, interceptorFeatures, copies);
                if (interceptorFeatures.size() != 0) {
                    mapzoneFeature = interceptorFeatures.get(0);
                }

                if (featureFields.size() == 0) {
                    erasedMapzoneFeatures.add(mapzoneFeature);
                }
                // The undo entry pairs the pre-merge copies with the rows about to be saved.
                editLog.add(new RowListEditor(this.mapControl, copies, erasedMapzoneFeatures));

                for (DataRow dataRow : erasedMapzoneFeatures) {
                    dataRow.save();
                }
                // A second interceptor pass runs on the rows the first pass returned, with an
                // empty result list and without copies.
                this.runMergeInterceptor(layerdef, interceptorFeatures, new ArrayList<>());
            } else {
                removedFeatures.add(mapzoneFeature);
            }
        }
        // Non-target rows have their geometry cleared before they are deleted.
        for (DataRow removedFeature : removedFeatures) {
            removedFeature.setValueObject((Object) null);
            removedFeature.delete();
        }
        // Pushed once, after the loop and the deletions.
        mapControl.getGeoMap().getUndoManager().execute(editLog);
        MzLog.logDebug("执行合并操作结束，合并成功");
        return EditResult.EditSuccessfull;
    }


    private boolean checkInterceptorMerge(TableDefinition layerdef, List<DataRow> features) {
        return InterceptorManager.getInstance().isAllowed(layerdef, features, Interceptor.InterceptorKind.InterceptorMerge);
    }

    private boolean checkInterceptorMergeAll(TableDefinition layer, List<DataRow> oldFeatures, List<DataRow> resultFeatures) {
        return InterceptorManager.getInstance().isAllowedMove(layer, oldFeatures, resultFeatures, Interceptor.InterceptorKind.InterceptorMerge);
    }

    /**
     * Does nothing for a null or empty list. Otherwise autofill runs before the interceptors,
     * which receive the shared editLog and the deep-copied originals.
     */
    private void runMergeInterceptorWithCopies(TableDefinition layer, ArrayList<DataRow> addFeatures, ArrayList<DataRow> resultFeatures, List<DataRow> copies) {
        if (addFeatures != null && !addFeatures.isEmpty()) {
            AutoFillRunner.runAutoFill(mapControl, layer, addFeatures, 1);
            InterceptorManager.getInstance().applyInterceptors(layer, addFeatures, resultFeatures, this.editLog, Interceptor.InterceptorKind.InterceptorMerge, this.cacheCopies(copies));
        }

    }

    private void runMergeInterceptor(TableDefinition layer, ArrayList<DataRow> addFeatures, ArrayList<DataRow> resultFeatures) {
        if (addFeatures != null && !addFeatures.isEmpty()) {
            InterceptorManager.getInstance().applyInterceptors(layer, addFeatures, resultFeatures, this.editLog, Interceptor.InterceptorKind.InterceptorMerge);
        }

    }

    /**
     * Deep-copies each row and its SpatialGeometry only on the first call. Later calls return that
     * first list whatever argument they get.
     */
    private List<Object> cacheCopies(List<DataRow> features) {
        if (this.cachedCopies == null) {
            this.cachedCopies = new ArrayList<>();

            for (DataRow feature : features) {
                DataRow copy = feature.copy();
                copy.setValueObject(((SpatialGeometry) feature.getValueObject()).copy());
                this.cachedCopies.add(copy);
            }
        }

        return this.cachedCopies;
    }

}
