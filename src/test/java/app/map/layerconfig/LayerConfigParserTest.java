package app.map.layerconfig;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.calvira.dradavo.common.OperationResult;

import java.io.ByteArrayInputStream;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.map.tile.TileSource;

/** Job 11 (manage basemaps): the tile layer list file gives one tile source per entry; a broken file gives an error. */
@RunWith(RobolectricTestRunner.class)
public class LayerConfigParserTest {

    @Test
    public void parsesServiceListAndRejectsBrokenFile() {
        String json = "{\"services\":[{\"name\":\"osm\",\"label\":\"街道图\",\"url\":\"http://127.0.0.1/{z}/{x}/{y}.png\",\"maxZoom\":19},"
                + "{\"name\":\"local\",\"path\":\"/sdcard/tiles\",\"selected\":true}]}";
        OperationResult<List<TileSource>> result = LayerConfigParser.parseLayersFromStream(new ByteArrayInputStream(json.getBytes()));
        assertTrue(result.isSuccess());
        List<TileSource> sources = result.getData();
        assertEquals(2, sources.size());
        assertEquals("街道图", sources.get(0).getLabel());
        assertEquals("http://127.0.0.1/{z}/{x}/{y}.png", sources.get(0).getUrl());
        assertEquals(19, sources.get(0).getGrid().getMaxZoom());
        assertFalse(sources.get(0).isSelected());
        assertEquals("local", sources.get(1).getLabel());
        assertEquals("/sdcard/tiles", sources.get(1).getPath());
        assertTrue(sources.get(1).isSelected());

        OperationResult<List<TileSource>> broken = LayerConfigParser.parseLayersFromStream(new ByteArrayInputStream("{\"x\":1".getBytes()));
        assertTrue(broken.isError());
        assertTrue(broken.getData().isEmpty());
    }
}
