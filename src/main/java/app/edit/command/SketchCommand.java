/*
 * Applies one undoable edit to a shared list of sketch points: appending points, dropping the last
 * point, or reversing the order. The factory methods fix the operation and execute changes the
 * caller's list in place. undo reverses that change and redo simply runs execute again, so each
 * undo must follow a matching execute. Commands on the same list must be undone in reverse order,
 * because ADD's undo trims points from the tail. After each change, refresh posts the current
 * measurement when a measure type is set, and then redraws the map.
 */
package app.edit.command;

import com.draderio.undo.UndoableAction;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.greenrobot.eventbus.EventBus;

import app.dataset.feature.DrawFeature;
import app.dataset.geometry.PointGeometry;
import app.measure.MeasureType;
import app.sketch.edit.SketchTool;
import main.cn.dradavo.mapzone.map_controls.mapcontrol.views.MapControl;

/**
 * 草图点列表上的一步可撤销操作：加点、删除最后一点、反转点序
 */
public class SketchCommand implements UndoableAction {

    /**
     * 被删除、等待重做时放回的点
     */
    public static final List<PointGeometry> pendingPoints = new ArrayList<>();

    /**
     * Operation codes that only the factory methods choose; execute and undo switch on them.
     */
    private static final int ADD = 1;
    private static final int REMOVE_LAST = 2;
    private static final int REVERSE = 3;

    private final int type;
    private final List<PointGeometry> added;
    /**
     * The caller's live list, not a copy, so every command built on it sees the others' changes.
     */
    private final List<PointGeometry> points;
    private final MapControl mapControl;
    /**
     * Set by a REMOVE_LAST execute; it stays null when the list was empty, and undo then does
     * nothing.
     */
    private PointGeometry removed;
    private MeasureType measureType;

    private SketchCommand(int type, List<PointGeometry> added, List<PointGeometry> points, MapControl mapControl) {
        this.type = type;
        this.added = added;
        this.points = points;
        this.mapControl = mapControl;
    }

    public static SketchCommand addPoint(PointGeometry point, List<PointGeometry> points, MapControl mapControl) {
        List<PointGeometry> added = new ArrayList<>();
        added.add(point);
        return new SketchCommand(ADD, added, points, mapControl);
    }

    public static SketchCommand addPoints(List<PointGeometry> list, List<PointGeometry> points, MapControl mapControl) {
        // Copies the given list, so later changes to it do not alter what this command adds.
        return new SketchCommand(ADD, new ArrayList<>(list), points, mapControl);
    }

    public static SketchCommand removeLast(List<PointGeometry> points, MapControl mapControl) {
        return new SketchCommand(REMOVE_LAST, null, points, mapControl);
    }

    public static SketchCommand reverse(List<PointGeometry> points, MapControl mapControl) {
        return new SketchCommand(REVERSE, null, points, mapControl);
    }

    public void setMeasureType(MeasureType measureType) {
        this.measureType = measureType;
    }

    public MeasureType getMeasureType() {
        return measureType;
    }

    @Override
    public void execute() {
        switch (type) {
            case ADD:
                points.addAll(added);
                break;
            case REMOVE_LAST:
                // On an empty list nothing is removed and nothing is recorded.
                if (points.size() > 0) {
                    removed = points.remove(points.size() - 1);
                    // The removed point is also kept in the static pendingPoints list, and undo
                    // takes it out again.
                    pendingPoints.add(removed);
                }
                break;
            case REVERSE:
                Collections.reverse(points);
                break;
            default:
                break;
        }
        refresh();
    }

    @Override
    public void undo() {
        switch (type) {
            case ADD:
                // Trims added.size() points from the tail and stops early if the list runs empty.
                // For example, undoing three added points on a five-point list leaves the first
                // two, assuming nothing was appended after them.
                for (int i = 0; i < added.size() && points.size() > 0; i++) {
                    points.remove(points.size() - 1);
                }
                break;
            case REMOVE_LAST:
                if (removed != null) {
                    points.add(removed);
                    // Removes the first element equal to the restored point.
                    pendingPoints.remove(removed);
                }
                break;
            case REVERSE:
                // Reversing is its own inverse, so undo repeats the same call.
                Collections.reverse(points);
                break;
            default:
                break;
        }
        refresh();
    }

    @Override
    public void redo() {
        // Re-running execute acts on the list as it is now; for REMOVE_LAST it removes whatever is
        // last at that moment.
        execute();
    }

    private void refresh() {
        if (measureType != null) {
            // 量测结果{长度, 面积}（米、平方米）发给量测界面；面的长度为周长
            boolean area = measureType != MeasureType.MeasureLength;
            DrawFeature feature = new DrawFeature(9);
            // The second argument is true only in area mode with at least three points, so area
            // mode with two points passes false; in length mode the area slot is 0.
            feature.tag = new double[]{SketchTool.measureLength(points, area && points.size() > 2),
                    area ? SketchTool.measureArea(points) : 0};
            EventBus.getDefault().post(feature);
        }
        // With no map control the measurement is still posted, and only the redraw is skipped.
        if (mapControl != null) {
            mapControl.refresh();
        }
    }
}
