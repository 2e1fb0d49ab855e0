/*
 * Receives either a result or an error message from an operation.
 */
package com.lorvetec.common.excel.listener;

public interface ResultCallback<T> {

	void onSuccess(T result);

	void onError(String msg);

}
