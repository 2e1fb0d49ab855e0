/*
 * Contract for a sketch session: it registers listeners, reports whether it is finished and its
 * point, and notifies listeners on selection and on sketch start, move, end and cancel.
 */
package app.sketch.edit;

import app.dataset.geometry.PointGeometry;

public interface SketchCallback {

    void addListener(SketchListener listener);

    /**
     * 向监听者发送一次GPS定位点
     */
    void onSelected(SketchListener listener);

    boolean isFinished();

    PointGeometry getGeometry();

    void onSketchStart(SketchListener listener);

    void onSketchMove(SketchListener listener);

    void onSketchEnd(SketchListener listener);

    void onSketchCancel(SketchListener listener);
}
