/*
 * Undoable edits on a list of sketch points: appending points, removing the last recorded point,
 * and reversing the point order. Each instance edits the caller's currentFeatures list directly
 * and also keeps the static historyFeatures list in step. When a measure mode has been set,
 * changes to the point count post a measurement event with length, area and count on the EventBus.
 * Instances come only from the static factories, so mode is always one of the three OP_ constants.
 */
package app.attribute.autofill;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import main.cn.dradavo.mapzone.map_controls.mapcontrol.views.MapControl;

import app.dataset.feature.DrawFeature;
import app.dataset.geometry.PointGeometry;
import app.sketch.edit.SketchTool;
import app.measure.MeasureType;
import com.draderio.undo.UndoableAction;

public class FeatureOperationCommand implements UndoableAction {

    /**
     * Shared by every instance. Added points are appended here and removed points are taken out,
     * and createDeleteCommand reads its last entry.
     */
    public static List<PointGeometry> historyFeatures = new ArrayList<PointGeometry>();

    /**
     * Holds one of OP_ADD, OP_REVERSE or OP_DELETE. The constructor is private, so only the
     * factories set it.
     */
    private int mode;

    private List<PointGeometry> changedFeatures;

    private List<PointGeometry> currentFeatures;

    private MapControl mapControl;

    private MeasureType measureMode;

    private FeatureOperationCommand(int mode,
            List<PointGeometry> currentFeatures,
            MapControl mapControl) {
        this.mode = mode;
        this.mapControl = mapControl;
        this.currentFeatures = currentFeatures;
    }

    /**
     * 添加命令
     */
    public static FeatureOperationCommand createAddCommand(PointGeometry feature,
            List<PointGeometry> currentFeatures, MapControl mapControl) {
        // The single new point is kept in changedFeatures, so undo and redo add or remove exactly
        // that point.
        FeatureOperationCommand command = new FeatureOperationCommand(OP_ADD, currentFeatures, mapControl);
        command.changedFeatures = new ArrayList<PointGeometry>();
        command.changedFeatures.add(feature);
        return command;
    }

    /**
     * 删除操作
     */
    public static FeatureOperationCommand createDeleteCommand(List<PointGeometry> currentFeatures, MapControl mapControl) {
        FeatureOperationCommand command = new FeatureOperationCommand(OP_DELETE, currentFeatures, mapControl);
        command.changedFeatures = new ArrayList<PointGeometry>();
        // Deletes the most recently recorded point. historyFeatures must not be empty, or get(-1)
        // throws.
        command.changedFeatures.add(historyFeatures.get(historyFeatures.size() - 1));
        return command;
    }

    /**
     * Appends to the end of both lists and posts the measure event. The map is not redrawn here.
     */
    private void addFeatures() {
        currentFeatures.addAll(changedFeatures);
        historyFeatures.addAll(changedFeatures);
        postMeasureEvent();
    }

    /**
     * Redo of an add reuses execute(), then redraws and recentres the map and posts the measure
     * event.
     */
    private void reAddFeatures() {
        execute();
        refreshMap();
        postMeasureEvent();
    }

    /**
     * removeAll drops every element equal to a changed point from both lists, not just one
     * occurrence.
     */
    private void removeFeatures() {
        currentFeatures.removeAll(changedFeatures);
        historyFeatures.removeAll(changedFeatures);

        refreshMap();
        postMeasureEvent();
    }

    /**
     * Reversal undoes itself, so execute, undo and redo all perform the same reverse and redraw.
     */
    private void reverseFeatures() {
        Collections.reverse(currentFeatures);

        refreshMap();
    }

    private void reverseFeaturesRedo() {
        Collections.reverse(currentFeatures);

        refreshMap();
    }

    private void reverseFeaturesUndo() {
        Collections.reverse(currentFeatures);

        refreshMap();
    }

    /**
     * After a redraw, the view centres on the last point. With an empty list it only redraws.
     */
    private void refreshMap() {
        mapControl.scheduleDraw();
        if (currentFeatures.size() > 0) {
            mapControl.centerOn(currentFeatures.get(currentFeatures.size() - 1));
        }
    }

    /**
     * The event is posted only when setMeasureMode was called. A null currentFeatures list counts
     * as 0 points.
     */
    private void postMeasureEvent() {
        if (measureMode != null) {
            DrawFeature rf = new DrawFeature(9);
            int count = (currentFeatures == null) ? 0 : currentFeatures.size();
            // The tag is {length, area, point count}. The second argument to measureLength is true
            // only in area mode with more than 2 points.
            rf.tag = new double[]{SketchTool.measureLength(currentFeatures, count > 2 && measureMode == MeasureType.MeasureArea),
                    SketchTool.measureArea(currentFeatures),
                    count};

            org.greenrobot.eventbus.EventBus.getDefault().post(rf);
        }
    }

    @Override
    public void execute() {
        try {
            // Any exception is logged and swallowed, so a failed step leaves the lists however far
            // the switch got.
            switch (mode) {
                case OP_ADD: {
                    addFeatures();
                    break;
                }
                case OP_DELETE: {
                    removeFeatures();
                    break;
                }
                case OP_REVERSE: {
                    reverseFeatures();
                    break;
                }
            }
        } catch (Exception ex) {
            MapControl.logException(ex);
        }
    }

    public static FeatureOperationCommand createAddCommandWithTarget(List<PointGeometry> resGeometrysFeatures, List<PointGeometry> currentFeatures, MapControl mapControl) {
        FeatureOperationCommand command = new FeatureOperationCommand(OP_ADD, currentFeatures, mapControl);
        command.changedFeatures = new ArrayList<PointGeometry>();
        command.changedFeatures.addAll(resGeometrysFeatures);
        return command;
    }

    @Override
    public void undo() {
        try {
            switch (mode) {
                case OP_ADD: {
                    removeFeatures();
                    break;
                }
                case OP_DELETE: {
                    addFeatures();
                    break;
                }
                case OP_REVERSE: {
                    reverseFeaturesUndo();
                    break;
                }
            }
        } catch (Exception ex) {
            MapControl.logException(ex);
        }
    }

    public static FeatureOperationCommand createReverseCommand(List<PointGeometry> currentFeatures, MapControl mapControl) {
        return new FeatureOperationCommand(OP_REVERSE, currentFeatures, mapControl);
    }

    /**
     * Returns this, so it can be chained right after a factory call.
     */
    public FeatureOperationCommand setMeasureMode(MeasureType measureMode) {
        this.measureMode = measureMode;
        return this;
    }

    @Override
    public void redo() {
        try {
            switch (mode) {
                case OP_ADD: {
                    reAddFeatures();
                    break;
                }
                case OP_DELETE: {
                    removeFeatures();
                    break;
                }
                case OP_REVERSE: {
                    reverseFeaturesRedo();
                    break;
                }
            }
        } catch (Exception ex) {
            MapControl.logException(ex);
        }
    }

    /**
     * The codes only tell the three modes apart inside this class.
     */
    private static final int OP_ADD = 1;

    private static final int OP_REVERSE = 2;

    private static final int OP_DELETE = 3;
}
