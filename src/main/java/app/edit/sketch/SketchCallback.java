/*
 * Contract for a sketch tool: validation hooks over the drawn points, snap and result accessors,
 * and sketch, which applies the edit and returns an integer result code.
 */
package app.edit.sketch;

import app.dataset.geometry.PointGeometry;
import app.measure.MeasureType;
import app.sketch.edit.SketchType;

import java.util.List;

public interface SketchCallback {
    boolean validateFeatures(List<PointGeometry> points);

    MeasureType getSnapHandler();

    SketchType getSketchResult();

    boolean validateTopology(List<PointGeometry> points);

    Object getExtra();

    //处理结果
    int sketch(List<PointGeometry> points);

    boolean checkSelection(List<PointGeometry> points);
}
