/*
 * Connects the registration screen to RegisterModel. Each public method shows progress on the
 * view, starts an asynchronous model call, and passes the result to the matching view callbacks.
 * doRegister sends the form fields in one request. getVerify chains two requests: it checks the
 * phone number first and only then asks for a code. The presenter keeps the view passed at
 * construction and owns a RegisterModel it creates itself.
 */
package cn.dradavo.mapzoneloginmodule.presenter;

import android.os.Bundle;

import cn.dradavo.mapzoneloginmodule.Interface.OnResultListener;
import cn.dradavo.mapzoneloginmodule.Interface.RegisterView;
import cn.dradavo.mapzoneloginmodule.model.RegisterModel;

public class RegisterPresenter {
    private RegisterView registerView;
    private RegisterModel registerModel = new RegisterModel();

    public RegisterPresenter(RegisterView view) {
        this.registerView = view;
    }

    /**
     * The progress indicator stays visible until one of the two listener callbacks hides it. Every
     * outcome calls hideProgress before reporting success or failure.
     */
    public void doRegister(Bundle bundle, String phoneOrEmail, String email, String verify) {
        if (registerView != null) {
            registerView.showProgress();
        }
        registerModel.doRegister(bundle, phoneOrEmail, email, verify, new OnResultListener() {
            @Override
            public void onSuccess(final String data) {
                registerView.hideProgress();
                registerView.registerSuccess(data);
            }

            @Override
            public void onFailed(final String error) {
                registerView.hideProgress();
                registerView.registerFailed(error);
            }
        });
    }

    public void getVerify(final String phoneNum) {
        if (registerView != null) {
            registerView.showProgress();
        }
        registerModel.verifyPhoneNum(phoneNum, new OnResultListener() {
            @Override
            public void onSuccess(final String data) {
                registerView.checkPhoneSuccess(data);
                // The code request is sent only after the phone check succeeds, and progress stays
                // shown across both requests. A failed check skips this request and reports
                // checkPhoneFailed instead.
                registerModel.getVerify(phoneNum, new OnResultListener() {
                    @Override
                    public void onSuccess(String data) {
                        registerView.hideProgress();
                        registerView.getVerifySuccess(data);
                    }

                    @Override
                    public void onFailed(String error) {
                        registerView.hideProgress();
                        registerView.getVerifyFailed(error);
                    }
                });
            }

            @Override
            public void onFailed(final String error) {
                registerView.hideProgress();
                registerView.checkPhoneFailed(error);
            }
        });
    }

}
