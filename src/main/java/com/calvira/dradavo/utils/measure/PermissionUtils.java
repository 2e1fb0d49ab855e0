/*
 * Runtime permission handling for the measurement screen. requestPermissions asks only for
 * permissions not yet granted, under REQUEST_CODE. The activity's result callback must pass its
 * arguments on to onRequestPermissionsResult, which closes the activity when any permission was
 * refused.
 */
package com.calvira.dradavo.utils.measure;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import java.util.ArrayList;
import java.util.List;

/**
 * 测量工具的运行时权限申请
 */
public class PermissionUtils {
    public static final int REQUEST_CODE = 0x2001;

    /**
     * 申请尚未授予的权限
     */
    public static void requestPermissions(Activity activity, String[] permissions) {
        // Collects only the permissions that are not granted yet, so granted ones are never asked
        // for again.
        List<String> missing = new ArrayList<>();
        for (String permission : permissions) {
            if (ContextCompat.checkSelfPermission(activity, permission) != PackageManager.PERMISSION_GRANTED) {
                missing.add(permission);
            }
        }
        // When everything is already granted, no request is made and no result callback follows.
        if (!missing.isEmpty()) {
            ActivityCompat.requestPermissions(activity, missing.toArray(new String[0]), REQUEST_CODE);
        }
    }

    /**
     * 有权限被拒绝时提示并关闭界面
     */
    public static void onRequestPermissionsResult(Activity activity, int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode != REQUEST_CODE) {
            return;
        }
        // One refusal is enough to close the screen; an empty grantResults array, as Android
        // reports for a cancelled request, leaves the activity open.
        for (int result : grantResults) {
            if (result != PackageManager.PERMISSION_GRANTED) {
                Toast.makeText(activity, "没有相机权限，无法测量", Toast.LENGTH_LONG).show();
                activity.finish();
                return;
            }
        }
    }
}
