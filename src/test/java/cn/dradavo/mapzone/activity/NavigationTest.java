package cn.dradavo.mapzone.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.hardware.Sensor;
import android.location.Location;
import android.location.LocationManager;
import android.view.View;

import app.gps.CompassHelper;
import app.gps.GpsManager;
import cn.dradavo.mapzone.MapProjectFixture;
import cn.dradavo.mapzone.R;

import com.calvira.dradavo.util.MapSettings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;

/** More 导航 navigates from the device's fix to the map centre, showing the distance and the target's bearing. */
@RunWith(RobolectricTestRunner.class)
public class NavigationTest extends MainScreenTestBase {

    @Test
    public void moreNavigateShowsDistanceAndBearingFromTheFix() throws Exception {
        // the target: the map centre, about 900 m north-north-east of the fix
        main.getMapControl().getGeoMap().translate(116.40, 39.91);
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLongitude(116.398);
        fix.setLatitude(39.902);
        fix.setAccuracy(3f);
        fix.setTime(System.currentTimeMillis());
        // the device GNSS hands the fix on
        GpsManager.getInstance(main).onLocationChanged(fix);
        settle();

        tapMoreTool("导航");
        // the route panel's buttons are tall enough for a finger
        for (String button : new String[]{"开始导航", "百度导航", "高德导航", "停止导航"}) {
            int height = topWindowText(button).getHeight();
            assertTrue(button + ": " + height + " px", height >= 40 * main.getResources().getDisplayMetrics().density);
        }

        MapProjectFixture.tap(topWindowText("开始导航"));
        String panel = MapProjectFixture.texts(topWindowText("导航面板").getRootView());
        assertTrue(panel, panel.matches(".*全程:9\\d\\d(\\.\\d+)?米;目标方位:北偏东1\\d(\\.\\d)?度;.*"));

        // the user walks on: the next fix, about 450 m short of the target, gives the new distance
        fix.setLatitude(39.906);
        fix.setLongitude(116.399);
        fix.setTime(System.currentTimeMillis());
        GpsManager.getInstance(main).onLocationChanged(fix);
        View distance = topWindowText("导航面板").getRootView();
        NewProject.await("the new distance", () -> MapProjectFixture.texts(distance).matches(".*全程:4\\d\\d(\\.\\d+)?米;.*"));
    }

    @Test
    public void navigatingToWhereTheUserStandsShowsNoDistance() throws Exception {
        // the user stands at the map centre and navigates to it: no way to go
        main.getMapControl().getGeoMap().translate(116.391083, 39.907333);
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLongitude(116.391083);
        fix.setLatitude(39.907333);
        fix.setAccuracy(3f);
        fix.setTime(System.currentTimeMillis());
        GpsManager.getInstance(main).onLocationChanged(fix);
        settle();

        tapMoreTool("导航");
        MapProjectFixture.tap(topWindowText("开始导航"));
        String panel = MapProjectFixture.texts(topWindowText("导航面板").getRootView());
        assertTrue(panel, panel.matches(".*全程:(0m|0(\\.\\d+)?米);.*"));
    }

    @Test
    public void closedNavigationPanelTakesNoMoreHeadings() throws Exception {
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLongitude(116.398);
        fix.setLatitude(39.902);
        fix.setTime(System.currentTimeMillis());
        GpsManager.getInstance(main).onLocationChanged(fix);
        settle();
        tapMoreTool("导航");
        View panel = topWindowText("开始导航").getRootView();
        MapProjectFixture.tap(panel.findViewById(R.id.navigation_closepop));
        NewProject.await("the panel closed", () -> !panel.isAttachedToWindow());
        MapSettings.getInstanceNoContext().saveString("SensorDirection", "");
        // the device's compass turns: the closed panel's compass no longer listens
        CompassHelper.getInstance(main).onSensorChanged(SensorEventBuilder.newBuilder()
                .setSensor(ShadowSensor.newInstance(Sensor.TYPE_ROTATION_VECTOR)).setValues(new float[]{0f, 0f, 0.38f, 0.92f}).build());
        assertEquals("", MapSettings.getInstanceNoContext().getStringOrDefault("SensorDirection", ""));
    }
}
