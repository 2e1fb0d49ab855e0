/*
 * AsyncTask wrapper that can show a progress dialog, runs work on a background thread and hands
 * the result to a callback on the main thread. onPreExecute shows the dialog and calls prepare.
 * doInBackground runs runOperation and reports any exception through CrashReporter unless
 * isErrorHandled returns true. onPostExecute calls handleResult only when no error was stored,
 * then closes the dialog. When a dialog was shown, any dismissal, including the one after a normal
 * finish, cancels the task if it is still running and calls the callback's resultCancel.
 * Subclasses can override runOperation and handleResult instead of supplying a callback.
 */
package com.calvira.dradavo.task;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Looper;

import com.calvira.dradavo.error.CrashReporter;

/**
 * 用于 后台执行任务
 * OperationTask 方便的异步地处理操作信息。
 * 它将启动后台任务，显示加载图标并允许开发人员处理结果或错误
 * 在每种情况下应该使用 OperationCallback 来执行所需的功能实现
 * <p/>
 * 回调将被用于 doingOperate()、exception 和结果情况
 *
 */
public class OperationTask extends AsyncTask<Void, Void, Object>
        implements DialogInterface.OnDismissListener {

    /**
     * Built only in onPreExecute when there is a context and showProgress is true; dismissDialog
     * sets it back to null.
     */
    private ProgressDialog dialog;
    /**
     * Passed to the dialog; when true the user can dismiss it, which cancels the task through
     * onDismiss.
     */
    private boolean cancelable = false;
    private OperationCallback callback;
    private Context context;
    private String message = "";
    /**
     * Set when runOperation throws; a non-null value makes onPostExecute skip handleResult.
     */
    private Exception error;
    /**
     * One ErrorInfo per task; logMessage sets the action that goes out with any later report.
     */
    private CrashReporter.ErrorInfo errorLog;
    private boolean showProgress = true;

    public OperationTask(Context context, String message, boolean cancelable,
                         OperationCallback callback) {
        this.context = context;
        this.message = message;
        this.callback = callback;
        this.cancelable = cancelable;
        this.errorLog = new CrashReporter.ErrorInfo();
    }

    /**
     * The constructor for the AsyncTask
     *
     * @param context
     * @param message
     * @param callback
     */
    public OperationTask(Context context, String message,
                         OperationCallback callback) {
        // cancelable defaults to false.
        this(context, message, false, callback);
    }

    /**
     * The constructor for the AsyncTask
     *
     * @param context
     * @param message 提示文字的资源 Id
     * @param cancelable
     * @param callback
     */
    public OperationTask(Context context, int message, boolean cancelable, OperationCallback callback) {
        // message is a string resource id resolved here, so this constructor needs a non-null
        // context.
        this(context, context.getResources().getString(message), cancelable, callback);
    }

    /**
     *
     * @param context
     * @param message
     */
    public OperationTask(Context context, String message) {
        // With no callback, runOperation returns null and handleResult returns false unless a
        // subclass overrides them.
        this(context, message,  false, null);
    }

    /**
     * @param show 是否显示进度框
     */
    public void setShowProgress(boolean show) {
        // Set before execute; onPreExecute reads it to decide whether to build the dialog, and
        // dismissDialog reads it before closing one.
        showProgress = show;
    }

    /**
     * before running the async task this will be executed
     *
     * @see AsyncTask#onPreExecute()
     */
    @Deprecated
    @Override
    protected final void onPreExecute() {
        super.onPreExecute();
        try {
            // With a null context or showProgress false no dialog is made; a failure while
            // building the dialog is printed, and prepare still runs.
            if (context != null && showProgress) {
                dialog = new ProgressDialog(context);
                dialog.setMessage(message);
                dialog.setIndeterminate(true);
                dialog.setCancelable(cancelable);
                dialog.show();

                // The window is taken after show, and a dim amount of 0 leaves the screen behind
                // the dialog undimmed.
                dialog.getWindow().setDimAmount(0.0f);
                dialog.setOnDismissListener(this);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        try {
            // prepare runs on the main thread after the dialog is up; its exceptions are printed,
            // not reported, and do not stop the task.
            prepare();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Override this method to do preparation work. Executed on the main thread
     */
    protected void prepare() throws Exception {
    }

    /**
     * method that call the user callback class and runs the operation in the background
     *
     * @see AsyncTask#doInBackground(Object[])
     */
    @Deprecated
    @Override
    protected final Object doInBackground(Void... params) {
        Object result = null;
        try {
            error = null;
            result = runOperation();
        } catch (Exception e) {
            e.printStackTrace();
            error = e;
            try {
                // A true result from isErrorHandled only suppresses the report; error stays set,
                // so onPostExecute still skips handleResult.
                if (!isErrorHandled(e)) {
                    errorLog.setException(e);
                    CrashReporter.reportCrash(errorLog, context);
                }
            } catch (Exception ex) {
                // Failures in isErrorHandled or in the reporter are caught so that doInBackground
                // still returns, with null as the result.
                ex.printStackTrace();
            }
        }
        return result;
    }

    /**
     * 返回 true 表示异常已自行处理，不再上报
     */
    public boolean isErrorHandled(Exception ex) throws Exception {
        return false;
    }

    /**
     * @see AsyncTask#onPostExecute(Object)
     */
    @Deprecated
    @Override
    protected final void onPostExecute(Object result) {
        // When an error is stored the result is ignored, but the dialog is still dismissed below.
        if (error == null) {
            try {
                super.onPostExecute(result);
                handleResult(context, result);
            } catch (Exception ex) {
                // Failures in handleResult go to the same ErrorInfo and are reported with the
                // task's context.
                errorLog.setException(ex);
                CrashReporter.reportCrash(errorLog, context);
            }
        }
        dismissDialog();
    }

    /**
     * 执行异步操作
     */
    protected Object runOperation() throws Exception {
        return (callback != null) ? callback.doingOperate() : null;
    }

    /**
     * Runs the callback to process the result
     *
     * @param context
     * @param result
     */
    protected boolean handleResult(Context context, Object result)
            throws Exception {
        // Passes the context field, not the argument; the two are the same when onPostExecute is
        // the caller.
        return (callback != null) ? callback.resultOperate(this.context, result) : false;
    }

    /**
     * @param dialog
     */
    @Override
    public void onDismiss(DialogInterface dialog) {
        // If the task is still running, onCancelled replaces onPostExecute, so handleResult is not
        // called.
        if(!isCancelled()){
            cancel(true);
        }
        if (callback != null) {
            try {
                // Runs on every dismissal of the dialog, including the one dismissDialog makes
                // after a normal finish.
                callback.resultCancel(context);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }

    public void dismissDialog() {
        try {
            // Dismisses only a dialog that is showing, and that dismissal fires onDismiss above.
            if (showProgress && dialog != null && dialog.isShowing()) {
                dialog.dismiss();
                // Once this is null, setMessage only updates the stored text.
                dialog = null;
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    public void setMessage(final String message) {
        this.message = message;
        if (dialog != null) {
            // On the main thread the dialog is updated directly. From another thread only an
            // Activity context can post the update; otherwise only the stored text changes.
            if (Looper.myLooper() == Looper.getMainLooper()) {
                dialog.setMessage(message);
            } else if (this.context != null && this.context instanceof Activity) {
                ((Activity) this.context).runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        dialog.setMessage(message);
                    }
                });
            }
        }
    }

    /**
     * 记录当前操作，出错时随错误信息一并上报
     * @param action
     */
    public void logMessage(String action) {
        // The action goes with errorLog into any report the task makes after this call.
        errorLog.setAction(action);
    }
}
