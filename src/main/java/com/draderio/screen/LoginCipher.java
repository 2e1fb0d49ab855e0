package com.draderio.screen;

/**
 * 登录信息字段的解密入口。
 * 厂商的密钥不在工程中：不做解密，字段原样返回。
 */
public class LoginCipher {

    public static String decrypt(String text) {
        return text;
    }
}
