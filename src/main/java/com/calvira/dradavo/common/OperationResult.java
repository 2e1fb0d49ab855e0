package com.calvira.dradavo.common;

/**
 * 该类封装了操作结果
 *
 * @param <T> 操作返回的数据类型
 */
public class OperationResult<T> {
    private int code;
    private String message;
    private Exception exception;
    private T data;

    public OperationResult() {
        // The default code is 0, which counts as success.
        this(0, "", null);
    }


    /**
     * 设置操作成功或者失败 / 关于结果的附属信息
     *
     * @param code    在操作中使用有意义的错误代码,实际上有两个范围 允许编码大于等于零 意味着代码是成功的
     *                并且小于零则意味着操作失败
     * @param message 消息
     */
    public OperationResult<T> setCodeAndMessage(int code, String message) {
        this.code = code;
        this.message = message;
        return this;
    }

    public Exception getException() {
        return exception;
    }

    public String getMessage() {
        return message;
    }

    public T getData() {
        return data;
    }

    public boolean isError() {
        // Codes below zero mean failure, so 0 and above, including the default 0, count as
        // success.
        return this.code < 0;
    }

    public boolean isSuccess() {
        return !this.isError();
    }

    public OperationResult(int code, String message, T data) {
        this.code = code;
        this.message = message;
        this.data = data;
    }

    /**
     * 设置错误的类型
     *
     * @param errorCode 错误编码
     * @param message   错误信息
     * @param ext       异常
     * @return 返回本身
     */
    public OperationResult<T> setError(int errorCode, String message, Exception ext) {
        // 设置错误
        this.code = errorCode;
        this.message = message;
        // 设置异常
        this.exception = ext;
        return this;
    }


    public int getCode() {
        return code;
    }

    public OperationResult<T> setData(T data) {
        this.data = data;
        return this;
    }

    /**
     * 设置异常，错误编码为 -1
     *
     * @param exception 异常
     * @return 返回本身
     */
    public OperationResult<T> setException(Exception exception) {
        this.exception = exception;
        // This overload sets code to -1, making isError true; the message is left unchanged.
        this.setException(exception, -1);
        return this;
    }

    /**
     * 设置异常
     *
     * @param exception 异常
     * @param code      错误编码
     * @return 返回本身
     */
    public OperationResult<T> setException(Exception exception, int code) {
        this.code = code;
        this.exception = exception;
        return this;
    }

    /**
     * 从其他结果复制编码、消息和异常
     *
     * @param other 其他结果
     * @return 返回本身
     */
    public OperationResult<T> copyFrom(OperationResult other) {
        // The data is not copied, so other's generic type does not matter.
        this.code = other.getCode();
        this.message = other.getMessage();
        this.exception = other.getException();
        return this;
    }
}
