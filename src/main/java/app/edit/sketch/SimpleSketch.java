/*
 * Applies a sketch edit to one existing feature by delegating to SketchEditor and, on success,
 * recording it as an undo step. sketch builds a fresh edit log on each call and passes it, along
 * with the public result field, to SketchEditor. The log is pushed to the map's undo manager only
 * when the editor returns the SketchSuccessfull code, and the code is returned either way. The
 * points argument is not read.
 */
package app.edit.sketch;

import app.attribute.autofill.SketchEditor;
import app.dataset.geometry.SpatialGeometry;
import app.dataset.geometry.PointGeometry;
import app.layer.render.FeatureLayer;
import app.measure.MeasureType;
import app.sketch.edit.SketchResultCode;
import app.sketch.edit.SketchType;
import com.draderio.layer.config.DataRow;
import listener.CompositeListener;

import java.util.List;

import main.cn.dradavo.mapzone.map_controls.mapcontrol.views.MapControl;

public class SimpleSketch implements SketchCallback {

    public SketchType result;
    private MapControl mapControl;
    private CompositeListener editLog;
    private FeatureLayer layer;
    private DataRow feature;

    public SimpleSketch(
            MapControl mapControl,
            DataRow mapzoneFeature,
            FeatureLayer layer) {
        this.mapControl = mapControl;
        this.layer = layer;
        SpatialGeometry feature = (SpatialGeometry) mapzoneFeature.getValueObject();
        this.feature = mapzoneFeature;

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
        editLog = new CompositeListener();

        SketchEditor autoFill = new SketchEditor(this.mapControl, this.feature, this.layer, this.result, this.editLog);
        int checkResult = autoFill.sketch();
        // Any other code leaves the undo manager untouched, even though the editor has already
        // been given the edit log.
        if (checkResult == SketchResultCode.SketchSuccessfull.getCode()) {
            editLog.add(autoFill);
            mapControl.getGeoMap().getUndoManager().execute(editLog);
        }

        return checkResult;
    }

    @Override
    public boolean checkSelection(List<PointGeometry> points) {
        return false;
    }
}
