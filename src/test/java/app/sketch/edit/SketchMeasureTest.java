package app.sketch.edit;

import static org.junit.Assert.assertEquals;

import com.lorvetec.api.NativeLibraries;

import java.util.Arrays;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.dataset.geometry.PointGeometry;
import app.geo.projection.SpatialReference;
import app.geo.projection.UtmZone;

/** Job 23 (measure): length of an open and a closed sketch, and the area of a sketched square. */
@RunWith(RobolectricTestRunner.class)
public class SketchMeasureTest {

    @BeforeClass
    public static void loadNatives() {
        NativeLibraries.loadLibraries();
    }

    @Test
    public void lengthAndAreaOfSquare() {
        SpatialReference sr = SpatialReference.cgcs2000Zone(UtmZone.ZoneType3, 39, true);
        double x = 39500000, y = 3000000;
        List<PointGeometry> square = Arrays.asList(new PointGeometry(sr, x, y), new PointGeometry(sr, x + 100, y),
                new PointGeometry(sr, x + 100, y + 100), new PointGeometry(sr, x, y + 100));

        assertEquals(300, SketchTool.measureLength(square, false), 1);
        assertEquals(400, SketchTool.measureLength(square, true), 1);
        assertEquals(10000, SketchTool.measureArea(square), 50);
        // too few points measure nothing
        assertEquals(0, SketchTool.measureLength(square.subList(0, 1), false), 0);
        assertEquals(0, SketchTool.measureArea(square.subList(0, 2)), 0);
    }
}
