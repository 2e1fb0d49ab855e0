package com.draderio.layer.config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.robolectric.RuntimeEnvironment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class DataManagerTest {

    @Test
    public void openRegistersLayersFieldsAndRelations() {
        Context context = RuntimeEnvironment.getApplication();
        String path = ProjectDbFixture.create(context.getFilesDir());
        ProjectDbFixture.open(context, path);
        DataManager dm = DataManager.getInstance();

        assertTrue(DataManager.initialized);
        assertTrue(dm.isOpened());
        assertEquals("test", dm.getDbName());

        // lookup by name (any case), by table id and by alias
        TableDefinition xb = dm.getLayerByName("xb");
        assertNotNull(xb);
        assertSame(xb, dm.findLayer("T_XB"));
        assertSame(xb, dm.findLayerByTitle("小班"));
        assertNull(dm.getLayerByName("NOPE"));
        assertTrue(xb.isSpatial());
        assertFalse(dm.getLayerByName("MM").isSpatial());
        // system tables are not offered as layers
        assertEquals(Collections.singletonList(xb), dm.getAvailableLayers(true));
        assertEquals(2, dm.getAvailableLayers(false).size());

        // fields come from the metadata table
        assertEquals("小班号", xb.getField("XBH").aliasName);

        // the XB-MM relation gives the child table and the child filter of a parent row
        assertEquals(Collections.singletonList("MM"), dm.getFieldNames("XB"));
        DataRow parent = xb.queryWhere("*", "XBH='001'").getRow(0);
        String childFilter = dm.formatRelation("XB", "MM", parent);
        assertEquals(2, dm.getLayerByName("MM").countRows(childFilter));
        // its label is the relation type that the forms open the child table by (1: a list of records)
        assertEquals("1", dm.getRelation("XB-MM").getLabel());
    }
}
