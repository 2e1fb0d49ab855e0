package cn.dradavo.mapzone.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import cn.dradavo.mapzone.R;
import cn.dradavo.mapzone.application.MapzoneApplication;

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
import org.robolectric.shadows.ShadowDialog;

import java.io.File;

/**
 * On a device as the start plays it: the launch screen, once its permissions are granted,
 * prepares the workspace and opens the main screen, which asks once about the automatic backup; the main screen starts
 * the licence check, and the refused licence opens the authorization screen, which shows the device id, checks its
 * fields and ends an activation in a refusal.
 */
@RunWith(RobolectricTestRunner.class)
public class StartFlowTest {

    @Before
    public void device() {
        NewProject.device();
    }

    @Test
    public void launchPreparesTheWorkspaceThenOpensTheMainScreen() throws Exception {
        assertTrue(RuntimeEnvironment.getApplication() instanceof MapzoneApplication);
        Robolectric.buildActivity(StartActivity.class).setup();
        MainActivity main = NewProject.next(MainActivity.class).get();
        MapSettings settings = MapSettings.getInstanceNoContext();
        NewProject.await("the workspace", () -> new File(settings.getBaseDir(), "更新说明/version.html").length() > 0);
        // the coordinate systems that a checked project open looks its SRIDs up in
        SQLiteDatabase srs = SQLiteDatabase.openDatabase(settings.getSpatialReferenceConfigPath(), null, SQLiteDatabase.OPEN_READONLY);
        Cursor cursor = srs.rawQuery("SELECT srid FROM spatial_ref_sys where srid=?", new String[]{"4490"});
        assertEquals(1, cursor.getCount());
        cursor.close();
        srs.close();
        assertTrue(new File(settings.getBaseDir(), "data_backup.zdb").length() > 0);
        assertTrue(new File(settings.getBaseDir(), "更新说明/version.html").length() > 0);
        // the main screen's first start asks about the automatic backup; 确定 turns it on for opening a project
        View question = NewProject.find(main.getString(R.string.app_name) + "-数据自动备份提醒").getRootView();
        NewProject.click(NewProject.find(question, "确定"));
        assertTrue(settings.getBooleanSetting("autobackup_is_open_data"));
    }

    @Test
    public void licenceScreenShowsTheDeviceIdChecksItsFieldsAndRefuses() throws Exception {
        Robolectric.buildActivity(StartActivity.class).setup();
        NewProject.next(MainActivity.class);
        // the licence stand-in refuses: the application opens the authorization screen
        AuthorizationActivity screen = NewProject.next(AuthorizationActivity.class).get();
        String deviceId = ((TextView) screen.findViewById(R.id.deviceid)).getText().toString();
        assertTrue(new File(MapSettings.getInstanceNoContext().getBaseDir(), "UUID_" + deviceId + ".uid").isFile());

        View activate = screen.findViewById(R.id.activate_dialog);
        tap(activate);
        await("激活码未填写");
        ((EditText) screen.findViewById(R.id.zuthorization_code)).setText("S000000001");
        ((EditText) screen.findViewById(R.id.telepone_code)).setText("12345");
        tap(activate);
        await("手机号填写不正确");
        ((EditText) screen.findViewById(R.id.telepone_code)).setText("13800000000");
        tap(activate);
        // the request goes to the licence server, which can't be reached: the activation is refused
        await("服务器返回错误");
        AuthRecord licence = AuthorizationManager.getInstance().getCurrentModule();
        assertTrue(licence == null || licence.getMaxUsers() <= 0);
    }

    /** A user's tap, after the pause that the app's click listeners wait for between two taps. */
    private static void tap(View view) throws InterruptedException {
        Thread.sleep(DelayConfig.defaultDelay);
        view.performClick();
        NewProject.settle();
    }

    /** waits for the dialog that the screen shows with a message starting with this text */
    private static void await(String message) throws InterruptedException {
        NewProject.await("a dialog: " + message, () -> ShadowDialog.getLatestDialog() != null && dialogText().startsWith(message));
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
