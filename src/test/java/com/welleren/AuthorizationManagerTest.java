package com.welleren;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;

import com.calvira.dradavo.util.TestSettings;
import com.lorvetec.api.NativeLibraries;

import java.io.File;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

/** Licence check: with no licence the start-up check reports an invalid record and no success. */
@RunWith(RobolectricTestRunner.class)
public class AuthorizationManagerTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void refusesWithoutLicence() throws Exception {
        NativeLibraries.loadLibraries();
        Activity activity = Robolectric.setupActivity(Activity.class);
        TestSettings.fresh(activity.getApplication());
        // Offline, so no time server is asked.
        ConnectivityManager cm = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(null);

        final AtomicReference<AuthRecord> failed = new AtomicReference<>();
        final AtomicReference<AuthRecord> succeeded = new AtomicReference<>();
        AuthorizationManager manager = AuthorizationManager.getInstance();
        manager.addListener(new AuthorizationObserver() {
            @Override
            public void onSuccessAt(AuthRecord record, long milliSeconds) {
                failed.set(record == null ? new AuthRecord() : record);
            }

            @Override
            public void onSuccess(AuthRecord record) {
                succeeded.set(record);
            }
        });
        File dataDir = tmp.newFolder("auth");
        manager.initialize(activity, dataDir.getAbsolutePath(), "181");
        for (int i = 0; i < 200 && failed.get() == null; i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(25);
        }
        assertNotNull(failed.get());
        assertTrue(manager.getCurrentModule() == null || manager.getCurrentModule().getMaxUsers() <= 0);
        assertNull(succeeded.get());
    }
}
