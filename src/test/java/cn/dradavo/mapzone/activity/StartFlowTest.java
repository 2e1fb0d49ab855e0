package cn.dradavo.mapzone.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.Manifest;
import android.app.AppOpsManager;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.os.Process;

import cn.dradavo.mapzone.application.MapzoneApplication;
import cn.dradavo.mapzone.service.LocationService;

import com.calvira.dradavo.util.MapSettings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.time.Duration;

/**
 * Job 1 and job 3: the launch screen, once its permissions are granted, prepares the workspace and opens the main
 * screen; the main screen starts the licence check, and a refused licence opens the authorization screen.
 */
@RunWith(RobolectricTestRunner.class)
public class StartFlowTest {

    private static void settle() throws InterruptedException {
        for (int i = 0; i < 10; i++) {
            Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
            Thread.sleep(50);
        }
    }

    @Test
    public void permissionsThenWorkspaceThenMainScreenThenRefusedLicence() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        assertTrue(app instanceof MapzoneApplication);
        ShadowApplication shadowApp = Shadows.shadowOf(app);
        shadowApp.grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.READ_PHONE_STATE);
        Shadows.shadowOf(app.getSystemService(AppOpsManager.class)).setMode(
                AppOpsManager.OPSTR_MANAGE_EXTERNAL_STORAGE, Process.myUid(), app.getPackageName(), AppOpsManager.MODE_ALLOWED);

        ShadowEnvironment.addExternalDir("sdcard");
        // Android binds the main screen to the location service
        ComponentName location = new ComponentName(app, LocationService.class);
        shadowApp.setComponentNameAndServiceForBindService(location,
                Robolectric.buildService(LocationService.class).create().get().onBind(new Intent()));

        Robolectric.buildActivity(StartActivity.class).setup();
        settle();
        assertTrue(new File(MapSettings.getInstanceNoContext().getBaseDir()).isDirectory());
        Intent main = shadowApp.getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());

        Robolectric.buildActivity(MainActivity.class, main).setup();
        settle();
        // the licence stand-in refuses: the application opens the authorization screen
        Intent next = shadowApp.getNextStartedActivity();
        while (next != null && !AuthorizationActivity.class.getName().equals(next.getComponent().getClassName())) {
            next = shadowApp.getNextStartedActivity();
        }
        assertEquals(AuthorizationActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(MapzoneApplication.getInstance().isAuthorized());
    }
}
