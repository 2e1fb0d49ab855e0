package cn.dradavo.mapzone.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.KeyEvent;

import cn.dradavo.mapzone.MapProjectFixture;
import cn.dradavo.mapzone.R;
import cn.dradavo.mapzone.container.MainPageStateBiz;
import cn.dradavo.mapzone.helper2.ProjectOpener;

import com.calvira.dradavo.util.MapSettings;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.ExternalResource;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;

import app.dataset.geometry.PointGeometry;
import app.geo.projection.SpatialReference;
import standin.server.TileServerStandIn;

/**
 * 地图配准: a project in Xi'an 1980 over the tile server's imagery; two point pairs (vector point, imagery point)
 * set at the map's centre give datum parameters, which are saved under the project's registration name and, applied,
 * put the vector points on the imagery points.
 */
@RunWith(RobolectricTestRunner.class)
public class MapRegistrationTest extends MainScreenTestBase {
    private TileServerStandIn tiles;

    @Rule
    public ExternalResource imagery = new ExternalResource() {
        @Override
        protected void before() throws Throwable {
            project.crs = SpatialReference.fromCode(4610);
            tiles = new TileServerStandIn();
            tiles.start();
            File list = new File(MapSettings.getInstanceNoContext().getConfigDir(), "app_tilelist.schema");
            list.getParentFile().mkdirs();
            Files.write(list.toPath(), ("{\"services\":[{\"name\":\"img\",\"url\":\"" + tiles.getTemplate() + "\"}]}").getBytes("UTF-8"));
        }

        @Override
        protected void after() {
            tiles.stop();
        }
    };

    /** the map centred on a point given in Xi'an 1980 longitude and latitude */
    private void centreOn(double x, double y) throws Exception {
        PointGeometry p = new PointGeometry(SpatialReference.fromCode(4610), x, y);
        SpatialReference.getTransform(p.getSpatialReference(), main.getMapControl().getGeoMap().getViewSpatialRef()).reproject(p);
        main.getMapControl().getGeoMap().translate(p.getX(), p.getY());
        settle();
    }

    @Test
    public void twoPointPairsGiveSavedParameters() throws Exception {
        MapProjectFixture.tap(main.findViewById(R.id.btn_layers_main_activity));
        MapProjectFixture.tap(topWindowText("img"));
        MapProjectFixture.tap(topWindowText("地图配准"));
        assertEquals(9, MainPageStateBiz.getInstance().getState());
        assertTrue(topWindowText("源图层:小班") != null);

        double[][] pairs = {{116.39, 39.90, 116.3905, 39.9004}, {116.42, 39.908, 116.4205, 39.9084}};
        PointGeometry[] imageryPoints = new PointGeometry[pairs.length];
        for (int i = 0; i < pairs.length; i++) {
            if (i > 0) {
                MapProjectFixture.tap(topWindowText("添加"));
            }
            centreOn(pairs[i][0], pairs[i][1]);
            MapProjectFixture.tap(topWindowText("矢量点"));
            centreOn(pairs[i][2], pairs[i][3]);
            imageryPoints[i] = main.getMapControl().getCenterPoint();
            MapProjectFixture.tap(topWindowText("影像点"));
        }
        MapProjectFixture.tap(topWindowText("计算"));

        String names = MapSettings.getInstanceNoContext().getStringOrDefault("GPSCANSHUSETTINGNAME", "");
        assertTrue(names, names.contains("地图配准_"));
        assertEquals(0, MainPageStateBiz.getInstance().getState());
        // the saved parameters, applied as the app applies them when it opens a project, put each vector point on its
        // imagery point
        ProjectOpener.applyCoordinateTransforms(CoordinateParameterActivity.loadDefaultParameters());
        for (int i = 0; i < pairs.length; i++) {
            PointGeometry p = new PointGeometry(SpatialReference.fromCode(4610), pairs[i][0], pairs[i][1]);
            SpatialReference.getTransform(p.getSpatialReference(), main.getMapControl().getGeoMap().getViewSpatialRef()).reproject(p);
            assertEquals(imageryPoints[i].getX(), p.getX(), 0.1);
            assertEquals(imageryPoints[i].getY(), p.getY(), 0.1);
        }
    }

    private void back() throws InterruptedException {
        main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        settle();
    }

    @Test
    public void backAsksAgainAfterLeavingWasCancelled() throws Exception {
        // back in 地图配准 asks before it ends; 取消 keeps it open, and a second back asks again, whose 确定 ends it
        MapProjectFixture.tap(main.findViewById(R.id.btn_layers_main_activity));
        MapProjectFixture.tap(topWindowText("img"));
        MapProjectFixture.tap(topWindowText("地图配准"));
        assertEquals(9, MainPageStateBiz.getInstance().getState());
        back();
        NewProject.top("是否退出地图配准?");
        MapProjectFixture.tap(NewProject.top("取消"));
        assertEquals(9, MainPageStateBiz.getInstance().getState());
        back();
        NewProject.top("是否退出地图配准?");
        MapProjectFixture.tap(NewProject.top("确定"));
        assertEquals(0, MainPageStateBiz.getInstance().getState());
        assertFalse(main.isFinishing());
    }
}
