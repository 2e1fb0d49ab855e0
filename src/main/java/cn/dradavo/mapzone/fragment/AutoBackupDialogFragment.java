/*
 * Shows a dialog that asks the user whether to turn on automatic data backup. The layout is
 * inflated and filled in onCreateView, and both buttons share one click listener. Either button
 * stores the choice as a boolean setting, notifies the optional confirm listener and dismisses the
 * dialog. onStart centres and sizes the window, blocks touches outside it and swallows the back
 * key, so the user can leave it only through the two buttons. show is overridden to add the
 * fragment through its own transaction.
 */
package cn.dradavo.mapzone.fragment;

import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import cn.dradavo.mapzone.R;
import com.calvira.dradavo.util.MapSettings;

public class AutoBackupDialogFragment extends DialogFragment {
    private TextView titleView;
    private TextView contentView;
    private TextView cancelButton;
    private TextView sureButton;


    /**
     * Called after either button is pressed. It carries no value, so a listener that needs the
     * user's choice reads the "autobackup_is_open_data" setting, which is already written by then.
     */
    public interface OnConfirmListener {
        void onConfirm();
    }

    private OnConfirmListener confirmListener;
    /**
     * One handler serves both buttons and picks the branch by view id. In each branch the setting
     * is saved before the listener runs and before dismiss.
     */
    private View.OnClickListener buttonClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (v.getId() == R.id.tv_sure) {
                MapSettings.getInstanceNoContext().saveBoolean("autobackup_is_open_data",true);
                if (confirmListener != null) {
                    confirmListener.onConfirm();
                }
                dismiss();

            } else if (v.getId() == R.id.tv_cancel) {
                // Cancel stores false but still calls onConfirm, so the listener fires for both
                // answers.
                MapSettings.getInstanceNoContext().saveBoolean("autobackup_is_open_data",false);
                if (confirmListener != null) {
                    confirmListener.onConfirm();
                }
                dismiss();
            }
        }
    };

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_show_autobackup_dialog, container, false);

        this.initView(root);
        this.fillContent();

        return root;
    }

    private void initView(View root) {
        titleView = root.findViewById(R.id.tv_title);
        contentView = root.findViewById(R.id.tv_content);
        cancelButton = root.findViewById(R.id.tv_cancel);
        sureButton = root.findViewById(R.id.tv_sure);
    }

    /**
     * Needs initView to have run first, because it writes into the four view fields.
     */
    private void fillContent() {
        String appName = getResources().getString(R.string.app_name);
        titleView.setText(appName + "-数据自动备份提醒");

        String msg = getResources().getString(R.string.auto_backup_message);
        // The placeholder text in the message resource is swapped for the app name. If the
        // resource has no placeholder, the message is shown unchanged.
        msg = msg.replace("应用名", "" + appName);
        contentView.setText(msg);

        cancelButton.setOnClickListener(buttonClickListener);
        sureButton.setOnClickListener(buttonClickListener);
    }

    @Override
    public void onStart() {
        super.onStart();
        configureWindow();
    }

    /**
     * Runs from onStart, after the dialog and its window exist.
     */
    private void configureWindow() {
        Window window = getDialog().getWindow();
        window.setGravity(Gravity.CENTER);
        window.getDecorView().setPadding(0, 0, 0, 0);
        window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        window.setDimAmount(0.2f);

        WindowManager.LayoutParams params = window.getAttributes();
        DisplayMetrics metrics = getResources().getDisplayMetrics();
        int width = (int) (360 * metrics.density);
        // The width is the larger of 360dp and half the screen width. At density 2.0, 360dp is
        // 720px. On a 1080px-wide screen, half is 540, so the width is 720. On a 1800px-wide
        // screen, half is 900, so the width is 900.
        params.width = Math.max(width, metrics.widthPixels / 2);
        params.height = WindowManager.LayoutParams.WRAP_CONTENT;
        getDialog().setCanceledOnTouchOutside(false);
        window.setAttributes(params);
        // Clearing both focus flags lets the window take focus and input. The soft input mode then
        // asks for the keyboard to be shown.
        window.clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
        window.clearFlags(WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
        window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);

        Dialog dialog = getDialog();
        dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog,
                                 int keyCode, KeyEvent event) {
                // Returning true consumes the back key, so it cannot close the dialog. Every other
                // key is left to default handling.
                if (keyCode == KeyEvent.KEYCODE_BACK) {
                    return true;
                } else {
                    return false; // 默认返回 false
                }
            }
        });
    }

    /**
     * Adds the fragment with a plain commit. As with any commit, calling it after the host has
     * saved its state throws.
     */
    @Override
    public void show(FragmentManager manager, String tag) {
        FragmentTransaction ft = manager.beginTransaction();
        ft.add(this, tag);
        ft.commit();
    }

    /**
     * May be left unset or set to null, since the click handler checks for null before calling it.
     */
    public void setOnConfirmListener(OnConfirmListener confirmListener) {
        this.confirmListener = confirmListener;
    }
}
