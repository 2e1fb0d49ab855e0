package cn.dradavo.mapzone.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.widget.AdapterView;

import cn.dradavo.mapzone.R;
import cn.dradavo.mapzone.container.MainPageStateBiz;
import cn.dradavo.mapzone.fragment.MeasureFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;
import java.util.List;

/** The main screen's menus: 更多 opens the More screen, whose items reach their tools on the main screen. */
@RunWith(RobolectricTestRunner.class)
public class MainScreenMenuTest extends MainScreenTestBase {

    /** The topmost window that shows a text (a popup over the main screen). */
    @SuppressWarnings("unchecked")
    private static View topWindowText(String text) throws Exception {
        Class<?> global = Class.forName("android.view.WindowManagerGlobal");
        Field views = global.getDeclaredField("mViews");
        views.setAccessible(true);
        List<View> roots = (List<View>) views.get(global.getMethod("getInstance").invoke(null));
        for (int i = roots.size() - 1; i >= 0; i--) {
            View found = findText(roots.get(i), text);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    private static void clickListRow(View row) {
        AdapterView<?> list = (AdapterView<?>) row.getParent();
        int position = list.getPositionForView(row);
        list.performItemClick(row, position, list.getItemIdAtPosition(position));
    }

    @Test
    public void moreMenuOpensMoreScreenAndMeasureReachesTheMap() throws Exception {
        openProject();
        main.findViewById(R.id.btn_more_main_activity).performClick();
        settle();
        View item = topWindowText("更多");
        assertNotNull(topWindowText("工程属性"));
        clickListRow((View) item.getParent());
        Intent more = nextStarted(MoreSettingsActivity.class);
        assertNotNull(more);

        MoreSettingsActivity moreScreen = Robolectric.buildActivity(MoreSettingsActivity.class, more).setup().get();
        settle();
        clickListRow(findText(moreScreen.getWindow().getDecorView(), "测量"));
        settle();
        assertEquals(5, MainPageStateBiz.getInstance().getState());
        assertTrue(bottomBar() instanceof MeasureFragment);
    }
}
