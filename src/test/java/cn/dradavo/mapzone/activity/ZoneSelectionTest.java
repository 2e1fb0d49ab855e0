package cn.dradavo.mapzone.activity;

import static cn.dradavo.mapzone.MapProjectFixture.tap;
import static cn.dradavo.mapzone.MapProjectFixture.withText;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.view.View;

import cn.dradavo.mapzone.R;
import cn.dradavo.mapzone.helper2.ProjectSwitcher;
import cn.dradavo.mapzone.helper2.ServiceConfig;
import cn.dradavo.mzldtmodule.activity.LDTMainActivity;

import com.calvira.dradavo.util.MapSettings;
import com.draderio.layer.config.DataManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;

import app.dataset.geometry.PointGeometry;
import standin.server.DataServiceStandIn;

/** On the LDT screen the zone button lists the work boundary's zones from the data service; a zone centres the map. */
@RunWith(RobolectricTestRunner.class)
public class ZoneSelectionTest extends MainScreenTestBase {

    @Test
    public void aZoneOfTheWorkBoundaryCentresTheMap() throws Exception {
        DataServiceStandIn dataService = new DataServiceStandIn();
        dataService.start();
        try {
            ServiceConfig.setServiceIp(dataService.getAddress()); // 设置 → 服务地址
            // the project belongs to a work plan of 南宁市 (4501)
            String mzmap = MapSettings.getInstanceNoContext().getXmlPath();
            // project.config sits beside the project database, and scope_json holds a JSON string
            // inside JSON, hence the escaped quotes around the list with scopeCode 4501.
            Files.write(new File(new File(DataManager.getInstance().getDbPath()).getParent(), "project.config").toPath(),
                    "{\"scope_json\":\"[{\\\"scopeCode\\\":\\\"4501\\\"}]\"}".getBytes("UTF-8"));
            LDTMainActivity ldt = Robolectric.buildActivity(LDTMainActivity.class).setup().get();
            ProjectSwitcher.sendOpenBroadcast(ldt, mzmap, false);
            // settle lets the open broadcast's work run before the button is tapped.
            settle();

            tap(ldt.findViewById(R.id.btn_location_title_bar_main_activity));
            View zone = topWindowText("青秀区");
            assertNotNull(withText(topWindowText("行政区").getRootView(), "南宁市"));
            tap(zone);
            PointGeometry centre = ldt.getMapControl().getCenterPoint();
            // Both coordinates are compared within 1e-6 degrees.
            assertEquals(108.55, centre.getX(), 1e-6);
            assertEquals(22.75, centre.getY(), 1e-6);
        } finally {
            dataService.stop();
        }
    }
}
