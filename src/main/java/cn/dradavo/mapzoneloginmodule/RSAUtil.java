/*
 * Static RSA helpers. They build a public key from raw modulus and exponent bytes, encrypt with
 * PKCS#1 v1.5 padding, and render bytes as lowercase hexadecimal.
 */
package cn.dradavo.mapzoneloginmodule;

import java.math.BigInteger;
import java.security.KeyFactory;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.RSAPublicKeySpec;

import javax.crypto.Cipher;

/**
 * RSA加密工具：由模数和指数生成公钥，公钥加密，字节转十六进制
 */
public class RSAUtil {

    /**
     * 由模数和公钥指数生成RSA公钥
     */
    public static RSAPublicKey generateRSAPublicKey(byte[] modulus, byte[] publicExponent) throws Exception {
        KeyFactory keyFactory = KeyFactory.getInstance("RSA");
        // Signum 1 reads the bytes as an unsigned magnitude, so a leading byte with its high bit
        // set does not give a negative number.
        RSAPublicKeySpec spec = new RSAPublicKeySpec(new BigInteger(1, modulus), new BigInteger(1, publicExponent));
        return (RSAPublicKey) keyFactory.generatePublic(spec);
    }

    /**
     * 公钥加密
     */
    public static byte[] encrypt(RSAPublicKey publicKey, byte[] data) throws Exception {
        // With PKCS#1 padding, the input can be at most the key size in bytes minus 11, for
        // example 117 bytes for a 1024-bit key. Longer data makes doFinal throw.
        Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
        cipher.init(Cipher.ENCRYPT_MODE, publicKey);
        return cipher.doFinal(data);
    }

    /**
     * 字节数组转十六进制字符串
     */
    public static String bytesToHexString(byte[] src) {
        StringBuilder sb = new StringBuilder();
        if (src == null) {
            // Null input returns null. An empty array returns an empty string.
            return null;
        }
        for (byte b : src) {
            // Masking stops sign extension, so byte -1 gives "ff" rather than "ffffffff".
            String hv = Integer.toHexString(b & 0xFF);
            // Single digits are zero-padded, so 0x0A gives "0a" and every byte takes exactly two
            // characters.
            if (hv.length() < 2) {
                sb.append(0);
            }
            sb.append(hv);
        }
        return sb.toString();
    }
}
