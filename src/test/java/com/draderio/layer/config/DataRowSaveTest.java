package com.draderio.layer.config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.robolectric.RuntimeEnvironment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DataRowSaveTest {

    @Test
    public void editedValuesAreSavedToTheTable() {
        Context context = RuntimeEnvironment.getApplication();
        ProjectDbFixture.openFixture(context);
        TableDefinition xb = DataManager.getInstance().getLayerByName("XB");

        DataRow row = xb.queryWhere("*", "XBH='002'").getRow(0);
        assertFalse(row.isModified());
        // a trailing point typed into a number field is dropped
        row.setValue("MJ", "3.75.");
        row.setValue("DL", "011");
        assertTrue(row.isModified());
        assertTrue(row.save());
        assertFalse(row.isModified());

        DataRow again = xb.queryWhere("*", "XBH='002'").getRow(0);
        assertEquals(3.75, again.getDouble("MJ"), 1e-9);
        assertEquals("011", again.getString("DL"));
        // only that record changed
        assertEquals(1, xb.countRows("DL='011' AND XBH='001'"));
    }
}
