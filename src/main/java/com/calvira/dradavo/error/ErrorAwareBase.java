/*
 * Base for tasks that report their own exceptions. A subclass overrides onError to handle an
 * exception itself; otherwise defErrorHandle sends it to CrashReporter with this instance's
 * ErrorInfo.
 */
package com.calvira.dradavo.error;

import android.content.Context;
import android.view.View;

/**
 * 错误处理基类
 *
 */
public class ErrorAwareBase {
    private CrashReporter.ErrorInfo mActionInfo = new CrashReporter.ErrorInfo();

    /**
     * 错误处理，默认行为，在onError返回false时进行调用
     * @param e 异常信息
     */
    protected void defErrorHandle(Exception e, Context context, View v){
        // The single ErrorInfo is reused, so each error overwrites the exception from the previous
        // one.
        mActionInfo.setException(e);
        // Falls back to the view's context. With neither context, the log is still written but no
        // dialog opens.
        Context ctx = context != null ? context : (v != null ? v.getContext() : null);
        CrashReporter.reportCrash(mActionInfo, ctx);
    }

    /**
     * 设置执行的动作描述
     */
    public void setActionInfo(String action){
        mActionInfo.setAction(action);
    }

    /**
     * 设置错误捕捉器对异常的处理类型
     * @param handleType ErrorInfo.HANDLE_TYPE_DIALOG 或者 ErrorInfo.HANDLE_TYPE_FORCE_EXIT
     */
    public void setErrorHandleType(int handleType) {
        mActionInfo.setHandleType(handleType);
    }

    /**
     * 错误处理
     */
    public boolean onError(Exception e, Context context, View v) {
        return false;
    }
}
