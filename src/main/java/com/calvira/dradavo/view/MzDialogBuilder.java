/*
 * An AlertDialog.Builder that puts all content into one inflated container layout. The standard
 * setMessage, setView and button setters are redirected to methods that fill views inside that
 * container. A type code chooses which button row is shown. Buttons are wired either by
 * setPositiveButtonText and setNegativeButtonText, whose handlers use the dialog that create
 * stores, or by setButtonListeners, which replaces those handlers with one listener. Every create
 * also records the new dialog in DialogUtils.currentDialog.
 */
package com.calvira.dradavo.view;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.calvira.R;

/**
 * 提示框建造器，设置message后会隐藏自定义内容区域
 *                                                   title ==> dialog_title_tv
 *                                                   message ==> dialog_message_tv
 *                                                   custom ==> dialog_content_ll / dialog_content_sv
 *                                                   PositiveButton ==> dialog_sure
 *                                                   NegativeButton ==> dialog_cancel
 */
public class MzDialogBuilder extends AlertDialog.Builder {
    /**
     * 空监听器，默认使用
     */
    private DialogInterface.OnClickListener emptyListener = new DialogInterface.OnClickListener() {
        // An empty listener that also serves as a marker: create compares the button listeners
        // with it by identity to learn whether any button setter ran.
        @Override
        public void onClick(DialogInterface dia, int which) {

        }
    };
    /**
     * 提示框行为监听器
     */
    private DialogInterface.OnClickListener positiveListener = emptyListener;
    /**
     * Set by setNegativeButtonText; null is allowed and counts as set.
     */
    private DialogInterface.OnClickListener negativeListener = emptyListener;
    /**
     * 提示框容器视图
     */
    private final View container;

    /**
     * 提示框
     */
    private AlertDialog dialog;

    /**
     * Type 1 shows only the single sure row and type 2 hides both button rows; any other value,
     * such as 0, shows the sure-and-cancel row. The container is inflated once, and every later
     * setter looks up its children there.
     */
    public MzDialogBuilder(Context context, String title, int type) {
        super(context);
        LayoutInflater inflater = LayoutInflater.from(context);
        container = inflater.inflate(R.layout.mz_dialog_container_view, null);
        TextView dialogTitleTv = (TextView) container.findViewById(R.id.dialog_title_tv);
        if (type == 1) {
            container.findViewById(R.id.dialog_sure_and_cancel_ll).setVisibility(View.GONE);
            container.findViewById(R.id.dialog_only_sure_ll).setVisibility(View.VISIBLE);
        } else if (type == 2) {
            container.findViewById(R.id.dialog_sure_and_cancel_ll).setVisibility(View.GONE);
            container.findViewById(R.id.dialog_only_sure_ll).setVisibility(View.GONE);
        } else {
            container.findViewById(R.id.dialog_sure_and_cancel_ll).setVisibility(View.VISIBLE);
            container.findViewById(R.id.dialog_only_sure_ll).setVisibility(View.GONE);
        }
        // A null or empty title hides the title view.
        if (!TextUtils.isEmpty(title)) {
            dialogTitleTv.setText(title);
        } else {
            dialogTitleTv.setVisibility(View.GONE);
        }
        // 添加提示框的容器视图
        super.setView(container);
        // Callers that want a modal dialog call setCancelable(false) after construction.
        setCancelable(true);
    }

    @Override
    public AlertDialog create() {
        // The dialog is stored for the button handlers only when a positive or negative listener
        // was set before this call. A button setter called after create would leave the handler's
        // dialog reference null.
        AlertDialog dialog = super.create();
        if (positiveListener != emptyListener || negativeListener != emptyListener) {
            // 添加了相应的按钮监听器，需将相关引用保留
            this.dialog = dialog;
        }
        // Callers that want outside-touch cancelling must enable it again after create.
        dialog.setCanceledOnTouchOutside(false);
        DialogUtils.currentDialog = dialog;
        return dialog;
    }

    /**
     * The overrides below send the platform builder's setters to this class's container-based
     * versions.
     */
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
    public AlertDialog.Builder setView(View view) {
        return setCustomView(view);
    }

    /**
     * 增加内容显示view
     *
     * @param resourceId 增加的view
     * @param scrollView 是否要加入slrollView中,true：是  false：否
     * @return MzDialogBuilder
     */
    public MzDialogBuilder addContentView(View resourceId, boolean scrollView) {
        // Without scrolling the view joins dialog_content_ll, which setMessageText hides. With
        // scrolling it goes into dialog_content_sv, which is made visible here and is not hidden
        // by setMessageText. ViewGroup.addView throws if the view already has a parent.
        if (resourceId != null) {
            if (!scrollView) {
                LinearLayout contentView = (LinearLayout) container.findViewById(R.id.dialog_content_ll);
                contentView.addView(resourceId);
            } else {
                ScrollView contentView = (ScrollView) container.findViewById(R.id.dialog_content_sv);
                contentView.setVisibility(View.VISIBLE);
                contentView.addView(resourceId);
            }
        }
        return this;
    }


    /**
     * 设置确定按钮的文字
     *
     * @param sureText 确定按钮的文字
     * @return 提示框构造器中间类
     */
    public MzDialogBuilder setSureText(String sureText) {
        // Changes only dialog_sure; an empty text keeps the layout's default label.
        TextView cancelButton = (TextView) container.findViewById(R.id.dialog_sure);
        if (!TextUtils.isEmpty(sureText)) {
            cancelButton.setText(sureText);
        }
        return this;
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
     * 设置提示框的自定义显示样式
     *
     * @param view 自定义的样式视图
     * @return 提示框构造器中间类
     */
    public MzDialogBuilder setCustomView(View view) {
        // A custom view added here stays hidden if a message is also set, in either order, because
        // setMessageText hides this layout.
        if (view != null) {
            LinearLayout contentView = (LinearLayout) container.findViewById(R.id.dialog_content_ll);
            contentView.addView(view);
        }
        return this;
    }

    /**
     * 设置提示框的消息内容
     *
     * @param messageId 消息内容对应的id
     * @return 提示框构造器中间类
     */
    public MzDialogBuilder setMessageRes(int messageId) {

        // getText keeps any styling stored in the string resource.
        return setMessageText(getContext().getResources().getText(messageId));
    }

    /**
     * 设置提示框的取消按钮显示和点击事件
     *
     * @param textId   显示文字的id
     * @param listener 点击事件监听器
     * @return 提示框构造器中间类
     */
    public MzDialogBuilder setNegativeButtonRes(int textId, DialogInterface.OnClickListener listener) {
        return setNegativeButtonText(getContext().getResources().getText(textId), listener);
    }

    /**
     * 设置提示框的确定按钮显示和点击事件
     *
     * @param textId   显示文字的id
     * @param listener 点击事件监听器
     * @return 提示框构造器中间类
     */
    public MzDialogBuilder setPositiveButtonRes(int textId, DialogInterface.OnClickListener listener) {
        return setPositiveButtonText(getContext().getResources().getText(textId), listener);
    }

    /**
     * 设置提示框的消息内容
     *
     * @param message 消息内容
     * @return 提示框构造器中间类
     */
    public MzDialogBuilder setMessageText(CharSequence message) {
        // Hides the custom content area and shows the scrolling message area.
        container.findViewById(R.id.dialog_content_ll).setVisibility(View.GONE);
        container.findViewById(R.id.dialog_message_sv).setVisibility(View.VISIBLE);
        TextView messageTv = (TextView) container.findViewById(R.id.dialog_message_tv);
        messageTv.setText(message);
        return this;
    }

    /**
     * 设置提示框的取消按钮显示和点击事件
     *
     * @param text     显示文字
     * @param listener 点击事件监听器
     * @return 提示框构造器中间类
     */
    public MzDialogBuilder setNegativeButtonText(CharSequence text, DialogInterface.OnClickListener listener) {
        TextView cancelButton = (TextView) container.findViewById(R.id.dialog_cancel);
        if (!TextUtils.isEmpty(text)) {
            cancelButton.setText(text);
        }
        // The dialog is dismissed after the listener even when the listener is null.
        this.negativeListener = listener;
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (negativeListener != null) {
                    // which receives the view id, not DialogInterface.BUTTON_NEGATIVE.
                    negativeListener.onClick(dialog, v.getId());
                }
                dialog.dismiss();
            }
        });
        return this;
    }

    /**
     * 设置提示框的确定按钮显示和点击事件
     *
     * @param text     显示文字
     * @param listener 点击事件监听器
     * @return 提示框构造器中间类
     */
    public MzDialogBuilder setPositiveButtonText(CharSequence text, DialogInterface.OnClickListener listener) {
        TextView sureButton = (TextView) container.findViewById(R.id.dialog_sure);
        if (!TextUtils.isEmpty(text)) {
            sureButton.setText(text);
        }
        this.positiveListener = listener;
        // A non-null listener must dismiss the dialog itself; only a null listener makes the
        // button close it.
        View.OnClickListener sureClick = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (positiveListener != null) {
                    positiveListener.onClick(dialog, v.getId());
                } else {
                    dialog.dismiss();
                }
            }
        };
        sureButton.setOnClickListener(sureClick);
        // Both sure views share this handler, so the confirm action works whichever button row the
        // type shows.
        container.findViewById(R.id.dialog_sure_btn).setOnClickListener(sureClick);
        return this;
    }

    /**
     * 为提示框的按钮设置共有的点击时间监听器
     *
     * @param listener 按钮点击事件的监听器
     */
    public void setButtonListeners(View.OnClickListener listener) {
        // Replaces the handlers from the positive and negative setters on all three button views;
        // DialogUtils calls this after create so the listener can be given the created dialog.
        container.findViewById(R.id.dialog_cancel).setOnClickListener(listener);
        container.findViewById(R.id.dialog_sure).setOnClickListener(listener);
        container.findViewById(R.id.dialog_sure_btn).setOnClickListener(listener);

    }

    /**
     * 对外暴露设置取消按钮的内容的方法
     *
     * @param cancelText 取消按钮的内容
     * @return 提示框构造器中间类
     */
    public MzDialogBuilder setCancelText(String cancelText) {
        // An empty text keeps the layout's default cancel label.
        TextView cancelButton = (TextView) container.findViewById(R.id.dialog_cancel);
        if (!TextUtils.isEmpty(cancelText)) {
            cancelButton.setText(cancelText);
        }
        return this;
    }
}
