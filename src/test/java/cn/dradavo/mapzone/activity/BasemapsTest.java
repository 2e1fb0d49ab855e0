package cn.dradavo.mapzone.activity;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.Environment;
import android.view.ViewGroup;

import cn.dradavo.mapzone.MapProjectFixture;
import cn.dradavo.mapzone.R;

import com.calvira.dradavo.util.MapSettings;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.nio.file.Files;

import standin.server.TileServerStandIn;

/**
 * Job 11 on the main screen: the layer panel lists the online basemap of the tile list (pointed at the tile server
 * stand-in), which shows on the map when tapped; 一键透明 and 保存文档 keep the map's state in its .mzmap; 高级管理 opens
 * the layer manager, whose 清除影像缓存 empties the tile cache.
 */
@RunWith(RobolectricTestRunner.class)
public class BasemapsTest {
    @Rule
    public MapProjectFixture project = new MapProjectFixture();
    private TileServerStandIn tiles;

    @After
    public void stopTiles() {
        tiles.stop();
    }

    @Test
    public void basemapShowsAndMapStateIsSaved() throws Exception {
        tiles = new TileServerStandIn();
        tiles.start();
        // the user's tile list, in the app's config folder
        ShadowEnvironment.addExternalDir("sdcard");
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        File list = new File(MapSettings.getInstanceNoContext().getConfigDir(), "app_tilelist.schema");
        list.getParentFile().mkdirs();
        Files.write(list.toPath(), ("{\"services\":[{\"name\":\"online_img\",\"label\":\"在线影像\",\"url\":\""
                + tiles.getTemplate() + "\",\"maxZoom\":18}]}").getBytes("UTF-8"));
        MainActivity main = project.open();

        MapProjectFixture.tap(main.findViewById(R.id.btn_layers_main_activity));
        MapProjectFixture.popupItem("online_img");
        for (int i = 0; i < 10 && tiles.getServed() == 0; i++) {
            MapProjectFixture.settle();
        }
        assertTrue(tiles.getServed() > 0);
        File browsed = new File(MapSettings.getInstanceNoContext().getMapCacheDir());
        assertTrue(browsed.list().length > 0);
        MapProjectFixture.popupItem("一键透明");
        MapProjectFixture.popupItem("保存文档");
        String doc = new String(Files.readAllBytes(new File(project.mzmap).toPath()), "UTF-8");
        assertTrue(doc, doc.contains("maptransparent=\"true\"") && doc.contains("name=\"online_img\""));

        MapProjectFixture.popupItem("高级管理");
        LayerManagerActivity manager = MapProjectFixture.start(LayerManagerActivity.class);
        MapProjectFixture.tap(((ViewGroup) manager.findViewById(R.id.menu_bar_activity_base)).getChildAt(0));
        MapProjectFixture.popupItem("清除影像缓存");
        MapProjectFixture.tap(MapProjectFixture.withText(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "确定"));
        assertFalse(browsed.exists());
    }
}
