package cn.dradavo.mapzone.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.view.View;

import cn.dradavo.mapzone.MapProjectFixture;
import cn.dradavo.mapzone.R;
import cn.dradavo.mapzone.container.MainPageStateBiz;
import cn.dradavo.mapzone.fragment.MeasureFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import com.calvira.dradavo.util.MapSettings;
import com.draderio.layer.config.DataManager;

import java.io.File;
import java.nio.file.Files;


/** The main screen's menus: 更多 opens the More screen, whose items reach their tools on the main screen. */
@RunWith(RobolectricTestRunner.class)
public class MainScreenMenuTest extends MainScreenTestBase {

    @Test
    public void moreMenuOpensMoreScreenAndMeasureReachesTheMap() throws Exception {
        MapProjectFixture.tap(main.findViewById(R.id.btn_more_main_activity));
        assertNotNull(topWindowText("工程属性"));
        MapProjectFixture.tap(topWindowText("更多"));
        MoreSettingsActivity moreScreen = MapProjectFixture.start(MoreSettingsActivity.class);
        MapProjectFixture.tap(MapProjectFixture.withText(moreScreen.getWindow().getDecorView(), "测量"));
        assertEquals(5, MainPageStateBiz.getInstance().getState());
        assertTrue(bottomBar() instanceof MeasureFragment);
    }

    @Test
    public void layersButtonShowsTheProjectsLayersAndBasemaps() throws Exception {
        MapProjectFixture.tap(main.findViewById(R.id.btn_layers_main_activity));
        assertNotNull(topWindowText("矢量图层(1)"));
        assertNotNull(topWindowText("小班"));
        assertNotNull(topWindowText("创建图层"));
    }

    @Test
    public void dataButtonListsTheProjectsAndSwitchesToAnother() throws Exception {
        File open = new File(MapSettings.getInstanceNoContext().getDataFolderPath(), "xb");
        File other = new File(open.getParentFile(), "xb2");
        other.mkdirs();
        for (String name : new String[]{"xb.zdb", "xb.mzmap"}) {
            Files.copy(new File(open, name).toPath(), new File(other, name).toPath());
        }
        MapProjectFixture.tap(main.findViewById(R.id.btn_data_main_activity));
        MapManageActivity data = MapProjectFixture.start(MapManageActivity.class);
        assertNotNull(MapProjectFixture.withText(data.getWindow().getDecorView(), "xb"));
        MapProjectFixture.tap(MapProjectFixture.withText(data.getWindow().getDecorView(), "xb2"));
        MapProjectFixture.tap(MapProjectFixture.withText(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "确定"));
        for (int i = 0; i < 20 && !DataManager.getInstance().getDbPath().contains("xb2"); i++) {
            settle();
        }
        assertEquals(new File(other, "xb.zdb").getPath(), DataManager.getInstance().getDbPath());
        assertEquals("小班", main.getMapControl().getGeoMap().getDataFeatureLayers().get(0).getLabel());
        assertTrue(data.isFinishing());
    }
}
