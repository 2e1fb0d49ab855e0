package app.geo.projection;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Job 38: the coordinate system of a project is named from its code. */
@RunWith(RobolectricTestRunner.class)
public class CrsRegistryTest {

    @Test
    public void namesZonesAndFixedSystems() {
        CrsRegistry registry = CrsRegistry.getInstance();
        assertEquals("国家2000_3度分带25带(加带号)", registry.getName(4513));
        assertEquals("WGS84经纬度", registry.getName(4326));
        assertEquals("未知坐标系统", registry.getName(12345));
    }
}
