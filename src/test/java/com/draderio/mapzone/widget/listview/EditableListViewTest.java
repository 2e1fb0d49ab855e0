/*
 * Measures an EditableListView at exactly 800 by 600 pixels with the more-action menu shown, and
 * checks that the menu takes R.dimen.listview_action_width and the columns get the rest.
 */
package com.draderio.mapzone.widget.listview;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.view.View.MeasureSpec;

import com.draderio.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The editable table list. */
@RunWith(RobolectricTestRunner.class)
public class EditableListViewTest {

    @Test
    public void actionMenuWidthIsLeftOutOfTheColumns() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        EditableListView list = new EditableListView(activity);
        list.setIsShowMoreActionMenu(true);
        list.measure(MeasureSpec.makeMeasureSpec(800, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(600, MeasureSpec.EXACTLY));
        // The cast truncates the float dimension, so the assertions below expect the list to round
        // down as well; with an action width of 100, getAllWidth must be 700.
        int action = (int) activity.getResources().getDimension(R.dimen.listview_action_width);
        assertEquals(action, list.getMoreActionWidth());
        assertEquals(800 - action, list.getAllWidth());
    }
}
