/*
 * Contract for progress, error and success reports of a transfer.
 */
package com.tornelor;

public interface TransferCallback {

	public void onProgress(int s,String message,Object data);
	public void onError(String message,Object data);
	public void onSuccess(String message,Object data);
}
