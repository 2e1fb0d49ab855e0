/*
 * Builds an AlertDialog whose whole body is an inflated container layout, instead of the
 * platform's own title, message and button areas. The standard setMessage, setView and button
 * setters are overridden to route into the container: messages go to its message scroll view,
 * custom views go into its content layout, and button text and handlers go onto its own buttons.
 * Handlers are stored in fields and read at click time through the dialog kept by create(), so
 * buttons should be configured before create() is called. The constructor's mode chooses between a
 * single confirm button and a confirm/cancel pair.
 */
package com.lorvetec.common.form2;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lorvetec.common.R;

/**
 * 封装统一界面样式弹窗
 * 方法使用与Dialog Builder一致
 */
public class ContainerDialogBuilder extends AlertDialog.Builder {

    private final View container;
    /**
     * Every button handler uses this dialog to report clicks and to dismiss; it is only assigned
     * in create().
     */
    private AlertDialog dialog;
    private DialogInterface.OnClickListener listenerConfirm;
    private DialogInterface.OnClickListener listenerCancel;
    /**
     * A no-op placeholder that starts as the value of both listeners, so create() can tell whether
     * any button listener was set.
     */
    private DialogInterface.OnClickListener listenerNoMatter = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
        }
    };

    public ContainerDialogBuilder(Context context, String title, int mode) {
        super(context);

        listenerConfirm = listenerCancel = listenerNoMatter;
        container = LayoutInflater.from(context).inflate(R.layout.mz_dialog_container_view, null);
        TextView titleTV = container.findViewById(R.id.dialog_title_tv);

        // Mode 1 shows the single-button row used by setConfirmButton; every other value shows the
        // confirm/cancel row used by the positive and negative setters.
        if (mode == 1) {
            container.findViewById(R.id.dialog_sure_and_cancel_ll).setVisibility(View.GONE);
            container.findViewById(R.id.dialog_only_sure_ll).setVisibility(View.VISIBLE);
        } else {
            container.findViewById(R.id.dialog_sure_and_cancel_ll).setVisibility(View.VISIBLE);
            container.findViewById(R.id.dialog_only_sure_ll).setVisibility(View.GONE);
        }


        // A null or empty title hides the title view rather than leaving a blank line.
        if (!TextUtils.isEmpty(title)) titleTV.setText(title);
        else titleTV.setVisibility(View.GONE);
        // Calls super directly, because this class's own setView adds views into the container and
        // would nest the container inside itself.
        super.setView(container);
        setCancelable(true);
    }

    @Override
    public AlertDialog.Builder setMessage(int messageId) {
        return setMessageRes(messageId);
    }

    @Override
    public AlertDialog.Builder setNegativeButton(int textId, DialogInterface.OnClickListener listener) {
        return setNegativeButtonRes(textId, listener);
    }

    @Override
    public AlertDialog.Builder setPositiveButton(int textId, DialogInterface.OnClickListener listener) {
        return setPositiveButtonRes(textId, listener);
    }

    @Override
    public AlertDialog create() {
        AlertDialog dialog = super.create();
        // The dialog is stored only when some listener other than the placeholder was set;
        // otherwise this.dialog keeps its previous value, which the button handlers then use.
        if (this.listenerConfirm != listenerNoMatter || this.listenerCancel != listenerNoMatter)
            this.dialog = dialog;
        // Outside touches never close the dialog; the back key still can, unless
        // setCancelable(false) is called after the constructor's setCancelable(true).
        dialog.setCanceledOnTouchOutside(false);
        return dialog;
    }

    @Override
    public AlertDialog.Builder setView(View view) {
        return setCustomView(view);
    }

    @Override
    public AlertDialog.Builder setMessage(CharSequence message) {
        return setMessageText(message);
    }

    @Override
    public AlertDialog.Builder setNegativeButton(CharSequence text, DialogInterface.OnClickListener listener) {
        return setNegativeButtonText(text, listener);
    }

    @Override
    public AlertDialog.Builder setPositiveButton(CharSequence text, DialogInterface.OnClickListener listener) {
        return setPositiveButtonText(text, listener);
    }

    /**
     * Each call appends another child to the content layout, so views pile up; a null view is
     * ignored.
     */
    public ContainerDialogBuilder setCustomView(View view) {
        if (view != null) {
            LinearLayout contentLL = container.findViewById(R.id.dialog_content_ll);
            contentLL.addView(view);
        }
        return this;
    }

    public ContainerDialogBuilder setMessageRes(int messageId) {
        return setMessageText(getContext().getResources().getText(messageId));
    }

    public ContainerDialogBuilder setNegativeButtonRes(int textId, DialogInterface.OnClickListener listener) {
        return setNegativeButtonText(getContext().getResources().getText(textId), listener);
    }

    public ContainerDialogBuilder setPositiveButtonRes(int textId, DialogInterface.OnClickListener listener) {
        return setPositiveButtonText(getContext().getResources().getText(textId), listener);
    }

    public ContainerDialogBuilder setMessageText(CharSequence text) {
        // The message and the custom content share one space: showing the message hides the
        // content layout, and setCustomView does not make it visible again.
        container.findViewById(R.id.dialog_content_ll).setVisibility(View.GONE);
        container.findViewById(R.id.dialog_message_sv).setVisibility(View.VISIBLE);
        TextView textView = container.findViewById(com.calvira.R.id.dialog_message_tv);
        textView.setText(text);
        return this;
    }

    public ContainerDialogBuilder setNegativeButtonText(CharSequence text, DialogInterface.OnClickListener listener) {
        TextView textView = container.findViewById(R.id.dialog_cancel);
        // Empty text keeps the label that the layout already has.
        if (!TextUtils.isEmpty(text)) textView.setText(text);
        listenerCancel = listener;
        textView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The cancel handler always dismisses after calling the listener, so listeners
                // need not dismiss, and a null listener still closes the dialog.
                if (listenerCancel != null) {
                    listenerCancel.onClick(dialog, v.getId());
                }
                dialog.dismiss();
            }
        });
        return this;
    }

    public ContainerDialogBuilder setPositiveButtonText(CharSequence text, DialogInterface.OnClickListener listener) {
        TextView textView = container.findViewById(R.id.dialog_sure);
        if (!TextUtils.isEmpty(text)) textView.setText(text);
        listenerConfirm = listener;
        textView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Unlike cancel, a non-null confirm listener must dismiss the dialog itself; the
                // dialog closes on its own only when the listener is null.
                if (listenerConfirm != null) {
                    listenerConfirm.onClick(dialog, v.getId());
                } else
                    dialog.dismiss();
            }
        });
        return this;
    }

    /**
     * Targets the button in the single-button row shown for mode 1. It shares listenerConfirm with
     * setPositiveButtonText, so whichever is called last decides the handler that create() sees.
     */
    public ContainerDialogBuilder setConfirmButton(String text, DialogInterface.OnClickListener listener) {
        Button button = container.findViewById(R.id.dialog_sure_btn);
        if (!TextUtils.isEmpty(text)) button.setText(text);
        listenerConfirm = listener;
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listenerConfirm != null) {
                    listenerConfirm.onClick(dialog, v.getId());
                } else
                    dialog.dismiss();
            }
        });
        return this;
    }
}
