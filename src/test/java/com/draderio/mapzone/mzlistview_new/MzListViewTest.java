/*
 * Checks that setSplitLine followed by refresh puts the given view at child index 1 of the
 * MzListView, detaches the view that held that place, and sets the new view's height to the
 * adapter's padding.
 */
package com.draderio.mapzone.mzlistview_new;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.Activity;
import android.view.View;

import com.draderio.mapzone.mzlistview_new.jianchi.CascadeListAdapter;
import com.draderio.mapzone.mzlistview_new.jianchi.QueryConfig;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The grid list under its heading row. */
@RunWith(RobolectricTestRunner.class)
public class MzListViewTest {

    @Test
    public void customDividerReplacesTheHeadingDivider() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        MzListView list = new MzListView(activity);
        activity.setContentView(list);
        CascadeListAdapter adapter = new CascadeListAdapter(activity, new QueryConfig("t", "k", "v", "o"));
        list.setAdapter(adapter);
        // old is read after setAdapter and before setSplitLine, so it is whatever the list itself
        // placed at index 1.
        View old = list.getChildAt(1), divider = new View(activity);
        list.setSplitLine(divider);
        list.refresh();
        assertEquals(divider, list.getChildAt(1));
        // A null parent shows the old view was removed from the list, not just hidden.
        assertNull(old.getParent());
        assertEquals(adapter.getPadding(), divider.getLayoutParams().height);
    }
}
