/*
 * Callback pair carrying a hint message for a success or failure outcome.
 */
package cn.dradavo.mapzoneloginmodule.Interface;

public interface OnResultListener {
    public void onSuccess(String hint);
    public void onFailed(String hint);
}
