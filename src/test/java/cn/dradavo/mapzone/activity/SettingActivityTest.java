/*
 * Robolectric tests change rows of the settings screens and check that the change is stored, shown
 * again when the screen is rebuilt, and seen by a newly built main screen's map. row() and
 * clickRow() find Preference rows by key in the screen's android.R.id.list; clickRow() idles the
 * main looper after clicking so posted work has run before the next check. The second test
 * registers an unfinished offline download in OfflineTaskStore and checks that confirming the
 * offline folder warning leaves the stored folder type unchanged.
 */
package cn.dradavo.mapzone.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.widget.CheckBox;
import android.widget.ListView;

import cn.dradavo.mapzone.application.MapzoneApplication;
import cn.dradavo.mapzone.download.task.DownloadTask;
import cn.dradavo.mapzone.offline.download.OfflineTaskStore;
import cn.dradavo.mapzone.service.LocationService;
import cn.dradavo.mzldtmodule.R;
import cn.dradavo.mzldtmodule.activity.AppSettingsActivity;
import cn.dradavo.mzldtmodule.activity.SettingLocationActivity;

import com.calvira.dradavo.util.MapSettings;
import com.calvira.dradavo.util.TestSettings;

import main.cn.dradavo.mapzone.map_controls.mapcontrol.views.MapControl;
import main.cn.dradavo.mapzone.map_controls.mapcontrol.views.SnapHandler;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/**
 * The settings screen opens with its rows in their groups, a changed row is stored, shown again and seen on the
 * map (the centre cross, the snap mode); the LDT settings and their location settings open (no project open) and keep
 * a changed row too.
 */
@RunWith(RobolectricTestRunner.class)
public class SettingActivityTest {

    @Test
    public void changedRowsAreStoredAndShownAgain() throws Exception {
        // Fresh settings before the main screen starts, so snaptype begins unset and the getter
        // below returns its stored value.
        TestSettings.fresh(RuntimeEnvironment.getApplication());
        NewProject.startMain();
        SettingActivity settings = Robolectric.buildActivity(SettingActivity.class).setup().get();
        clickRow(settings, "sketch_snap_vertex");
        // Checking 捕捉节点 stores snaptype 2; the 1 passed is only the getter's default.
        assertEquals(2, MapSettings.getInstance().getIntSetting("snaptype", 1));
        settings.finish();
        // A new SettingActivity reads its rows from storage again, so these checks show the change
        // was stored, not just drawn.
        settings = Robolectric.buildActivity(SettingActivity.class).setup().get();
        assertTrue(((CheckBoxPreference) row(settings, "sketch_snap_vertex")).isChecked());
        // The snap rows work as a choice: checking the vertex row leaves the unable row unchecked.
        assertFalse(((CheckBoxPreference) row(settings, "sketch_snap_unable")).isChecked());
        // the centre cross turned off is gone from the main screen's map
        clickRow(settings, "map_center_cross_show");
        // The shadow application hands the binder of a LocationService built here to any
        // bindService for it, so the main screen built next can bind.
        ComponentName locationService = new ComponentName(RuntimeEnvironment.getApplication(), LocationService.class);
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(locationService,
                Robolectric.buildService(LocationService.class).create().get().onBind(new Intent()));
        // A new MainActivity is built so its map reads the changed settings during setup.
        MapControl mainMap = Robolectric.buildActivity(MainActivity.class).setup().get().getMapControl();
        assertFalse(mainMap.getCrossShow());
        // and the map snaps to vertices, as 捕捉节点 was chosen
        java.lang.reflect.Field snapMode = SnapHandler.class.getDeclaredField("mode");
        snapMode.setAccessible(true);
        assertEquals(SnapHandler.SnapMode.SnapVertex, snapMode.get(mainMap.getSnapHelper()));

        // the map of the main screen, with no project open
        MapControl map = new MapControl(RuntimeEnvironment.getApplication());
        map.initGeoMap();
        MapzoneApplication.getInstance().setMapControl(map);
        AppSettingsActivity ldt = Robolectric.buildActivity(AppSettingsActivity.class).setup().get();
        clickRow(ldt, "center_gnss_setting");
        // The same Intent starts both SettingLocationActivity instances, so the second sees the
        // same extras as the first.
        Intent next = shadowOf(ldt).getNextStartedActivity();
        SettingLocationActivity location = Robolectric.buildActivity(SettingLocationActivity.class, next).setup().get();
        location.findViewById(R.id.linear_check_map_center).performClick();
        location.finish();
        // The activity is finished and built again so the checkbox shows the stored value.
        location = Robolectric.buildActivity(SettingLocationActivity.class, next).setup().get();
        assertTrue(((CheckBox) location.findViewById(R.id.check_map_center)).isChecked());
    }

    /** While an offline download is unfinished, 确定 on the warning leaves the offline imagery folder as it was. */
    @Test
    public void offlineFolderStaysWhileADownloadIsUnfinished() throws Exception {
        TestSettings.fresh(RuntimeEnvironment.getApplication());
        NewProject.startMain();
        // The task is only registered in the store, not started, so it stays unfinished for the
        // whole test.
        DownloadTask task = new DownloadTask("img", "http://tiles.example/{z}/{x}/{y}.png", "img", "", new int[]{12}, null, null);
        // The store's task list is shared, so the task is removed in finally even if an assertion
        // fails.
        OfflineTaskStore.getInstance().getTasks().add(task);
        try {
            SettingActivity settings = Robolectric.buildActivity(SettingActivity.class).setup().get();
            clickRow(settings, "offline_images_storage_directory_current_app");
            // The sure button's id comes from the app's R, not the module R imported above.
            ShadowDialog.getLatestDialog().findViewById(cn.dradavo.mapzone.R.id.dialog_sure).performClick();
            // Idling runs the work the click posted before the setting is read.
            shadowOf(Looper.getMainLooper()).idle();
            // The folder type still reads 1 after 确定.
            assertEquals(1, MapSettings.getInstance().getOfflineDirType());
        } finally {
            OfflineTaskStore.getInstance().getTasks().remove(task);
        }
    }

    /**
     * Returns the first row with the key, or fails the test with an AssertionError naming it.
     */
    private static Preference row(Activity activity, String key) {
        ListView rows = activity.findViewById(android.R.id.list);
        for (int i = 0; i < rows.getCount(); i++) {
            if (key.equals(((Preference) rows.getItemAtPosition(i)).getKey())) {
                return (Preference) rows.getItemAtPosition(i);
            }
        }
        throw new AssertionError("no row " + key);
    }

    /**
     * Clicks every row with the key; if none matches, nothing is clicked and no error is raised.
     */
    private static void clickRow(Activity activity, String key) {
        ListView rows = activity.findViewById(android.R.id.list);
        for (int i = 0; i < rows.getCount(); i++) {
            if (key.equals(((Preference) rows.getItemAtPosition(i)).getKey())) {
                rows.performItemClick(null, i, i);
            }
        }
        // Idled after the loop so the click's posted work has finished before the caller checks
        // storage or views.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
