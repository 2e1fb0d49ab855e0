package cn.dradavo.mapzone.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.Manifest;
import android.app.AppOpsManager;
import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Environment;
import android.os.Looper;
import android.os.Process;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import cn.dradavo.mapzone.R;
import cn.dradavo.mapzone.application.MapzoneApplication;
import cn.dradavo.mapzone.service.LocationService;

import com.calvira.dradavo.common.DelayConfig;
import com.calvira.dradavo.util.MapSettings;
import com.welleren.AuthRecord;
import com.welleren.AuthorizationManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowStatFs;

import java.io.File;
import java.time.Duration;

/**
 * Job 1 and job 3, on a device as the start plays it: the launch screen, once its permissions are granted, prepares
 * the workspace and opens the main screen; the main screen starts the licence check, and the refused licence opens
 * the authorization screen, which shows the device id, checks its fields and ends an activation in a refusal.
 */
@RunWith(RobolectricTestRunner.class)
public class StartFlowTest {

    private ShadowApplication shadowApp;

    private static void settle() throws InterruptedException {
        for (int i = 0; i < 10; i++) {
            Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
            Thread.sleep(50);
        }
    }

    @Before
    public void device() {
        Application app = RuntimeEnvironment.getApplication();
        shadowApp = Shadows.shadowOf(app);
        shadowApp.grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.READ_PHONE_STATE);
        Shadows.shadowOf(app.getSystemService(AppOpsManager.class)).setMode(
                AppOpsManager.OPSTR_MANAGE_EXTERNAL_STORAGE, Process.myUid(), app.getPackageName(), AppOpsManager.MODE_ALLOWED);
        ShadowEnvironment.addExternalDir("sdcard");
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 1 << 20, 1 << 19, 1 << 19);
        new File(Environment.getExternalStorageDirectory(), "Android/data").mkdirs();
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "5c3f8a1d2b7e9046");
        // Android binds the main screen to the location service
        ComponentName location = new ComponentName(app, LocationService.class);
        shadowApp.setComponentNameAndServiceForBindService(location,
                Robolectric.buildService(LocationService.class).create().get().onBind(new Intent()));
    }

    private Intent next(Class<?> screen) {
        Intent next = shadowApp.getNextStartedActivity();
        while (next != null && !screen.getName().equals(next.getComponent().getClassName())) {
            next = shadowApp.getNextStartedActivity();
        }
        return next;
    }

    @Test
    public void launchPreparesTheWorkspaceThenOpensTheMainScreen() throws Exception {
        assertTrue(RuntimeEnvironment.getApplication() instanceof MapzoneApplication);
        Robolectric.buildActivity(StartActivity.class).setup();
        settle();
        MapSettings settings = MapSettings.getInstanceNoContext();
        // the coordinate systems that a checked project open looks its SRIDs up in
        SQLiteDatabase srs = SQLiteDatabase.openDatabase(settings.getSpatialReferenceConfigPath(), null, SQLiteDatabase.OPEN_READONLY);
        Cursor cursor = srs.rawQuery("SELECT srid FROM spatial_ref_sys where srid=?", new String[]{"4490"});
        assertEquals(1, cursor.getCount());
        cursor.close();
        srs.close();
        assertTrue(new File(settings.getBaseDir(), "data_backup.zdb").length() > 0);
        assertTrue(new File(settings.getBaseDir(), "更新说明/version.html").length() > 0);
        assertTrue(next(MainActivity.class) != null);
    }

    @Test
    public void licenceScreenShowsTheDeviceIdChecksItsFieldsAndRefuses() throws Exception {
        Robolectric.buildActivity(StartActivity.class).setup();
        settle();
        Robolectric.buildActivity(MainActivity.class, next(MainActivity.class)).setup();
        settle();
        // the licence stand-in refuses: the application opens the authorization screen
        Intent intent = next(AuthorizationActivity.class);
        AuthorizationActivity screen = Robolectric.buildActivity(AuthorizationActivity.class, intent).setup().get();
        String deviceId = ((TextView) screen.findViewById(R.id.deviceid)).getText().toString();
        assertTrue(new File(MapSettings.getInstanceNoContext().getBaseDir(), "UUID_" + deviceId + ".uid").isFile());

        View activate = screen.findViewById(R.id.activate_dialog);
        tap(activate);
        assertEquals("激活码未填写", dialogText());
        ((EditText) screen.findViewById(R.id.zuthorization_code)).setText("S000000001");
        ((EditText) screen.findViewById(R.id.telepone_code)).setText("12345");
        tap(activate);
        assertEquals("手机号填写不正确", dialogText());
        ((EditText) screen.findViewById(R.id.telepone_code)).setText("13800000000");
        tap(activate);
        // the request goes to the licence server, which can't be reached: the activation is refused
        assertTrue(dialogText().startsWith("服务器返回错误"));
        AuthRecord licence = AuthorizationManager.getInstance().getCurrentModule();
        assertTrue(licence == null || licence.getMaxUsers() <= 0);
    }

    /** A user's tap, after the pause that the app's click listeners wait for between two taps. */
    private static void tap(View view) throws InterruptedException {
        Thread.sleep(DelayConfig.defaultDelay);
        view.performClick();
        settle();
    }

    private static String dialogText() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        StringBuilder texts = new StringBuilder();
        collect(dialog.getWindow().getDecorView(), texts);
        return texts.toString();
    }

    private static void collect(View view, StringBuilder texts) {
        if (view instanceof TextView && (view.getId() == R.id.dialog_message_tv || view.getId() == android.R.id.message)) {
            texts.append(((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), texts);
            }
        }
    }
}
