package com.lorvetec.common.data.listener;

/**
 * Receives data loaded for a form: either the data or an error message.
 */
public interface DataCallback<T> {

    void onSuccess(T data);

    void onError(String message);
}
