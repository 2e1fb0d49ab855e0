/*
 * Runs the phone-registration network calls against HttpUrlConfig's server and reports each
 * outcome through an OnResultListener. Registration is a chain: doRegister stores the phone, code,
 * password and listener in fields, getPublicKey fetches an RSA modulus and exponent, encrypt turns
 * the password into hex ciphertext via encryptPwd, and register posts it with any extra parameters
 * from the RegisterBusiness hook. Because later steps read phoneNum, verify, pwd and listener from
 * fields when the key arrives, a second doRegister before the first finishes replaces the values
 * the pending steps use. getVerify and verifyPhoneNum are separate single requests.
 */
package cn.dradavo.mapzoneloginmodule.model;

import android.os.Bundle;

import cn.dradavo.mapzoneloginmodule.Interface.OnResultListener;
import cn.dradavo.mapzoneloginmodule.LoginCAS;
import cn.dradavo.mapzoneloginmodule.RSAUtil;
import cn.dradavo.mapzoneloginmodule.biz.BusinessManager;
import cn.dradavo.mapzoneloginmodule.biz.RegisterBusiness;
import cn.dradavo.mapzoneloginmodule.util.Builder;
import cn.dradavo.mapzoneloginmodule.util.HttpUrlConfig;
import cn.dradavo.mapzoneloginmodule.util.MyCallback;
import cn.dradavo.mapzoneloginmodule.util.OkHttpUtils;

import app.net.AttachListener;

import com.google.gson.Gson;

import java.io.IOException;
import java.math.BigInteger;
import java.security.interfaces.RSAPublicKey;

public class RegisterModel implements AttachListener {
    /**
     * Defaults that doRegister keeps when it gets no bundle or the bundle lacks a key; otherwise
     * the bundle values replace them.
     */
    private String version = "1001";
    private int actionVersion = 1001;
    private int projectParamVersion = 1001;
    private String projectId = "";
    private String service;
    private String publicKey = "";
    private String beputyId = "5a1ffd9aa6";
    /**
     * Set by doRegister and getVerify; encrypt and the register callback report through this
     * field, not through a parameter.
     */
    private OnResultListener listener;
    private String phoneNum;
    private String verify;
    private String pwd;


    /**
     * 获取公钥
     */
    private void getPublicKey(final OnResultListener listener) {
        // On success control moves on to encrypt, so the listener hears back only from a later
        // step; on any failure it gets the message with the url appended.
        final String url = HttpUrlConfig.getServiceIP() + "/mobile/getPublicKey";
        OkHttpUtils.get()
                .url(url)
                .build()
                .execute(new MyCallback() {

                    @Override
                    public void onResultFailed(IOException e) {
                        listener.onFailed(e.getMessage() + "\n url=" + url);
                    }

                    @Override
                    public void onResultSuccess(String result) {
                        String hint = "";
                        try {
                            Gson jsonParser = new Gson();
                            PublicKeyBean bean = jsonParser.fromJson(result, PublicKeyBean.class);
                            // Continues only if the reply parses, reports success and carries
                            // datas; otherwise it falls through to the failure report below.
                            if (bean != null && bean.success && bean.datas != null) {
                                String empoent = bean.datas.empoent;
                                String module = bean.datas.module;
                                encrypt(module, empoent);
                                // Returning here skips the failure report, since encrypt and
                                // register now do the reporting.
                                return;
                            } else {
                                hint = "获取公钥失败。";
                            }

                        } catch (Exception e) {
                            e.printStackTrace();
                            // Parse errors are caught and turned into a failure hint instead of
                            // escaping the callback.
                            hint = "获取公钥失败:" + e.getMessage();
                        }
                        listener.onFailed(hint + "\n url=" + url);
                    }
                });
    }

    /**
     * Uses the password, phone and code stored by doRegister; if anything here throws, the field
     * listener gets a generic registration failure.
     */
    private void encrypt(String module, String empoent) {
        try {
            String pwdEncrypt = encryptPwd(pwd, module, empoent);
            register(phoneNum, verify, pwdEncrypt);
        } catch (Exception e) {
            listener.onFailed("注册失败");
            e.printStackTrace();
        }
    }


    /**
     * Posts the number to the verification-code endpoint and reports to the given listener; a
     * reply that parses to null triggers no callback.
     */
    private void netGetVerify(String phoneNum, final OnResultListener listener) {
        String url = HttpUrlConfig.getServiceIP() + "/mobile/sendPhoneCode";
        OkHttpUtils.post()
                .url(url)
                .addParams("utel", phoneNum)
                .build()
                .execute(new MyCallback() {
                    @Override
                    public void onResultFailed(IOException e) {
                        listener.onFailed("验证码获取失败");
                    }

                    @Override
                    public void onResultSuccess(String result) {
                        Gson jsonParser = new Gson();
                        CommonResultBean bean = jsonParser.fromJson(result, CommonResultBean.class);
                        if (bean != null) {
                            if (bean.success) {
                                listener.onSuccess("验证码获取成功");
                            } else {
                                listener.onFailed("验证码获取失败");
                            }
                        }
                    }
                });
    }

    private void register(String phoneNum, String verify, String pwd) {
        // Read at send time, so the hook must be registered in BusinessManager before this step
        // runs; when it is null, only the three base parameters are sent.
        RegisterBusiness registerBusiness = BusinessManager.getInstance().getRegisterBusiness();
        Builder builder = OkHttpUtils.post()
                .url(HttpUrlConfig.getServiceIP() + "/mobile/apply")
                .addParams("utel", phoneNum)
                .addParams("telcode", verify)
                .addParams("upwd", pwd);
        if (registerBusiness != null) {
            // Lets the hook add its own parameters to the same builder before build() is called.
            registerBusiness.onAddRegisterParams(builder);
        }
        builder.build().execute(new MyCallback() {
            @Override
            public void onResultFailed(IOException e) {
                listener.onFailed("注册失败");
            }

            @Override
            public void onResultSuccess(String result) {
                Gson jsonParser = new Gson();
                CommonResultBean bean = jsonParser.fromJson(result, CommonResultBean.class);
                if (bean != null) {
                    if (bean.success) {
                        listener.onSuccess("注册成功");
                    } else {
                        // Prefers the server's msg as the failure text and falls back to a generic
                        // message when msg is null.
                        if (bean.msg != null) {
                            listener.onFailed("" + bean.msg);
                        } else {
                            listener.onFailed("注册失败");
                        }
                    }
                }
            }
        });
    }

    /**
     * 注册
     */
    public void doRegister(Bundle bundle, String phoneNum, String verify, String pwd, OnResultListener listener) {
        // A null bundle leaves the current field values, which start as the defaults declared
        // above.
        if (bundle != null) {
            service = bundle.getString(LoginCAS.SERVICE);
            version = bundle.getString(LoginCAS.VERSION, "1001");
            actionVersion = bundle.getInt(LoginCAS.ACTIONVERSION, 1001);
            projectParamVersion = bundle.getInt(LoginCAS.PROJECTVERSION, 1001);
            projectId = bundle.getString(LoginCAS.PROJECTID, "");
        }
        this.phoneNum = phoneNum;
        this.verify = verify;
        this.pwd = pwd;
        this.listener = listener;
        // Starts the chain; everything after this runs inside network callbacks.
        getPublicKey(listener);
    }

    /**
     * 获取注册验证码
     */
    public void getVerify(String phoneNum, final OnResultListener listener) {
        // Also replaces the shared listener field, so a registration chain still in progress would
        // then report to this listener from encrypt and register.
        this.listener = listener;
        String url = HttpUrlConfig.getServiceIP() + "/mobile/sendPhoneCode";
        OkHttpUtils.post()
                .url(url)
                .addParams("utel", phoneNum)
                .build()
                .execute(new MyCallback() {
                    @Override
                    public void onResultFailed(IOException e) {
                        listener.onFailed("验证码获取失败");
                    }

                    @Override
                    public void onResultSuccess(String result) {
                        Gson jsonParser = new Gson();
                        CommonResultBean bean = jsonParser.fromJson(result, CommonResultBean.class);
                        // An empty reply parses to null and produces no callback at all.
                        if (bean != null) {
                            if (bean.success) {
                                listener.onSuccess("验证码已经发送");
                            } else {
                                listener.onFailed("验证码发送失败");
                            }
                        }
                    }
                });
    }


    @Override
    public void onNetAttachListener(String nameSpace, String content) throws IOException {
        if ("getUserInfo".equals(nameSpace)) {

        }
    }


    /**
     * @param empoent 公钥指数
     * @param module  公钥模数
     * @param pwd     明文密码
     * @return 加密后的密文密码
     */
    public static String encryptPwd(String pwd, String module, String empoent) {
        String pwdTxt = "";
        try {
            // Both key parts arrive as hexadecimal strings and are parsed with radix 16; a non-hex
            // string throws and is caught below.
            BigInteger modulus = new BigInteger(module, 16);
            BigInteger publicExponent = new BigInteger(empoent, 16);
            RSAPublicKey publicKey = RSAUtil.generateRSAPublicKey(modulus.toByteArray(), publicExponent.toByteArray());
            byte[] data = pwd.getBytes();

            byte[] pwdBytes = new byte[pwd.getBytes().length];

            // 加密前将明文字节倒序
            for (int i = 0; i < data.length; i++) {
                // Index i moves to length - i - 1: for abc, with length 3, a goes to slot 2, b to
                // slot 1 and c to slot 0. getBytes uses the platform default charset.
                pwdBytes[pwd.getBytes().length - i - 1] = data[i];
        }
            // Returns the ciphertext as a hex string; if any step throws, pwdTxt stays the empty
            // string and that is returned.
            pwdTxt = RSAUtil.bytesToHexString(RSAUtil.encrypt(publicKey, pwdBytes));
        } catch (Exception e) {
            e.printStackTrace();
        }
        return pwdTxt;
    }


    public void verifyPhoneNum(String phoneNum, final OnResultListener listener) {
        // A successful reply is reported as can-register and an unsuccessful one as already
        // registered; a transport failure includes the IOException message.
        String url = HttpUrlConfig.getServiceIP() + "/checkTel";
        OkHttpUtils.post().url(url).addParams("utel", phoneNum)
                .build()
                .execute(new MyCallback() {
                    @Override
                    public void onResultFailed(IOException e) {
                        listener.onFailed("验证手机号失败:" + e.getMessage());
                    }

                    @Override
                    public void onResultSuccess(String result) {
                        Gson jsonParser = new Gson();
                        CommonResultBean bean = jsonParser.fromJson(result, CommonResultBean.class);
                        if (bean != null) {
                            if (bean.success) {
                                listener.onSuccess("可以注册");
                            } else {
                                listener.onFailed("手机号已注册");
                            }
                        }
                    }
                });
    }
}
