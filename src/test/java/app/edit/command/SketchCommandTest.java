package app.edit.command;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.draderio.undo.UndoManager;
import com.lorvetec.api.NativeLibraries;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.dataset.geometry.PointGeometry;
import app.geo.projection.SpatialReference;

/** Job 15 (sketch): collected points can be undone, redone, removed and reversed. */
@RunWith(RobolectricTestRunner.class)
public class SketchCommandTest {

    @BeforeClass
    public static void loadNatives() {
        NativeLibraries.loadLibraries();
    }

    @Test
    public void addRemoveReverseWithUndoRedo() {
        SpatialReference sr = SpatialReference.webMercator();
        PointGeometry a = new PointGeometry(sr, 1, 1);
        PointGeometry b = new PointGeometry(sr, 2, 2);
        PointGeometry c = new PointGeometry(sr, 3, 3);
        List<PointGeometry> points = new ArrayList<>();
        UndoManager history = new UndoManager();
        SketchCommand.pendingPoints.clear();

        history.execute(SketchCommand.addPoint(a, points, null));
        history.execute(SketchCommand.addPoints(Arrays.asList(b, c), points, null));
        assertEquals(Arrays.asList(a, b, c), points);

        history.undo();
        assertEquals(Arrays.asList(a), points);
        history.redo();
        assertEquals(Arrays.asList(a, b, c), points);

        history.execute(SketchCommand.removeLast(points, null));
        assertEquals(Arrays.asList(a, b), points);
        assertTrue(SketchCommand.pendingPoints.contains(c));
        history.undo();
        assertSame(c, points.get(2));
        assertTrue(SketchCommand.pendingPoints.isEmpty());

        history.execute(SketchCommand.reverse(points, null));
        assertEquals(Arrays.asList(c, b, a), points);
        history.undo();
        assertEquals(Arrays.asList(a, b, c), points);
    }
}
