/*
 * Shows a dialog that explains the app's permissions when it starts. Confirm asks the system for
 * them, and cancel finishes the host activity. Permissions and request code are saved to instance
 * state and restored in onCreate. The activity falls back to the host after recreation. On Android
 * 11 and above, a missing all-files access grant sends the user to its settings page instead of
 * starting the runtime request.
 */
package cn.dradavo.mapzone.fragment;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.Settings;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.app.ActivityCompat;
import androidx.fragment.app.DialogFragment;

import cn.dradavo.mapzone.R;

/**
 * 启动时的权限说明框：确认后向系统申请权限（结果回到 activity 的 onRequestPermissionsResult），
 * Android 11 及以上缺少"所有文件访问"权限时先打开该权限的设置页。
 */
public class PermissionRequestDialogFragment extends DialogFragment {
    /**
     * Used to start the request and the settings page and to finish on cancel.
     */
    private Activity activity;
    private String[] permissions;
    /**
     * Defaults to zero if never set; the host matches it in onRequestPermissionsResult.
     */
    private int requestCode;

    public void setActivity(Activity activity) {
        this.activity = activity;
    }

    public void setPermissions(String[] permissions) {
        this.permissions = permissions;
    }

    public void setRequestCode(int requestCode) {
        this.requestCode = requestCode;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setCancelable(false);
        // After recreation the setter has not run again, so the hosting activity takes its place.
        if (activity == null) {
            activity = getActivity();
        }
        if (savedInstanceState != null) {
            permissions = savedInstanceState.getStringArray("permissions");
            // The current value is the default, so a missing key keeps whatever was set before.
            requestCode = savedInstanceState.getInt("requestCode", requestCode);
        }
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putStringArray("permissions", permissions);
        outState.putInt("requestCode", requestCode);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_permission_request_dialog, container, false);
        root.findViewById(R.id.tv_sure).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
                requestPermissions();
            }
        });
        root.findViewById(R.id.tv_cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
                // Declining ends the host activity, so the app does not continue without
                // permissions.
                activity.finish();
            }
        });
        return root;
    }

    private void requestPermissions() {
        // API level 30 and above: without all-files access, this tap opens only the settings page,
        // and the runtime request is not made until confirm is tapped again.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R && !Environment.isExternalStorageManager()) {
            Intent intent = new Intent(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION);
            intent.setData(Uri.parse("package:" + activity.getPackageName()));
            activity.startActivity(intent);
            return;
        }
        // The result is delivered to the activity's onRequestPermissionsResult, not to this
        // dialog.
        ActivityCompat.requestPermissions(activity, permissions, requestCode);
    }
}
