package main.com.mapzone_utils_camera.camera.util;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;

import androidx.core.content.ContextCompat;

/**
 * 权限工具
 */
public class PermissionUtils {

    /**
     * 判断是否有录音权限
     *
     * @param context 上下文
     * @return true:             已授予录音权限，false:             未授予录音权限
     */
    public static boolean hasRecordAudioPermission(Context context) {
        // check this dangerous permission
        return ContextCompat.checkSelfPermission(context, Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED;
    }

}
