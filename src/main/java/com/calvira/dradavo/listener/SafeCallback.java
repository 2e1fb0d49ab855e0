package com.calvira.dradavo.listener;

/**
 * 回调基类，处理过程中的异常会被捕获<br>
 *
 * @param <T> 回调类型
 */
abstract public class SafeCallback<T> {
    /**
     * 实际的回调处理逻辑放到这里，而不是{@link #dispatch(boolean, Object)}<br>
     */
    protected abstract void handle(boolean success, T result) throws Exception;

    /**
     * 调用它发出回调通知，而不是{@link #handle(boolean, Object)}<br>
     */
    public void dispatch(boolean success, T result) {
        try {
            handle(success, result);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
