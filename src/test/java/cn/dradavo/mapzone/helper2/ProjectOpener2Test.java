package cn.dradavo.mapzone.helper2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

import java.io.File;
import java.util.List;

/** Job 6: a project chosen in a list or received from a package is handed to the main screen to open. */
@RunWith(RobolectricTestRunner.class)
public class ProjectOpener2Test {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void projectFolderOrFileIsSentToMainScreenWithItsMapDocument() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        File dir = tmp.newFolder("forest");
        new File(dir, "forest.zdb").createNewFile();
        File mzmap = new File(dir, "forest.mzmap");
        mzmap.createNewFile();

        ProjectOpener2.verifyProject(app, dir.getAbsolutePath());
        ProjectOpener2.openProject(app, new File(dir, "forest.zdb").getAbsolutePath());

        List<Intent> sent = Shadows.shadowOf(app).getBroadcastIntents();
        assertEquals(2, sent.size());
        for (Intent intent : sent) {
            assertEquals(ProjectOpener2.OPEN_ACTION, intent.getAction());
            assertEquals(mzmap.getAbsolutePath(), new File(intent.getStringExtra(ProjectOpener2.EXTRA_MZMAP_PATH)).getAbsolutePath());
        }
        // checked open (data check first) for a verified project, plain open from the list
        assertTrue(sent.get(0).getBooleanExtra(ProjectOpener2.EXTRA_CHECK, false));
        assertEquals(false, sent.get(1).getBooleanExtra(ProjectOpener2.EXTRA_CHECK, true));
    }
}
