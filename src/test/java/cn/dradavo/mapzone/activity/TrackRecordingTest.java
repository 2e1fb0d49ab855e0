package cn.dradavo.mapzone.activity;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.location.Location;
import android.location.LocationManager;
import android.os.Environment;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import app.gps.GpsManager;
import com.calvira.dradavo.track.TrackManager;
import cn.dradavo.mapzone.MapProjectFixture;
import cn.dradavo.mapzone.R;
import cn.dradavo.mapzone.service.TrackService;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.nio.file.Files;

/** The track button records the fixes until 结束轨迹; More 轨迹 lists the track and exports it as .gpx into GPX/. */
@RunWith(RobolectricTestRunner.class)
public class TrackRecordingTest extends MainScreenTestBase {

    private long start = System.currentTimeMillis();

    /** The device's n-th fix of a walk north, 20 m and 10 s apart. */
    private void walk(int n) throws InterruptedException {
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLongitude(116.40);
        fix.setLatitude(39.902 + n * 0.00018);
        fix.setAccuracy(3f);
        fix.setTime(start + n * 10000L);
        // the device GNSS hands the fix on
        GpsManager.getInstance(main).onLocationChanged(fix);
        settle();
    }

    @Test
    public void trackIsRecordedListedAndExportedAsGpx() throws Exception {
        walk(0);
        MapProjectFixture.tap(main.findViewById(R.id.btn_track_main_activity));
        // Android starts and later stops the service that the button asks for
        ServiceController<TrackService> service = Robolectric.buildService(TrackService.class,
                MapProjectFixture.device.getNextStartedService()).create().startCommand(0, 1);
        for (int n = 1; n <= 5; n++) {
            walk(n);
        }
        topWindowText("结束轨迹").performClick();
        // Android ends the stopped service at once, before the window saves the track a second later
        assertNotNull(MapProjectFixture.device.getNextStoppedService());
        service.destroy();
        // the user opens 轨迹 at once, within the second before the window saves the track, and again after it
        openTracks(false).finish();
        settle();
        TrackRecordActivity tracks = openTracks(true);
        View screen = tracks.getWindow().getDecorView();
        NewProject.find(screen, "历史轨迹 (1) 条");

        MapProjectFixture.tap(tracks.getMenuView(""));
        MapProjectFixture.popupItem("批 量 导 出");
        MapProjectFixture.tap(((ListView) tracks.findViewById(R.id.history_track_listview)).getChildAt(0));
        MapProjectFixture.tap(MapProjectFixture.withText(screen, "导出"));
        String written = "";
        for (File gpx : new File(Environment.getExternalStorageDirectory(), "Mapzone/GPX").listFiles((dir, name) -> name.endsWith(".gpx"))) {
            written += new String(Files.readAllBytes(gpx.toPath()), "UTF-8");
        }
        assertTrue(written, written.contains("<trkpt lat=\"39.90236\" lon=\"116.4\">"));
    }

    /** More → 轨迹, its list shown; in a hurry, the taps let no time pass on the device's clock. */
    private TrackRecordActivity openTracks(boolean unhurried) throws Exception {
        View more = main.findViewById(R.id.btn_more_main_activity);
        if (unhurried) {
            MapProjectFixture.tap(more);
        } else {
            more.performClick();
            ShadowLooper.idleMainLooper();
        }
        rowTap(NewProject.top("更多"));
        MoreSettingsActivity moreScreen = Robolectric.buildActivity(MoreSettingsActivity.class,
                MapProjectFixture.next(MoreSettingsActivity.class)).setup().get();
        rowTap(NewProject.find(moreScreen.getWindow().getDecorView(), "轨迹"));
        TrackRecordActivity tracks = Robolectric.buildActivity(TrackRecordActivity.class,
                MapProjectFixture.next(TrackRecordActivity.class)).setup().get();
        View screen = tracks.getWindow().getDecorView();
        NewProject.await("the track list", () -> {
            ShadowLooper.idleMainLooper();
            return MapProjectFixture.withText(screen, "历史轨迹 (1) 条") != null;
        });
        return tracks;
    }

    /** The next test opens the track database of its own device. */
    @After
    public void closeTrackDatabase() {
        TrackManager.getDatabase().close();
    }

    /** a tap on the list row that shows the view, letting no time pass */
    private static void rowTap(View row) {
        while (!(row.getParent() instanceof AdapterView)) {
            row = (View) row.getParent();
        }
        AdapterView<?> list = (AdapterView<?>) row.getParent();
        list.performItemClick(row, list.getPositionForView(row), 0);
    }
}
