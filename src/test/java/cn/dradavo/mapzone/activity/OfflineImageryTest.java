package cn.dradavo.mapzone.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.graphics.PointF;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import cn.dradavo.mapzone.MapProjectFixture;
import cn.dradavo.mapzone.R;
import cn.dradavo.mapzone.container.MainPageStateBiz;
import cn.dradavo.mapzone.offline.download.DownloadService;
import cn.dradavo.mapzone.offline.download.OfflineTaskStore;
import cn.dradavo.mapzone.wiget.offline.ui.OfflineMapActivity;

import com.calvira.dradavo.util.MapSettings;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.ExternalResource;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;

import app.dataset.geometry.PointGeometry;
import app.geo.projection.SpatialReference;

import java.io.File;
import java.nio.file.Files;

import standin.server.TileServerStandIn;

/**
 * With the tile server's imagery chosen in the layer panel, 影像下载 (state 7) downloads the tiles over a
 * selected feature into the offline folder; the offline map screen lists the task, shows it on the map (flag 110,
 * state 12) and deletes it, and the main screen then drops its info.
 */
@RunWith(RobolectricTestRunner.class)
public class OfflineImageryTest extends MainScreenTestBase {
    private TileServerStandIn tiles;

    /** the tile server, and the tile list that names it as online imagery, in the app's config folder before the start */
    @Rule
    public ExternalResource tileServer = new ExternalResource() {
        @Override
        protected void before() throws Throwable {
            tiles = new TileServerStandIn();
            tiles.start();
            File list = new File(MapSettings.getInstanceNoContext().getConfigDir(), "app_tilelist.schema");
            list.getParentFile().mkdirs();
            Files.write(list.toPath(), ("{\"services\":[{\"name\":\"img\",\"label\":\"影像\",\"url\":\"" + tiles.getTemplate()
                    + "\",\"maxZoom\":14}]}").getBytes("UTF-8"));
        }

        @Override
        protected void after() {
            tiles.stop();
        }
    };

    @Test
    public void tilesOverAFeatureAreDownloadedShownAndDeleted() throws Exception {
        // the device is on WiFi (the app downloads imagery over WiFi only by default)
        ConnectivityManager network = main.getSystemService(ConnectivityManager.class);
        Shadows.shadowOf(network).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        MapProjectFixture.tap(main.findViewById(R.id.btn_layers_main_activity));
        MapProjectFixture.tap(topWindowText("img"));
        MapProjectFixture.tap(topWindowText("影像下载"));
        assertEquals(7, MainPageStateBiz.getInstance().getState());

        MapProjectFixture.tap(topWindowText("选中要素"));
        // the map is in the imagery's coordinate system now: the user taps square 001 where it shows
        PointGeometry square = new PointGeometry(SpatialReference.cgcs2000(), 116.394, 39.904);
        SpatialReference.getTransform(square.getSpatialReference(), main.getMapControl().getGeoMap().getViewSpatialRef()).reproject(square);
        main.getMapControl().getGeoMap().translate(square.getX(), square.getY());
        main.getMapControl().setMapScale(20000);
        settle();
        PointF at = main.getMapControl().geoToScreen(square);
        long t = SystemClock.uptimeMillis();
        main.getMapControl().onTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, at.x, at.y, 0));
        main.getMapControl().onTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, at.x, at.y, 0));
        settle();
        MapProjectFixture.tap(topWindowText("12"));
        MapProjectFixture.tap(topWindowText("下载"));
        // Android runs the download service that the app started
        Intent download = MapProjectFixture.device.getNextStartedService();
        while (!DownloadService.class.getName().equals(download.getComponent().getClassName())) {
            download = MapProjectFixture.device.getNextStartedService();
        }
        Robolectric.buildService(DownloadService.class, download).create().startCommand(0, 1);
        OfflineMapActivity offline = MapProjectFixture.start(OfflineMapActivity.class);
        // levels 10 to 12 over the square, a tile each, in the layer's folder of the offline folder
        File folder = new File(MapSettings.getInstanceNoContext().getOfflineMapDir(), "img");
        NewProject.await("tiles of levels 10-12", () -> java.util.stream.Stream.of("10", "11", "12").allMatch(l -> new File(folder, l).isDirectory()));

        View screen = offline.getWindow().getDecorView();
        MapProjectFixture.tap(MapProjectFixture.withText(screen, "已下载"));
        assertTrue(MapProjectFixture.texts(screen), MapProjectFixture.texts(screen).contains("img(任务1)"));
        MapProjectFixture.tap(MapProjectFixture.withText(screen, "显示"));
        assertEquals(12, MainPageStateBiz.getInstance().getState());

        offline = Robolectric.buildActivity(OfflineMapActivity.class).setup().get(); // More 离线地图
        settle();
        screen = offline.getWindow().getDecorView();
        MapProjectFixture.tap(MapProjectFixture.withText(screen, "已下载"));
        MapProjectFixture.tap(MapProjectFixture.withText(screen, "删除"));
        MapProjectFixture.tap(MapProjectFixture.withText(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "确定"));
        assertTrue(OfflineTaskStore.getInstance().getTasks().isEmpty());
        assertEquals(0, Files.walk(folder.toPath()).filter(Files::isRegularFile).count());
        assertFalse(MapProjectFixture.texts(screen).contains("img(任务1)"));
        NewProject.await("the main screen drops the deleted task's info",
                () -> !MapProjectFixture.texts(main.getWindow().getDecorView()).contains("img(任务1)"));
    }
}
