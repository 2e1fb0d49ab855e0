/*
 * Base for result callbacks. Callers invoke dispatch, which runs the subclass's onResult and
 * catches any exception, printing it and logging it through MzLog.logException.
 */
package com.calvira.dradavo.listener;

import com.calvira.dradavo.util.MzLog;

/**
 * 回调基类，处理过程中的异常会被捕获并记录日志<br>
 *
 * @param <T> 回调类型
 */
abstract public class ResultCallback<T> {
    /**
     * 实际的回调处理逻辑放到这里，而不是{@link #dispatch(int, String, Object)}<br>
     */
    protected abstract void onResult(int code, String message, T result) throws Exception;

    /**
     * 调用它发出回调通知，而不是{@link #onResult(int, String, Object)}<br>
     */
    public void dispatch(int code, String message, T result) {
        try {
            onResult(code, message, result);
        } catch (Exception e) {
            e.printStackTrace();
            MzLog.logException(e);
        }
    }

    /**
     * Empty by default and never called by dispatch.
     */
    public void onFailure(Exception e) {

    }
}
