package cn.dradavo.mapzone.download.db;

import static org.junit.Assert.assertEquals;

import com.lorvetec.api.NativeLibraries;
import com.lorvetec.api.geometry.mzPolygon;
import com.lorvetec.api.geometry.mzRing;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.dataset.geometry.PolygonGeometry;
import app.geo.projection.SpatialReference;

/** Offline download: the area is widened by whole pixels of the level so border tiles are written too. */
@RunWith(RobolectricTestRunner.class)
public class GeometryBufferUtilsTest {

    private static mzRing square(double min, double max) {
        mzRing ring = new mzRing();
        ring.addPoint(min, min);
        ring.addPoint(max, min);
        ring.addPoint(max, max);
        ring.addPoint(min, max);
        ring.addPoint(min, min);
        return ring;
    }

    @Test
    public void growsOuterRingAndShrinksHoles() {
        NativeLibraries.loadLibraries();
        mzPolygon polygon = new mzPolygon();
        polygon.addRing(square(0, 10));
        polygon.addRing(square(2, 8));
        PolygonGeometry geometry = new PolygonGeometry(SpatialReference.wgs84(), polygon);

        // two pixels of 0.5 units: the outline moves out by 1 (rounded corners), the 6x6 hole shrinks to 4x4
        GeometryBufferUtils.bufferPolygon(geometry, 0.5, 2.0);

        assertEquals(100 + 40 + Math.PI - 16, polygon.getArea(), 0.1);
    }
}
