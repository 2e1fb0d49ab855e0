/*
 * Static entry points that build, wire and show the app's dialogs through MzDialogBuilder. Most
 * builders follow the same order: construct with a type code (1 for a single sure button, 0 for
 * sure and cancel), fill message or view and texts, call create, then replace every button handler
 * with a DialogClickListener that holds the created dialog, and show. Many overloads only delegate
 * with default arguments. Because create records each dialog in currentDialog, closeCurrent can
 * dismiss the most recent one. ClickHandler carries the button callback and routes its exceptions
 * to the error handling of its base class.
 */
package com.calvira.dradavo.view;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.widget.Toast;

import com.calvira.R;
import com.calvira.dradavo.error.ErrorAwareBase;
import com.calvira.dradavo.util.MapSettings;

/**
 * 提示框工具类，为所有的提示框构建提供方便的入口，并对提示框做统一管理。
 */
public class DialogUtils {

    // 提示框工具类实例
    private static DialogUtils instance = new DialogUtils();

    /**
     * The only instance is the static one returned by the deprecated getInstance; the instance
     * methods use no instance state.
     */
    private DialogUtils(){}

    @Deprecated
    public static DialogUtils getInstance() {
        return instance;
    }


    public static void showLongToast(Context context, String message) {
        Toast.makeText(context, message, Toast.LENGTH_LONG).show();
    }

    public static void showShortToast(Context context, String message) {
        Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
    }

    /**
     * 显示一个带有确定和取消按钮的消息提示框
     *
     * @param context 提示框所在的activity
     * @param title   提示框标题
     * @param msg     提示框内容
     */
    public void showConfirmDialog(Context context, final String title, final String msg,
                                  final String compeleteText, final com.calvira.dradavo.listener.DialogClickListener compeleteListener, final String cancelText, final com.calvira.dradavo.listener.DialogClickListener cancelListener, boolean canceldTouchOutside) {
        // Unlike the other builders, this one keeps MzDialogBuilder's own button handlers. Cancel
        // calls its listener and then dismisses; confirm calls its listener and dismisses only
        // when that listener is null.
        MzDialogBuilder builder = new MzDialogBuilder(context, title, 0);
        builder.setMessageText(msg);
        builder.setPositiveButtonText(compeleteText, compeleteListener);
        builder.setNegativeButtonText(cancelText, cancelListener);
        builder.setCancelable(canceldTouchOutside);
        AlertDialog dialog = builder.create();
        // Needed because create forces outside-touch cancelling off.
        dialog.setCanceledOnTouchOutside(canceldTouchOutside);
        dialog.show();
    }


    /**
     * 显示一个带按钮点击事件的自定义View提示框
     *
     * @param context  提示框所在的activity
     * @param view     自定义的View
     * @param listener 提示框按钮监听器
     * @return 新创建的提示框
     */
    public static AlertDialog showViewDialog(Context context, View view, String title, final ClickHandler listener) {
        // Null button texts keep the layout's default texts, and cancel closes the dialog without
        // calling the handler.
        return showViewDialogWithButtons(context, view, title, null, null, listener);
    }

    /**
     * 显示确定和取消提示框
     */
    public static AlertDialog showMessageDialogWithCallback(Context context, String title, String msg, ClickHandler listener) {
        // Empty strings keep the default button texts, because the builder skips empty text.
        return showTwoButtonDialog(context, title, msg, "", "", listener);
    }

    public static AlertDialog showMessageDialog(Context context, String message) {
        // The title is the user id from MapSettings; an empty or null id hides the title view.
        return showMessageWithTitle(context, getDefaultTitle(), message);
    }

    public static AlertDialog showMessageWithTitle(Context context, String title, String msg) {
        // A null listener leaves DialogClickListener with no callbacks, so the button just
        // dismisses the dialog.
        return showMessageDialogWithListener(context, title, msg, null);
    }

    /**
     * 显示自定义View提示框
     *
     * @param context    提示框所在的activity
     * @param view       自定义的视图
     * @param title      提示框的标题
     * @param cancelText 取消按钮的内容
     * @param sureText   完成按钮的内容
     * @param listener    按钮点击处理对象
     * @return 创建的提示框
     */
    public static AlertDialog showViewDialogWithButtons(Context context, View view, String title, String cancelText, String sureText, ClickHandler listener) {
        MzDialogBuilder builder = new MzDialogBuilder(context, title, 0);
        builder.setCustomView(view);
        builder.setCancelText(cancelText);
        builder.setSureText(sureText);
        // With cancelable false and outside touch disabled by create, only a button can close this
        // dialog.
        builder.setCancelable(false);
        AlertDialog dialog = builder.create();
        // Installed after create so the listener holds the dialog; cancel dismisses without
        // calling the handler, while sure calls the handler and leaves closing to it.
        builder.setButtonListeners(new DialogClickListener(listener, dialog));
        dialog.show();
        return dialog;
    }

    /**
     * 显示不带点击事件，只需要用户去关闭的自定义提示框
     *
     * @param context         提示框所在的activity
     * @param view            自定义提示框的内容
     * @param enableDismissed 点击外侧，提示框是否消失
     * @return 创建的提示框
     */
    public static AlertDialog showViewDialogOnly(Context context, View view,
                                                 boolean enableDismissed) {
        // Type 1 shows only the sure button, which dismisses because the listener has no
        // callbacks.
        MzDialogBuilder builder = new MzDialogBuilder(context, getDefaultTitle(),
                1);
        builder.setCustomView(view);
        builder.setCancelable(enableDismissed);
        AlertDialog dialog = builder.create();
        // view类型不需要按钮点击回调
        builder.setButtonListeners(new DialogClickListener(dialog));
        // Re-applied because create switched outside-touch cancelling off.
        dialog.setCanceledOnTouchOutside(enableDismissed);
        dialog.show();
        return dialog;
    }

    /**
     * 显示一个确定/确定和取消提示框的消息类型提示框
     *
     * @param context    提示框所在的activity
     * @param title      提示框的标题
     * @param message    提示的消息内容
     * @param onlySure   是否只显示确定按钮
     * @param listener 提示框点击事件回调
     * @return 创建的提示框
     */
    public static AlertDialog showMessageDialogOptional(Context context, String title, String message, boolean onlySure, ClickHandler listener) {
        // callbackOnCancel true means the listener also hears the cancel click before the dialog
        // is dismissed.
        MzDialogBuilder builder = new MzDialogBuilder(context, title, onlySure ? 1 : 0);
        builder.setMessageText(message);
        AlertDialog dialog = builder.create();
        builder.setButtonListeners(new DialogClickListener(listener, dialog, true));
        dialog.show();
        return dialog;
    }

    /**
     * 显示一个带有取消和确定俩个按钮的消息提示框
     */
    public static AlertDialog showTwoButtonDialog(Context context, String title, String message, String cancelText, String sureText, ClickHandler listener) {
        // The dialog stays open after the sure button unless the listener dismisses it.
        MzDialogBuilder builder = new MzDialogBuilder(context, title,
                0);
        builder.setMessageText(message);
        builder.setCancelText(cancelText);
        builder.setSureText(sureText);
        builder.setCancelable(false);
        AlertDialog dialog = builder.create();
        builder.setButtonListeners(new DialogClickListener(listener, dialog, true));
        dialog.show();
        return dialog;
    }

    /**
     * 显示一个确定提示框
     *
     * @param context  提示框所在的activity
     * @param title    提示框标题
     * @param msg      提示框内容
     */
    public static AlertDialog showMessageDialogWithListener(Context context, String title, String msg, final com.calvira.dradavo.listener.DialogClickListener listener) {
        MzDialogBuilder builder = new MzDialogBuilder(context, title,
                1);
        builder.setMessageText(msg);
        builder.setCancelable(false);
        AlertDialog dialog = builder.create();
        // listener is a listener.DialogClickListener, so this call resolves to the
        // DialogInterface.OnClickListener constructor.
        builder.setButtonListeners(new DialogClickListener(listener, dialog));
        dialog.show();
        return dialog;
    }

    /**
     * 显示一个自定义的提示框，可以采用它的默认回调方法，都不需要传
     *
     * @param context 弹出提示框的Context对象
     * @param title   提示框的标题
     * @param view    自定义的view内容
     * @return 创建的提示框对象
     */
    public static AlertDialog showViewDialogWithTitle(Context context, String title, View view) {
        // One button and a null listener, so the button only closes the dialog.
        return showViewDialogWithCallback(context, title, true, null, view);
    }
    /**
     * 显示一个自定义的提示框，可以采用它的默认回调方法,可自定义显示的view是否可滚动
     *
     * @param context 弹出提示框的Context对象
     * @param title   提示框的标题
     * @param view    自定义的view内容
     * @param isScrollView  自定义是否对自定义view（xml定义的）进行滚动
     * @return 创建的提示框对象
     */
    public static AlertDialog showScrollableViewDialog(Context context, String title, View view,boolean isScrollView) {
        return showViewDialogWithOptions(context, title, true, null, view,isScrollView);
    }
    /**
     * 可选择确定可选择全要的自定义提示框
     *
     * @param context 弹出提示框的Context对象
     * @param title   提示框的标题
     * @param onyOneButton 是否是只有一个按钮
     * @param listener    点击监听器，可以为null
     * @param view    自定义的view内容
     * @param isScrollView  自定义是否对自定义view（xml定义的）进行滚动
     * @return 创建的提示框对象
     */
    public static AlertDialog showViewDialogWithOptions(Context context, String title, boolean onyOneButton,final ClickHandler listener, View view,boolean isScrollView) {
        MzDialogBuilder builder = new MzDialogBuilder(context, title,
                onyOneButton ? 1 : 0);

        // No setCancelable call here, so the constructor's default of true lets the back key close
        // the dialog.
        builder.addContentView(view,isScrollView);
        AlertDialog dialog = builder.create();
        builder.setButtonListeners(new DialogClickListener(listener, dialog, true));
        dialog.show();
        return dialog;
    }
    /**
     * 可选择确定可选择全要的自定义提示框
     *
     * @param context 弹出提示框的Context对象
     * @param title   提示框的标题
     * @param onyOneButton 是否是只有一个按钮
     * @param listener    点击监听器，可以为null
     * @param view    自定义的view内容
     * @return 创建的提示框对象
     */
    public static AlertDialog showViewDialogWithCallback(Context context, String title, boolean onyOneButton,final ClickHandler listener, View view) {
        MzDialogBuilder builder = new MzDialogBuilder(context, title,
                onyOneButton ? 1 : 0);

        // The view goes into the non-scrolling content area.
        builder.setCustomView(view);
        AlertDialog dialog = builder.create();
        builder.setButtonListeners(new DialogClickListener(listener, dialog, true));
        dialog.show();
        return dialog;
    }


    /**
     * 显示一个自定义View提示框
     *
     * @param context    提示框所在的activity
     * @param view       自定义的View
     * @param title      提示框的标题
     * @param listener    按钮点击处理对象
     * @return 新创建的提示框
     */
    public AlertDialog showViewDialogWithTitleCallback(Context context, View view, String title, final ClickHandler listener) {
        // Same as the static showViewDialog, reached through the instance.
        return showViewDialogWithButtons(context, view, title, null, null, listener);
    }

    /**
     * 显示一个只带确定按钮的消息提示框
     *
     * @param context    提示框所在的activity
     * @param title      提示标题
     * @param message    提示内容
     * @param compeleteText 确定按钮显示的文字
     * @param enableDismissed 提示框是否可取消
     * @param listener    按钮点击处理对象
     * @return 创建的提示框
     */
    public AlertDialog showMessageDialogWithSecondary(Context context, String title, String message, String compeleteText, boolean enableDismissed, ClickHandler listener) {
        // The cancelable flag covers the back key only; outside touch stays disabled.
        MzDialogBuilder builder = new MzDialogBuilder(context, title, 1);
        builder.setMessageText(message);
        builder.setSureText(compeleteText);
        builder.setCancelable(enableDismissed);
        AlertDialog dialog = builder.create();
        builder.setButtonListeners(new DialogClickListener(listener, dialog, true));
        dialog.show();
        return dialog;
    }

    /**
     * 显示只带一个确定按钮的消息提示框
     * @param context    提示框所在的activity
     * @param rid       消息内容的字符串id
     */
    public static void showMessageResDialog(Context context, int rid) {
        // getString throws Resources.NotFoundException for an unknown id.
        String message = context.getResources().getString(rid);
        showSingleButtonDialog(context, getDefaultTitle(), message);
    }

    /**
     * 显示只带一个确定按钮的消息提示框
     * @param context    提示框所在的activity
     * @param message   消息内容
     */
    public static void showDefaultMessageDialog(Context context, String message) {
        showSingleButtonDialog(context, getDefaultTitle(), message);
    }

    /**
     * 显示只带一个确定按钮，且点击后直接关闭的消息提示框
     * @param context    提示框所在的activity
     * @param title      消息提示框的标题
     * @param message    消息提示框的内容
     * @return 创建的提示框
     */
    public static AlertDialog showSingleButtonDialog(Context context, String title, String message) {
        // Any button click dismisses, since the listener has no callbacks.
        MzDialogBuilder builder = new MzDialogBuilder(context, title, 1);
        builder.setMessageText(message);
        builder.setCancelable(false);
        AlertDialog dialog = builder.create();
        // 单个按钮没有点击回调
        builder.setButtonListeners(new DialogClickListener(dialog));
        dialog.show();
        return dialog;
    }

    /**
     * 显示带有确定和取消按钮的消息提示框，点击后会传递点击事件和提示框信息给回调
     * @param context    提示框所在的activity
     * @param message    消息提示框的内容
     * @param listener    消息提示框点击回调地址
     * @return 创建的提示框
     */
    public static AlertDialog showCallbackDialog(Context context, String message,ClickHandler listener) {
        // The default title is the user id, as in showMessageDialog.
        MzDialogBuilder builder = new MzDialogBuilder(context, getDefaultTitle(), 0);
        builder.setMessageText(message);
        builder.setCancelable(false);
        AlertDialog dialog = builder.create();
        builder.setButtonListeners(new DialogClickListener(listener, dialog, true));
        dialog.show();
        return dialog;
    }

    /**
     * 显示只带确定按钮且点击时有回调的提示框
     * @param context    提示框所在的activity
     * @param title      消息提示框的标题
     * @param message    消息提示框的内容
     * @param listener    消息提示框点击回调地址
     * @return 创建的提示框
     */
    public static AlertDialog showConfirmCallbackDialog(Context context, String title, String message, ClickHandler listener) {
        MzDialogBuilder builder = new MzDialogBuilder(context, title, 1);
        builder.setMessageText(message);
        builder.setCancelable(false);
        AlertDialog dialog = builder.create();
        // callbackOnCancel stays false, which makes no difference for the single sure button.
        builder.setButtonListeners(new DialogClickListener(listener, dialog));
        dialog.show();
        return dialog;
    }

    // 当前显示的提示框(由 MzDialogBuilder.create 记录)，显示新提示前可先关闭它
    static AlertDialog currentDialog;

    /**
     * 关闭当前显示的提示框
     */
    public static void closeCurrent() {
        // Clears the reference even when the dialog was already hidden, so the next call does
        // nothing until another create.
        if (currentDialog != null && currentDialog.isShowing()) {
            currentDialog.dismiss();
        }
        currentDialog = null;
    }

    /**
     * The message-only overloads below use the default title and the plain message dialog.
     */
    public static AlertDialog showMessageWithTitle(Context context, String msg) {
        return showMessageDialog(context, msg);
    }

    public static AlertDialog showMessageDialogOptional(Context context, String msg) {
        return showMessageDialog(context, msg);
    }

    /**
     * 确认提示框，onlySure 为 true 时只显示确定按钮
     */
    public static AlertDialog showConfirmDialog(Context context, String title, String msg, boolean onlySure, ClickHandler listener) {
        // The confirm and secondary overloads below only pick the message dialog builder that
        // matches their arguments.
        return showMessageDialogOptional(context, title, msg, onlySure, listener);
    }

    public static AlertDialog showMessageDialogWithSecondary(Context context, String title, String msg, boolean onlySure, ClickHandler listener) {
        return showMessageDialogOptional(context, title, msg, onlySure, listener);
    }

    public static AlertDialog showConfirmDialog(Context context, String title, String msg, ClickHandler listener) {
        return showMessageDialogWithCallback(context, title, msg, listener);
    }

    public static AlertDialog showConfirmDialog(Context context, String title, String msg, String cancelText, String sureText, ClickHandler listener) {
        return showTwoButtonDialog(context, title, msg, cancelText, sureText, listener);
    }

    public static AlertDialog showViewDialogWithTitle(Context context, View view, String title, ClickHandler listener) {
        // Only the parameter order differs from showViewDialog.
        return showViewDialog(context, view, title, listener);
    }

    public static AlertDialog showViewDialogWithCallback(Context context, View view, boolean enableDismissed) {
        // Despite its name, this overload shows a dialog with no callback, closed by its button
        // or, when allowed, by the back key or an outside touch.
        return showViewDialogOnly(context, view, enableDismissed);
    }

    /**
     * 创建(不显示)带确定和取消按钮的自定义View提示框
     */
    public AlertDialog createCustomDialog(Context context, View view, String title, ClickHandler listener) {
        // The dialog is created but not shown; the caller must call show. create has still stored
        // it as currentDialog.
        MzDialogBuilder builder = new MzDialogBuilder(context, title, 0);
        builder.setCustomView(view);
        builder.setCancelable(false);
        AlertDialog dialog = builder.create();
        builder.setButtonListeners(new DialogClickListener(listener, dialog));
        return dialog;
    }

    /**
     * 显示带确定和取消按钮的消息提示框，确定按钮的文字为 sureText；取消按钮也回调 listener
     */
    public AlertDialog showCustomButtonDialog(Context context, String title, String message, String sureText, boolean cancelable, ClickHandler listener) {
        // Both buttons report to the listener, and the cancel button also dismisses.
        MzDialogBuilder builder = new MzDialogBuilder(context, title, 0);
        builder.setMessageText(message);
        builder.setSureText(sureText);
        builder.setCancelable(cancelable);
        AlertDialog dialog = builder.create();
        builder.setButtonListeners(new DialogClickListener(listener, dialog, true));
        dialog.show();
        return dialog;
    }

    /**
     * The title comes from the user id held in MapSettings, read without a context.
     */
    private static String getDefaultTitle() {
        return MapSettings.getInstanceNoContext().getUserId();
    }

    /**
     * 提示框按钮点击处理，回调中的异常交给错误处理
     */
    public static abstract class ClickHandler extends ErrorAwareBase {

        /**
         * Final wrapper that runs onClickListener_try. Any Exception is printed and passed to
         * onError; when onError returns false it goes to defErrorHandle, with the clicked view's
         * context. Exceptions from the callback therefore do not reach the caller.
         */
        @Deprecated
        public final void onClickListener(View view, Dialog dialog) throws Exception {
            try {
                onClickListener_try(view, dialog);
            } catch (Exception e) {
                e.printStackTrace();
                if (!onError(e, view.getContext(), view)) {
                    defErrorHandle(e, view.getContext(), view);
                }
            }
        }

        /**
         * Subclasses put the button handling here; the view id tells which button was clicked.
         */
        public abstract void onClickListener_try(View view, Dialog dialog) throws Exception;

        /**
         * View ids of the sure and cancel buttons, to compare with view.getId() in the callback.
         */
        public static int BUTTON_POSITIVE = R.id.dialog_sure;
        public static int BUTTON_NEGATIVE = R.id.dialog_cancel;
    }
}
