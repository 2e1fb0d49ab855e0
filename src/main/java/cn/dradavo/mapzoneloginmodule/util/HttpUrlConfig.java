/*
 * Holds the server address and the endpoint paths appended to it for public-key, registration,
 * phone-check and phone-code requests.
 */
package cn.dradavo.mapzoneloginmodule.util;

import android.text.TextUtils;

import com.calvira.dradavo.config.AppConfig;

public class HttpUrlConfig {

    public static String REGISTER_HOST = "";

    private static String ip;

    public static String getServiceIP() {
        if (ip == null) {
            if (TextUtils.isEmpty(REGISTER_HOST)) {
                ip = AppConfig.getInstance().getToken();
            } else {
                ip = REGISTER_HOST;
            }
            if (!ip.startsWith("http")) {
                ip = "http://" + ip;
            }
        }
        return ip;
    }

    /**
     * 获取公钥
     */
    public final static String GET_PUBLICKEY = "/mobile/getPublicKey";

    /**
     * 注册请求
     */
    public final static String apply = "/mobile/apply";

    /**
     * 验证手机号码是否可用
     */
    public final static String checkTel = "/checkTel";

    /**
     * 获取手机验证码
     */
    public final static String sendPhoneCode = "/mobile/sendPhoneCode";

}
