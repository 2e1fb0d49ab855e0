/*
 * Wraps the committed vertices in a SketchCommitter and, when it reports success, adds it to a
 * CompositeListener that runs through the map's undo manager so the edit can be undone. The map,
 * layer and sketch type come from the constructor. validateFeatures and checkSelection return
 * false and validateTopology returns true. The snap handler and the extra data are null.
 */
package app.edit.sketch;

import java.util.List;

import app.attribute.autofill.SketchCommitter;
import app.dataset.geometry.PointGeometry;
import app.layer.render.FeatureLayer;
import app.measure.MeasureType;
import app.sketch.edit.SketchResultCode;
import app.sketch.edit.SketchType;
import listener.CompositeListener;
import main.cn.dradavo.mapzone.map_controls.mapcontrol.views.MapControl;

public class BasicSketchCommand implements SketchCallback {

    private MapControl mapControl;
    private CompositeListener resultRecord;
    private FeatureLayer layerSource;
    public SketchType sketchContext;

    public BasicSketchCommand(MapControl mapControl, SketchType sketchType, FeatureLayer layer) {
        this.mapControl = mapControl;
        this.sketchContext = sketchType;
        this.layerSource = layer;
    }

    @Override
    public SketchType getSketchResult() {
        return sketchContext;
    }

    @Override
    public int sketch(List<PointGeometry> adjustVertices) {
        int result = 0;
        try {
            // A new record is made on every call, so each successful sketch pushes its own undo
            // entry.
            resultRecord = new CompositeListener();
            SketchCommitter mergeSketchCommand = new SketchCommitter(mapControl, adjustVertices, layerSource, sketchContext, resultRecord);
            result = mergeSketchCommand.commitSketch();
            // Any other result code skips the undo manager, and nothing is recorded.
            if (result == SketchResultCode.SketchSuccessfull.getCode()) {
                resultRecord.add(mergeSketchCommand);
                mapControl.getGeoMap().getUndoManager().execute(resultRecord);
            }
        } catch (Exception ex) {
            // Exceptions are logged, not rethrown. The return is 0 if commitSketch threw, or its
            // success code if the undo step threw.
            MapControl.logException(ex);
        }
        return result;
    }

    public FeatureLayer getLayerSource() {
        return layerSource;
    }

    @Override
    public MeasureType getSnapHandler() {
        return null;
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
    public Object getExtra() {
        return null;
    }

    @Override
    public boolean checkSelection(List<PointGeometry> adjustVertices) {
        return false;
    }
}
