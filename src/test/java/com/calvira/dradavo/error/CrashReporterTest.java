/*
 * Checks that when a ViewClickListener's onClick_try throws, onClick still returns, and by then it
 * has written a crash-*.mzlog file into the settings' log directory holding the action text and
 * the exception message, and has started CrashDialog.
 */
package com.calvira.dradavo.error;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.view.View;

import com.calvira.dradavo.listener.ViewClickListener;
import cn.dradavo.mapzone.helper2.FileUtils;
import com.calvira.dradavo.util.MapSettings;
import com.calvira.dradavo.util.TestSettings;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Crash reports: an exception in a click handler is written to a crash log and the crash screen opens. */
@RunWith(RobolectricTestRunner.class)
public class CrashReporterTest {

    @Test
    public void writesCrashLogAndOpensCrashScreen() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Resets the MapSettings singleton to this test's application, so getLogDir below points
        // at this run's folder and not at one left by an earlier test.
        MapSettings settings = TestSettings.fresh(app);
        ViewClickListener listener = new ViewClickListener() {
            @Override
            public void onClick_try(View view) throws Exception {
                setActionInfo("保存表单");
                throw new IllegalStateException("boom-42");
            }
        };
        // The test method declares throws Exception, so if onClick rethrew, the test would end
        // here as an error before any assertion ran.
        listener.onClick(new View(app));

        File[] logs = new File(settings.getLogDir()).listFiles();
        assertNotNull(logs);
        File crashLog = null;
        // Any crash-*.mzlog file is accepted; with several, the last one listed wins, and
        // listFiles gives no fixed order.
        for (File f : logs) {
            if (f.getName().startsWith("crash-") && f.getName().endsWith(".mzlog")) {
                crashLog = f;
            }
        }
        assertNotNull(crashLog);
        String text = FileUtils.readFile(crashLog);
        assertTrue(text.contains("执行动作：保存表单"));
        assertTrue(text.contains("boom-42"));

        // getNextStartedActivity returns null when nothing was started, so a missing crash screen
        // fails on the next line with a NullPointerException rather than an assertion message.
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(CrashDialog.class.getName(), started.getComponent().getClassName());
    }
}
