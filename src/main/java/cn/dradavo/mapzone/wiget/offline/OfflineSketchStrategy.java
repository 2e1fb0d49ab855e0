/*
 * Sketch callback that asks for a simple polygon; every other hook returns a fixed value: null for
 * the snap handler and extra data, false for the three checks, and 0 from sketch.
 */
package cn.dradavo.mapzone.wiget.offline;

import app.dataset.geometry.PointGeometry;
import app.edit.sketch.SketchCallback;
import app.sketch.edit.SketchType;
import app.measure.MeasureType;

import java.util.List;

public class OfflineSketchStrategy implements SketchCallback {
    @Override
    public SketchType getSketchResult() {
        // Limits drawing to a single simple polygon.
        return SketchType.SketchSimplePolygon;
    }

    @Override
    public MeasureType getSnapHandler() {
        return null;
    }

    @Override
    public boolean validateFeatures(List<PointGeometry> noSeqPointList) {
        return false;
    }

    @Override
    public boolean validateTopology(List<PointGeometry> noSeqPointList) {
        return false;
    }

    @Override
    public int sketch(List<PointGeometry> noSeqPointList) {
        return 0;
    }

    @Override
    public Object getExtra() {
        return null;
    }

    @Override
    public boolean checkSelection(List<PointGeometry> gs) {
        return false;
    }
}
