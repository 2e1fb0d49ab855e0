package cn.dradavo.mapzone.wiget.offline.repository;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.lorvetec.api.NativeLibraries;
import com.lorvetec.api.geometry.mzMultiPolygon;
import com.lorvetec.api.geometry.mzPolygon;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Offline download by division: the division's GeoJSON shape becomes the download area. */
@RunWith(RobolectricTestRunner.class)
public class GeoJsonParserTest {

    @Test
    public void parsesPolygonsWithHolesAndMultiPolygons() {
        NativeLibraries.loadLibraries();
        mzPolygon polygon = (mzPolygon) GeoJsonParser.parse("{\"type\":\"Polygon\",\"coordinates\":"
                + "[[[0,0],[10,0],[10,10],[0,10],[0,0]],[[2,2],[4,2],[4,4],[2,4],[2,2]]]}");
        assertEquals(1, polygon.getInnerRingCount());
        assertEquals(96, polygon.getArea(), 1e-9);

        mzMultiPolygon multi = (mzMultiPolygon) GeoJsonParser.parse("{\"type\":\"Feature\",\"geometry\":{\"type\":\"MultiPolygon\","
                + "\"coordinates\":[[[[0,0],[1,0],[1,1],[0,0]]],[[[5,5],[7,5],[7,7],[5,7],[5,5]]]]}}");
        assertEquals(2, multi.getPolygonCount());
        assertTrue(multi.getPolygon(1) != null);

        assertNull(GeoJsonParser.parse("{\"type\":\"Point\",\"coordinates\":[1,2]}"));
        assertNull(GeoJsonParser.parse("not json"));
    }
}
