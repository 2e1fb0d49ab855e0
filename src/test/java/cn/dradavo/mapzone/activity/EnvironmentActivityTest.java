package cn.dradavo.mapzone.activity;

import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.widget.EditText;

import cn.dradavo.mapzone.R;
import cn.dradavo.mapzone.application.MapzoneApplication;

import com.calvira.dradavo.util.MapSettings;
import com.calvira.dradavo.util.TestSettings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

/** The presets that an earlier run kept are listed on 预设值 after a start, and one added is kept beside them. */
@RunWith(RobolectricTestRunner.class)
public class EnvironmentActivityTest {

    @Test
    public void keptPresetIsListedAfterAStart() throws Exception {
        NewProject.device();
        MapSettings settings = TestSettings.fresh(RuntimeEnvironment.getApplication());
        settings.setRootFolderName(MapzoneApplication.getInstance().getAppName());
        // an earlier run left one preset in the program's config folder
        File file = new File(settings.getConfigDir(), "environment_variables.json");
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), "[{\"name\":\"林班号\",\"type\":0,\"value\":\"\"}]".getBytes(StandardCharsets.UTF_8));
        // the app starts from its launch screen, which prepares the workspace in the background
        Robolectric.buildActivity(StartActivity.class).setup();
        NewProject.settle();
        EnvironmentActivity presets = Robolectric.buildActivity(EnvironmentActivity.class).setup().get();
        NewProject.find(presets.getWindow().getDecorView(), "林班号");
        // a second preset added on the screen is saved beside the first
        NewProject.click(NewProject.find(presets.getWindow().getDecorView(), "添加"));
        Dialog add = ShadowDialog.getLatestDialog();
        ((EditText) add.findViewById(R.id.et_var_name_environment_add_dialog)).setText("样地号");
        NewProject.click(NewProject.find(add.getWindow().getDecorView(), "确定"));
        NewProject.find(presets.getWindow().getDecorView(), "样地号");
        String saved = new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
        assertTrue(saved, saved.contains("\"林班号\"") && saved.contains("\"样地号\""));
    }

    @Test
    public void presetDateKeepsItsDayWhenConfirmed() throws Exception {
        TimeZone zone = TimeZone.getDefault();
        // a device east of UTC, where a 09:30 time lies on the previous day in UTC
        TimeZone.setDefault(TimeZone.getTimeZone("Asia/Shanghai"));
        try {
            NewProject.device();
            MapSettings settings = TestSettings.fresh(RuntimeEnvironment.getApplication());
            settings.setRootFolderName(MapzoneApplication.getInstance().getAppName());
            // an earlier run kept a date preset set to today at 09:30
            Date now = new Date();
            String today = new SimpleDateFormat("yyyy-MM-dd").format(now);
            File file = new File(settings.getConfigDir(), "environment_variables.json");
            file.getParentFile().mkdirs();
            Files.write(file.toPath(), ("[{\"name\":\"调查日期\",\"type\":8,\"value\":\"" + today + " 09:30:00\"}]")
                    .getBytes(StandardCharsets.UTF_8));
            Robolectric.buildActivity(StartActivity.class).setup();
            NewProject.settle();
            EnvironmentActivity presets = Robolectric.buildActivity(EnvironmentActivity.class).setup().get();
            // the user opens the date and confirms it unchanged
            NewProject.click(NewProject.find(presets.getWindow().getDecorView(), new SimpleDateFormat("yyyy年M月d日").format(now)));
            NewProject.click(NewProject.top("确定"));
            String saved = new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
            assertTrue(saved, saved.contains("\"" + today + " "));
        } finally {
            TimeZone.setDefault(zone);
        }
    }
}
