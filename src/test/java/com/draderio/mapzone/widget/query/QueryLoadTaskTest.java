package com.draderio.mapzone.widget.query;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Context;

import org.robolectric.RuntimeEnvironment;

import com.draderio.layer.config.DataRowSet;
import com.draderio.layer.config.ProjectDbFixture;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class QueryLoadTaskTest {

    @Test
    public void queryReturnsOnePageWithTheKeyColumn() {
        Context context = RuntimeEnvironment.getApplication();
        ProjectDbFixture.openFixture(context);

        QueryLoadTask.QueryParams params = new QueryLoadTask.QueryParams();
        params.tableName = "XB";
        params.fields = "XBH";
        params.orderBy = "MJ>0.6";   // the task passes orderBy as the where clause
        params.groupBy = "XBH";      // and groupBy as the sort order
        params.pageSize = 1;
        params.pageOffset = 1;
        DataRowSet page = new QueryLoadTask(context, params, null).doInBackground();
        assertEquals(1, page.getRowCount());
        assertEquals("002", page.getRow(0).getString("XBH"));
        assertEquals("2", page.getRow(0).getString("PK_UID"));

        params.tableName = "NOPE";
        assertNull(new QueryLoadTask(context, params, null).doInBackground());
    }
}
