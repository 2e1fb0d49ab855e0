package cn.dradavo.mapzone.activity;

import static org.junit.Assert.assertNotNull;

import android.app.Dialog;
import android.widget.EditText;

import cn.dradavo.mapzone.R;

import com.calvira.dradavo.common.EnvironmentStore;
import com.calvira.dradavo.common.EnvironmentVariable;
import com.calvira.dradavo.util.TestSettings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;

/** Job 14 (presets): presets added on 预设值 are shown as form rows, and kept for the screen after a restart. */
@RunWith(RobolectricTestRunner.class)
public class EnvironmentActivityTest {

    @Test
    public void addedPresetIsShownAfterAReopen() throws Exception {
        TestSettings.fresh(RuntimeEnvironment.getApplication());
        // a fresh app: the launch screen prepares its folders
        NewProject.device();
        Robolectric.buildActivity(StartActivity.class).setup();
        ActivityController<EnvironmentActivity> presets = Robolectric.buildActivity(EnvironmentActivity.class).setup();
        NewProject.settle();
        NewProject.click(NewProject.find(presets.get().getWindow().getDecorView(), "添加"));
        Dialog add = ShadowDialog.getLatestDialog();
        ((EditText) add.findViewById(R.id.et_var_name_environment_add_dialog)).setText("调查员");
        NewProject.click(NewProject.find(add.getWindow().getDecorView(), "确定"));
        // a second preset: the list shows it beside the first
        NewProject.click(NewProject.find(presets.get().getWindow().getDecorView(), "添加"));
        add = ShadowDialog.getLatestDialog();
        ((EditText) add.findViewById(R.id.et_var_name_environment_add_dialog)).setText("样地号");
        NewProject.click(NewProject.find(add.getWindow().getDecorView(), "确定"));
        assertNotNull(NewProject.find(presets.get().getWindow().getDecorView(), "调查员"));
        assertNotNull(NewProject.find(presets.get().getWindow().getDecorView(), "样地号"));
        presets.pause().stop().destroy();

        // the app starts again: the presets are read from its storage
        List<EnvironmentVariable> before = EnvironmentStore.getInstance().getVariables();
        EnvironmentStore.getInstance().loadAsync();
        NewProject.await("the presets read", () -> EnvironmentStore.getInstance().getVariables() != before);
        EnvironmentActivity again = Robolectric.buildActivity(EnvironmentActivity.class).setup().get();
        NewProject.settle();
        assertNotNull(NewProject.find(again.getWindow().getDecorView(), "调查员"));
        assertNotNull(NewProject.find(again.getWindow().getDecorView(), "样地号"));
    }
}
