package cn.dradavo.mapzone.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Environment;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import cn.dradavo.mapzone.MapProjectFixture;
import cn.dradavo.mapzone.R;

import com.calvira.dradavo.util.MapSettings;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;

import app.map.tile.TileCache;
import app.map.tile.TileIndex;
import standin.server.TileServerStandIn;

/**
 * On the main screen, the layer panel lists the online basemap of the tile list (pointed at the tile server
 * stand-in) and the local image put in the image folder (a .zti tile package), each shown on the map when tapped, also
 * after the user has panned the map on the device's mobile network and set its scale with the scale bar's menu; 一键透明
 * and 保存文档 keep the map's state in its .mzmap; 高级管理 opens the layer manager, whose 清除影像缓存 empties the tile cache.
 */
@RunWith(RobolectricTestRunner.class)
public class BasemapsTest {
    @Rule
    public MapProjectFixture project = new MapProjectFixture();
    private TileServerStandIn tiles;

    @After
    public void stopTiles() {
        if (tiles != null) tiles.stop();
    }

    /** a local image as TileDatabase reads it: one tile over the world, its bytes in the folder named like the file */
    private static File localImage(String name, String extension) throws Exception {
        File zti = new File(MapSettings.getInstanceNoContext().getImageDir(), name + "." + extension);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        Bitmap.createBitmap(256, 256, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
        new File(zti.getParent(), name).mkdirs();
        Files.write(new File(zti.getParent(), name + "/t.dat").toPath(), png.toByteArray());
        SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(zti, null);
        for (String sql : new String[] {"CREATE TABLE tblayerinfo(c_layername, l_srid, l_originx, l_originy, l_xmin, l_xmax, "
                + "l_ymin, l_ymax, l_toplevel, l_bottomlevel)", "INSERT INTO tblayerinfo VALUES('img',4490,-180,90,-180,180,-90,90,0,0)",
                "CREATE TABLE tbspatialreference(l_srid, l_levelid)", "INSERT INTO tbspatialreference VALUES(4490, 1)",
                "CREATE TABLE tblevelinfo(l_levelid, l_level, l_resolution)", "INSERT INTO tblevelinfo VALUES(1, 0, 1.40625)",
                "CREATE TABLE tbtilefiles(l_fileid, c_filename)", "INSERT INTO tbtilefiles VALUES(1, 't.dat')",
                "CREATE TABLE img_0(l_row, l_col, l_fileid, l_offset, l_size)", "INSERT INTO img_0 VALUES(0,0,1,0," + png.size() + ")"}) {
            db.execSQL(sql);
        }
        db.close();
        return zti;
    }

    @Test
    public void localImageWithUpperCaseExtensionShows() throws Exception {
        MainActivity main = project.open();
        File zti = localImage("IMG", "ZTI");
        MapProjectFixture.tap(main.findViewById(R.id.btn_layers_main_activity));
        MapProjectFixture.popupItem("IMG");
        NewProject.await("the local image's tile on the map",
                () -> TileCache.getInstance().getTile(new TileIndex(zti.getPath(), 0, 0, 0)) != null);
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
        File zti = localImage("img", "zti");

        // the user pans the map a little; online tiles still load on all networks (the setting's default)
        View map = main.getMapControl();
        long t = SystemClock.uptimeMillis();
        float x = map.getWidth() / 2f, y = map.getHeight() / 2f;
        map.onTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        map.onTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_MOVE, x + 60, y, 0));
        map.onTouchEvent(MotionEvent.obtain(t, t + 200, MotionEvent.ACTION_UP, x + 60, y, 0));
        MapProjectFixture.settle();
        // the scale bar's menu sets the map to 1:1万, and the bar shows it
        View bar = main.findViewById(R.id.scale_view_main_activity);
        MapProjectFixture.tap(bar);
        MapProjectFixture.popupItem("1:1万");
        NewProject.await("the map at 1:1万", () -> main.getMapControl().getMapScale() == 10000);
        Canvas drawn = new Canvas();
        bar.draw(drawn);
        assertEquals("1:1.0万", Shadows.shadowOf(drawn).getDrawnTextEvent(0).text);

        MapProjectFixture.tap(main.findViewById(R.id.btn_layers_main_activity));
        MapProjectFixture.popupItem("img");
        NewProject.await("the local image's tile on the map",
                () -> TileCache.getInstance().getTile(new TileIndex(zti.getPath(), 0, 0, 0)) != null);
        MapProjectFixture.popupItem("online_img");
        File browsed = new File(MapSettings.getInstanceNoContext().getMapCacheDir());
        NewProject.await("tiles shown and kept", () -> tiles.getServed() > 0 && browsed.list() != null && browsed.list().length > 0);
        MapProjectFixture.popupItem("一键透明");
        MapProjectFixture.popupItem("保存文档");
        String doc = new String(Files.readAllBytes(new File(project.mzmap).toPath()), "UTF-8");
        assertTrue(doc, doc.contains("maptransparent=\"true\"") && doc.contains("name=\"online_img\""));

        MapProjectFixture.popupItem("高级管理");
        LayerManagerActivity manager = MapProjectFixture.start(LayerManagerActivity.class);
        MapProjectFixture.tap(((ViewGroup) manager.findViewById(R.id.menu_bar_activity_base)).getChildAt(0));
        MapProjectFixture.popupItem("清除影像缓存");
        MapProjectFixture.tap(MapProjectFixture.withText(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "确定"));
        NewProject.await("the tile cache emptied", () -> !browsed.exists());
    }
}
