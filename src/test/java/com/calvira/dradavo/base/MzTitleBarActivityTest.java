package com.calvira.dradavo.base;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.TextView;

import com.calvira.R;
import com.calvira.dradavo.activity.UtilMainActivity;
import com.calvira.dradavo.listener.ViewClickListener;
import com.calvira.dradavo.util.TestSettings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Screens on the title-bar base: the title shows, a menu item runs its handler, back closes the screen. */
@RunWith(RobolectricTestRunner.class)
public class MzTitleBarActivityTest {

    @Test
    public void showsTitleMenuAndBack() throws Exception {
        TestSettings.fresh(RuntimeEnvironment.getApplication());
        UtilMainActivity activity = Robolectric.setupActivity(UtilMainActivity.class);
        assertEquals("示例", ((TextView) activity.findViewById(R.id.tv_title_base_activity)).getText().toString());

        final int[] clicks = new int[1];
        activity.addTextMenuItem("导出", new ViewClickListener() {
            @Override
            public void onClick_try(View view) {
                clicks[0]++;
            }
        });
        View menu = activity.getMenuView("导出");
        assertNotNull(menu);
        menu.performClick();
        assertEquals(1, clicks[0]);

        activity.findViewById(R.id.tool_bar_back).performClick();
        assertTrue(activity.isFinishing());
    }
}
