package main.cn.dradavo.mapzone.map_controls.mapcontrol.views;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.graphics.PointF;

import com.lorvetec.api.NativeLibraries;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.dataset.geometry.PointGeometry;
import app.geo.projection.SpatialReference;
import app.map.geo.render.GeoMapView;

/** Job 11 (browse the map): the map control centres, pans and converts between screen and map points. */
@RunWith(RobolectricTestRunner.class)
public class MapControlTest {

    @BeforeClass
    public static void loadNatives() {
        NativeLibraries.loadLibraries();
    }

    @Test
    public void centresPansAndConvertsPoints() throws Exception {
        MapControl map = new MapControl(RuntimeEnvironment.getApplication());
        map.initGeoMap();
        GeoMapView geo = map.getGeoMap();
        assertNotNull(geo);
        geo.setSpatialReference(SpatialReference.webMercator(), false);
        geo.updateViewSize(400, 300);

        map.translateMap(1000, 2000);
        assertEquals(1000, map.getCenterPoint().getX(), 1e-6);
        assertEquals(2000, map.getCenterPoint().getY(), 1e-6);

        PointF centre = map.geoToScreen(new PointGeometry(SpatialReference.webMercator(), 1000, 2000));
        assertEquals(200, centre.x, 0.5);
        assertEquals(150, centre.y, 0.5);
        PointGeometry back = map.screenToGeo(200f, 150f);
        assertEquals(1000, back.getX(), 1e-3);

        double resolution = map.getMapTransform().getResolution();
        map.panByPixels(100, 0);
        assertEquals(100 * resolution, Math.abs(map.getCenterPoint().getX() - 1000), 1e-3);
        assertEquals(2000, map.getCenterPoint().getY(), 1e-6);
    }
}
