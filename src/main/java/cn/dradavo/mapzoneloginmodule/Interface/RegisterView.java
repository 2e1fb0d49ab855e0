/*
 * Declares view callbacks for showing and hiding progress and for phone-check, verification-code
 * and registration outcomes, each with a hint message.
 */
package cn.dradavo.mapzoneloginmodule.Interface;

public interface RegisterView {
    public void showProgress();
    public void hideProgress();
    public void checkPhoneSuccess(String hint);
    public void checkPhoneFailed(String s);
    public void getVerifySuccess(String hint);
    public void getVerifyFailed(String hint);
    public void registerSuccess(String hint);
    public void registerFailed(String hint);
}
