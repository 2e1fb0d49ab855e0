/*
 * Explains denied permissions and hands the user's choice back to the caller. The caller sets the
 * permission list and a listener before the view is built. The text shows a fixed message followed
 * by that list. Either button closes the dialog first and then notifies the listener, which
 * decides what happens next.
 */
package cn.dradavo.mapzone.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;

import cn.dradavo.mapzone.R;

/**
 * 权限申请被拒绝后的说明框：列出未授予的权限，"去设置"交给监听器打开系统设置，"取消"交给监听器重新检查。
 */
public class PermissionDetailDialogFragment extends DialogFragment {

    /**
     * Confirm is meant to open system settings and cancel to recheck permissions; the dialog
     * itself does neither.
     */
    public interface OnDialogActionListener {
        void onConfirm();

        void onCancel();
    }

    /**
     * Starts empty, so without a setter call the text is just the message and a newline.
     */
    private String permissionText = "";
    private OnDialogActionListener listener;

    public void setPermissionText(String permissionText) {
        this.permissionText = permissionText;
    }

    public void setListener(OnDialogActionListener listener) {
        this.listener = listener;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Back presses and outside taps are ignored, so only the two buttons can close the dialog.
        setCancelable(false);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_permission_detail_dialog, container, false);
        TextView contentView = root.findViewById(R.id.tv_content);
        // Read once when the view is built, so setPermissionText must be called before the dialog
        // is shown.
        contentView.setText(getString(R.string.permission_denied_message) + "\n" + permissionText);
        root.findViewById(R.id.tv_sure).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
                // The listener is optional; without one, either button just closes the dialog.
                if (listener != null) {
                    listener.onConfirm();
                }
            }
        });
        root.findViewById(R.id.tv_cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
                if (listener != null) {
                    listener.onCancel();
                }
            }
        });
        return root;
    }
}
