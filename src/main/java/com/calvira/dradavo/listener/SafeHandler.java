/*
 * A Handler whose handleMessage runs the subclass's handleMessageTry. On an exception it reports
 * through CrashReporter.reportCrash, using the current context and one ErrorInfo kept for the
 * handler's whole life.
 */
package com.calvira.dradavo.listener;

import android.content.Context;
import android.os.Handler;
import android.os.Message;

import com.calvira.dradavo.error.CrashReporter;
import com.calvira.dradavo.error.CrashReporter.ErrorInfo;

/**
 * Handler处理安全类<br>
 */
abstract public class SafeHandler extends Handler {
    private Context context;
    private ErrorInfo errorInfo;

    public SafeHandler(Context context) {
        this.context = context;
        this.errorInfo = new ErrorInfo();
    }

    public void setContext(Context context) {
        this.context = context;
    }

    @Deprecated
    @Override
    public final void handleMessage(Message msg) {
        try {
            handleMessageTry(msg);
        } catch (Exception e) {
            e.printStackTrace();
            errorInfo.setException(e);
            CrashReporter.reportCrash(errorInfo, context);
        }
    }

    /**
     * The action stays in errorInfo, so the most recent action recorded before a failure is
     * reported along with its exception.
     */
    public void addMessage(String msgType) {
        errorInfo.setAction(msgType);
    }

    public abstract void handleMessageTry(Message msg) throws Exception;
}
