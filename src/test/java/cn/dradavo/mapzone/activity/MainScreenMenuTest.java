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


/** The main screen's menus: 更多 opens the More screen, whose items reach their tools on the main screen. */
@RunWith(RobolectricTestRunner.class)
public class MainScreenMenuTest extends MainScreenTestBase {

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

    @Test
    public void layersButtonShowsTheProjectsLayersAndBasemaps() throws Exception {
        openProject();
        main.findViewById(R.id.btn_layers_main_activity).performClick();
        settle();
        assertNotNull(topWindowText("矢量图层(1)"));
        assertNotNull(topWindowText("小班"));
        assertNotNull(topWindowText("创建图层"));
    }

    @Test
    public void dataButtonListsTheProjectsAndOpensOne() throws Exception {
        makeProject();
        main.findViewById(R.id.btn_data_main_activity).performClick();
        MapManageActivity data = Robolectric.buildActivity(MapManageActivity.class, nextStarted(MapManageActivity.class))
                .setup().get();
        settle();
        NewProject.click(NewProject.find(data.getWindow().getDecorView(), "林场"));
        for (int i = 0; i < 20 && main.getMapControl().getGeoMap().getDataFeatureLayers().isEmpty(); i++) {
            settle();
        }
        assertEquals("小班", main.getMapControl().getGeoMap().getDataFeatureLayers().get(0).getName());
        assertTrue(data.isFinishing());
    }
}
