package cn.dradavo.mapzone.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.os.Environment;
import android.provider.Settings;
import android.widget.EditText;

import cn.dradavo.mapzone.R;

import com.calvira.dradavo.util.MapSettings;
import com.calvira.dradavo.util.TestSettings;
import com.welleren.AuthorizationManager;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.stream.Stream;

import standin.server.ObsStandIn;

/** Feedback with the phone number and the device's details reaches the log storage. */
@RunWith(RobolectricTestRunner.class)
public class XhFeedBackActivityTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    private ObsStandIn storage;

    @After
    public void stop() {
        storage.stop();
    }

    @Test
    public void feedbackIsSent() throws Exception {
        // Uploads are written under the temporary folder's root, which is where the report is read
        // back from below.
        storage = new ObsStandIn(folder.getRoot());
        Application app = RuntimeEnvironment.getApplication();
        // the device: its Android id and shared storage; the licence check at start saves the device's details
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "9774d56d682e549c");
        new File(Environment.getExternalStorageDirectory(), "Android/data").mkdirs();
        String baseDir = TestSettings.fresh(app).getBaseDir();
        new File(baseDir).mkdirs();
        AuthorizationManager.getInstance().initialize(app, baseDir, app.getString(R.string.mapzone_id));
        // Submitting only after the store holds the device details lets the report carry the
        // androidId that the last assertion looks for.
        NewProject.await("the device's details saved", () -> AuthorizationManager.getInstance().getAuthStore().getFileInfo() != null);

        XhFeedBackActivity feedback = Robolectric.buildActivity(XhFeedBackActivity.class).setup().get();
        ((EditText) feedback.findViewById(R.id.xh_feed_back_content)).setText("地图打不开");
        ((EditText) feedback.findViewById(R.id.valuetext_tel)).setText("13800000000");
        feedback.findViewById(R.id.xh_feed_back_upload_btn).performClick();
        // Waiting on the prefix alone lets any 您的意见 toast end the wait, so a wrong message fails
        // on the exact comparison below instead of timing out.
        NewProject.await("the answer", () -> ShadowToast.getTextOfLatestToast() != null && ShadowToast.getTextOfLatestToast().startsWith("您的意见"));
        assertEquals("您的意见已提交，感谢您的支持！", ShadowToast.getTextOfLatestToast());
        String report;
        // Files.walk is closed by try-with-resources, and findFirst().get() throws when no file
        // was written under mapzonelog.
        try (Stream<Path> files = Files.walk(new File(folder.getRoot(), "mapzonelog").toPath())) {
            report = new String(Files.readAllBytes(files.filter(Files::isRegularFile).findFirst().get()), StandardCharsets.UTF_8);
        }
        assertTrue(report, report.startsWith("联系方式:13800000000\n地图打不开"));
        assertTrue(report, report.contains("\"androidId\":\"9774d56d682e549c\""));
    }
}
