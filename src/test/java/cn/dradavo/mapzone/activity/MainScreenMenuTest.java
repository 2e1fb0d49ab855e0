/*
 * Drives two main-screen buttons against the project that MainScreenTestBase opens before each
 * test. The layers test taps the button and waits for three texts in any window. The data test
 * first copies the open project's database and map document into a sibling folder "xb2". It then
 * picks that copy on the project-management screen and confirms, and waits until the main screen
 * has reopened on the copy. Each tap goes through MapProjectFixture, and each lookup waits through
 * NewProject's polling.
 */
package cn.dradavo.mapzone.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.view.View;

import cn.dradavo.mapzone.MapProjectFixture;
import cn.dradavo.mapzone.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import com.calvira.dradavo.util.MapSettings;

import java.io.File;
import java.nio.file.Files;

/** The main screen's buttons: 图层 lists the project's layers and basemaps, 数据 lists the projects and opens another. */
@RunWith(RobolectricTestRunner.class)
public class MainScreenMenuTest extends MainScreenTestBase {

    @Test
    public void layersButtonShowsTheProjectsLayersAndBasemaps() throws Exception {
        MapProjectFixture.tap(main.findViewById(R.id.btn_layers_main_activity));
        // topWindowText already waits for the text and throws an AssertionError if no window shows
        // it, so a missing label fails on that call.
        assertNotNull(topWindowText("矢量图层(1)"));
        assertNotNull(topWindowText("小班"));
        assertNotNull(topWindowText("创建图层"));
    }

    @Test
    public void dataButtonListsTheProjectsAndSwitchesToAnother() throws Exception {
        // "xb" is the folder of the project the fixture opened, under the app's data folder.
        File open = new File(MapSettings.getInstanceNoContext().getDataFolderPath(), "xb");
        File other = new File(open.getParentFile(), "xb2");
        other.mkdirs();
        // Only these two files are copied, the pair that NewProject.opened checks. Files.copy
        // throws if "xb2" already holds them.
        for (String name : new String[]{"xb.zdb", "xb.mzmap"}) {
            Files.copy(new File(open, name).toPath(), new File(other, name).toPath());
        }
        MapProjectFixture.tap(main.findViewById(R.id.btn_data_main_activity));
        MapManageActivity data = MapProjectFixture.start(MapManageActivity.class);
        // Waiting for the open project's row first makes sure the list has loaded before "xb2" is
        // looked for.
        NewProject.find(data.getWindow().getDecorView(), "xb");
        MapProjectFixture.tap(NewProject.find(data.getWindow().getDecorView(), "xb2"));
        MapProjectFixture.tap(NewProject.top("确定"));
        // The wait ends only when the database path is the copy's xb.zdb, the map path is the
        // xb.mzmap beside it, and the opening message is gone.
        NewProject.opened(new File(other, "xb.zdb").getPath());
        assertEquals("小班", main.getMapControl().getGeoMap().getDataFeatureLayers().get(0).getLabel());
        assertTrue(data.isFinishing());
    }
}
