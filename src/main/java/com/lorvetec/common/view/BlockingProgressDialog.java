/*
 * Shows a full-screen, non-cancelable dialog with a single message line. The constructor stretches
 * the window to match the parent, then calls its own setCanceledOnTouchOutside override with
 * false. That call also installs a key listener that swallows the back key and turns cancelling
 * off. Passing true later removes the listener and makes the dialog cancelable again.
 */
package com.lorvetec.common.view;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import com.lorvetec.common.R;

public class BlockingProgressDialog extends Dialog {

    private final TextView messageView;

    public BlockingProgressDialog(Context context, String message) {
        super(context, R.style.ProgressDialog);
        setContentView(R.layout.dialog_progress_common_dialog_layout);
        messageView = (TextView) findViewById(R.id.tv_message_progress_dialog);

        Window window = getWindow();
        window.setGravity(Gravity.CENTER);
        window.getDecorView().setPadding(0, 0, 0, 0);
        WindowManager.LayoutParams params = window.getAttributes();
        params.width = WindowManager.LayoutParams.MATCH_PARENT;
        params.height = WindowManager.LayoutParams.MATCH_PARENT;
        window.setAttributes(params);

        // keyListener is a field initializer, so it is already assigned when the constructor body
        // reaches this call.
        setCanceledOnTouchOutside(false);

        setMessage(message);

    }

    public void setMessage(String message) {
        messageView.setText(message);
    }

    @Override
    public void setCanceledOnTouchOutside(boolean cancel) {
        // Touch-outside, back-key and general cancel behaviour are switched together, so one call
        // keeps the three consistent.
        if (cancel) {
            setOnKeyListener(null);
            setCancelable(true);
        } else {
            setOnKeyListener(keyListener);
            setCancelable(false);
        }
        super.setCanceledOnTouchOutside(cancel);
    }

    private OnKeyListener keyListener = new OnKeyListener() {

        public boolean onKey(DialogInterface dialog, int keyCode,
                             KeyEvent event) {
            //Keycode Back Key. return true and eat it.
            if ((keyCode == KeyEvent.KEYCODE_BACK)
                    && event.getRepeatCount() == 0) {
                return true;
            } else {
                return false;
            }
        }

    };

    public void dismissIfShowing() {
        // Guards dismiss so callers may use this whether or not show() was ever called.
        if (isShowing()) {
            dismiss();
        }
    }

}
