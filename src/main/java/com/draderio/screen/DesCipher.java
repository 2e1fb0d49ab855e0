/*
 * Both methods return their argument unchanged, so a null argument comes back as null and nothing
 * is thrown.
 */
package com.draderio.screen;

/**
 * 配置文件(layer.cfg、高级设置)的加解密入口。
 * 厂商的密钥不在工程中：这里不做加密，也不解密，文本原样进出。
 * 因而本程序写出的配置是明文 JSON(LayerConfig.readJsonFile 直接可读)，厂商加密的文件读不出来。
 */
public class DesCipher {

    public static String encrypt(String text) {
        return text;
    }

    public static String decrypt(String text) {
        return text;
    }
}
