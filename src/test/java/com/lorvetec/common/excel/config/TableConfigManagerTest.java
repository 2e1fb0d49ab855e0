package com.lorvetec.common.excel.config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

/** Excel table config: tables are read by id, with the cross-table fields and the tally range. */
@RunWith(RobolectricTestRunner.class)
public class TableConfigManagerTest {

    @Test
    public void loadsCrossAndGroupTables() throws Exception {
        TableConfigManager.getInstance().loadTables(new JSONArray("["
                + "{\"ID\":\"jc\",\"Title\":\"检尺表\",\"Type\":1,"
                + "\"header\":{\"field\":\"SZ\",\"title\":\"树种\",\"dict\":\"SZ\"},"
                + "\"value\":{\"field\":\"JJ\",\"title\":\"径阶\",\"type\":\"double\"},"
                + "\"cell\":{\"field\":\"ZS\",\"title\":\"株数\",\"input\":2}},"
                + "{\"id\":\"mx\",\"type\":2,\"key\":\"XH\",\"fields\":[{\"field\":\"XJ\",\"title\":\"胸径\",\"decimal\":1}]},"
                + "{\"id\":\"bad\",\"type\":9}]"));

        CrossTable cross = (CrossTable) TableConfigManager.getInstance().getTable("jc");
        assertEquals("检尺表", cross.getTitle());
        assertEquals("sz", cross.getHeaderField().getDataKey());
        assertTrue(cross.getHeaderField().isDictField());
        assertTrue(cross.getValueField().isDouble());
        assertEquals(2, cross.getColumnField().getInputType());

        GroupTable group = (GroupTable) TableConfigManager.getInstance().getTable("mx");
        assertEquals("XH", group.getKeyField());
        assertEquals(1, group.getFields().get(0).getDecimalDigits());
        assertNull(TableConfigManager.getInstance().getTable("bad"));
    }

    @Test
    public void valueRangeExpandsByStep() {
        ValueRange range = new ValueRange(6, 11, 2, Arrays.asList("a", "b"));
        assertEquals(Arrays.asList("6", "8", "10"), range.expandRange());
        assertEquals("a,b", range.joinValues());
        assertTrue(new ValueRange().expandRange().isEmpty());
        assertTrue(new ValueRange().isEmptyValues());
    }
}
