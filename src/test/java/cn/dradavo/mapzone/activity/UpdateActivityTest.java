package cn.dradavo.mapzone.activity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.widget.TextView;

import androidx.core.content.FileProvider;

import com.calvira.dradavo.util.TestSettings;
import com.dradavo.update.R;
import com.dradavo.update.grauscaleupdate.DialogActivity;
import com.dradavo.update.grauscaleupdate.UpdateManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import standin.server.UpdateServerStandIn;

/** The app finds a new version on the update server, downloads it and asks Android to install it. */
@RunWith(RobolectricTestRunner.class)
public class UpdateActivityTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    private UpdateServerStandIn server;
    private final byte[] apk = "PK\u0003\u0004 mapzone 2.0.0".getBytes(StandardCharsets.UTF_8);
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void publish() throws Exception {
        TestSettings.fresh(app);
        // the installer's file provider keeps the folders of the first test that used it; each test has its own
        ((java.util.Map<?, ?>) ReflectionHelpers.getStaticField(FileProvider.class, "sCache")).clear();
        server = new UpdateServerStandIn();
        File file = folder.newFile("mapzone.apk");
        Files.write(file.toPath(), apk);
        server.publish("mapzone", "mapzone", "Mapzone", "2.0.0", "", "修复若干问题", file);
    }

    @After
    public void stop() {
        server.stop();
    }

    @Test
    public void updateScreenFindsDownloadsAndInstallsTheNewVersion() throws Exception {
        Robolectric.buildActivity(UpdateActivity.class).setup();
        NewProject.await("the new version offered", () -> ShadowDialog.getLatestDialog() != null);
        Dialog prompt = ShadowDialog.getLatestDialog();
        assertEquals("版本    v2.0.0", ((TextView) prompt.findViewById(R.id.dialog_app_version)).getText().toString());
        prompt.findViewById(R.id.dialog_sure).performClick();
        NewProject.await("the installer", () -> shadowOf(app).peekNextStartedActivity() != null);
        assertInstalls(shadowOf(app).getNextStartedActivity());
    }

    /** The check at start (StartActivity.initUpdateChecker) shows its own dialog, with the download's progress. */
    @Test
    public void startCheckDownloadsWithProgressAndInstalls() throws Exception {
        UpdateManager.getInstance().init(app, "mapzone", "mapzone", "9774d56d682e549cxxxx", "", "1");
        UpdateManager.getInstance().checkUpdate(null);
        NewProject.await("the update dialog", () -> shadowOf(app).peekNextStartedActivity() != null);
        Intent dialog = shadowOf(app).getNextStartedActivity();
        assertEquals(DialogActivity.class.getName(), dialog.getComponent().getClassName());
        DialogActivity activity = Robolectric.buildActivity(DialogActivity.class, dialog).setup().get();
        shadowOf(app.getPackageManager()).setCanRequestPackageInstalls(true);
        activity.findViewById(R.id.dialog_sure).performClick();
        NewProject.await("the installer", () -> shadowOf(activity).peekNextStartedActivity() != null);
        assertEquals("完成后自动安装:100%", ((TextView) activity.findViewById(R.id.download_num)).getText().toString());
        assertInstalls(shadowOf(activity).getNextStartedActivity());
    }

    private void assertInstalls(Intent install) throws Exception {
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("application/vnd.android.package-archive", install.getType());
        assertEquals("a file:// address fails from Android 7 on", "content", install.getData().getScheme());
        assertArrayEquals(apk, app.getContentResolver().openInputStream(install.getData()).readAllBytes());
    }
}
