/*
 * Acts as a sketch callback that makes no edit. sketch reports success without using the vertices,
 * and both validation hooks and checkSelection return false. The only value it carries is the
 * MeasureType given to the constructor, which is returned as the snap handler.
 */
package app.edit.sketch;

import java.util.List;

import app.dataset.geometry.PointGeometry;
import app.measure.MeasureType;
import app.sketch.edit.SketchResultCode;
import app.sketch.edit.SketchType;

public class StubSketchCommand implements SketchCallback {

    /**
     * Held only so that getSnapHandler can return it.
     */
    private MeasureType options;

    public StubSketchCommand(MeasureType options) {
        this.options = options;
    }

    @Override
    public boolean validateFeatures(List<PointGeometry> adjustVertices) {
        return false;
    }

    @Override
    public SketchType getSketchResult() {
        return null;
    }

    @Override
    public boolean checkSelection(List<PointGeometry> adjustVertices) {
        return false;
    }

    @Override
    public int sketch(List<PointGeometry> adjustVertices) {
        return SketchResultCode.SketchSuccessfull.getCode();
    }

    @Override
    public MeasureType getSnapHandler() {
        return options;
    }

    @Override
    public boolean validateTopology(List<PointGeometry> adjustVertices) {
        return false;
    }

    @Override
    public Object getExtra() {
        return null;
    }
}
