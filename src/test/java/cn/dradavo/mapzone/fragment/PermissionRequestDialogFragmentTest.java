package cn.dradavo.mapzone.fragment;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AppOpsManager;
import android.app.Application;
import android.provider.Settings;

import androidx.fragment.app.FragmentActivity;

import cn.dradavo.mapzone.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;

/** Launch job: confirming the permission prompt asks the system for the permissions, or first for all-files access. */
@RunWith(RobolectricTestRunner.class)
public class PermissionRequestDialogFragmentTest {

    private static final String[] PERMISSIONS = {Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.ACCESS_FINE_LOCATION};

    private FragmentActivity confirm(boolean allFilesAccess) {
        Application app = RuntimeEnvironment.getApplication();
        ShadowEnvironment.addExternalDir("sdcard");
        shadowOf(app.getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OPSTR_MANAGE_EXTERNAL_STORAGE,
                app.getApplicationInfo().uid, app.getPackageName(), allFilesAccess ? AppOpsManager.MODE_ALLOWED : AppOpsManager.MODE_ERRORED);
        FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        PermissionRequestDialogFragment dialog = new PermissionRequestDialogFragment();
        dialog.setActivity(activity);
        dialog.setPermissions(PERMISSIONS);
        dialog.setRequestCode(10000);
        dialog.show(activity.getSupportFragmentManager(), "ShowPermissionFragment");
        ShadowLooper.idleMainLooper();
        dialog.getDialog().findViewById(R.id.tv_sure).performClick();
        ShadowLooper.idleMainLooper();
        return activity;
    }

    @Test
    public void confirmRequestsPermissionsOrAllFilesAccess() {
        FragmentActivity activity = confirm(false);
        assertEquals(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION, shadowOf(activity).getNextStartedActivity().getAction());

        activity = confirm(true);
        assertEquals(10000, shadowOf(activity).getLastRequestedPermission().requestCode);
        assertArrayEquals(PERMISSIONS, shadowOf(activity).getLastRequestedPermission().requestedPermissions);
    }
}
