/*
 * Encrypts and decrypts strings with Triple DES under one class-level key. Text is turned into
 * bytes, ciphered, then Base64-encoded, and decryption runs the same steps in reverse. Cipher
 * failures are printed and turned into null rather than thrown.
 */
package cn.dradavo.mapzoneloginmodule;

import android.text.TextUtils;
import android.util.Base64;

import java.io.UnsupportedEncodingException;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public class DESedeUtil {
    private static final String Algorithm = "DESede";
    private static String Key = "CHANGE_ME_3DES_KEY";

    /**
     * Forces the key to the 24 bytes DESede needs: a shorter UTF-8 key is zero-padded and a longer
     * one truncated. For example, a 10-byte key fills bytes 0–9 and leaves bytes 10–23 zero.
     */
    private static byte[] build3DesKey(String key) throws UnsupportedEncodingException {
        byte[] key3Des = new byte[24];
        byte[] keyBytes = key.getBytes("UTF-8");
        if (key3Des.length > keyBytes.length) {
            System.arraycopy(keyBytes, 0, key3Des, 0, keyBytes.length);
        } else {
            System.arraycopy(keyBytes, 0, key3Des, 0, key3Des.length);
        }
        return key3Des;
    }

    /**
     * 解密 des3
     */
    private static byte[] decryptMode(String key, byte[] src) {
        try {
            SecretKeySpec secretKey = new SecretKeySpec(build3DesKey(key), Algorithm);
            // Only the algorithm name is given, so the provider's default mode and padding apply;
            // encryptMode requests the same name, which lets the two round-trip.
            Cipher cipher = Cipher.getInstance(Algorithm);
            cipher.init(Cipher.DECRYPT_MODE, secretKey);
            return cipher.doFinal(src);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * 加密 3des
     */
    private static byte[] encryptMode(String key, byte[] src) {
        try {
            SecretKeySpec secretKey = new SecretKeySpec(build3DesKey(key), Algorithm);
            Cipher cipher = Cipher.getInstance(Algorithm);
            cipher.init(Cipher.ENCRYPT_MODE, secretKey);
            return cipher.doFinal(src);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * 加密数据
     */
    public static String get3DesString(String data) {
        String reuslt = null;
        // Null or empty input skips encryption and returns null.
        if (!TextUtils.isEmpty(data)) {
            // getBytes() uses the platform default charset, as does new String in getDe3DesString,
            // so both ends must share it.
            byte[] b = encryptMode(Key, data.getBytes());
            reuslt = Base64.encodeToString(b, Base64.DEFAULT);
        }
        return reuslt;
    }

    /**
     * 解密数据
     */
    public static String getDe3DesString(String data) {
        String reuslt = null;
        if (!TextUtils.isEmpty(data)) {
            byte[] b = Base64.decode(data, Base64.DEFAULT);
            b = decryptMode(Key, b);
            reuslt = new String(b);
        }
        return reuslt;
    }

}
