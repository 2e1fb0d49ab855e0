/*
 * Hands a byte range of a buffer to a native decrypt routine and returns the bytes it produces.
 */
package com.lorvetec.api.foundation;

//加密/解密的工具类。
public class mzEncryptUtil
{
    /**
     * 解密一段二进制数据
     *
     * @param dataBuffer 要解密的数据。
     */
    public static byte[] decrypt(byte[] dataBuffer, int startPos, int length)
    {
        // startPos and length go to native code as given, with no bounds check against dataBuffer
        // in Java.
        return mzEncryptUtil_decrypt(dataBuffer, startPos, length);
    }
    // C和C++的函数声明
    private static native byte[] mzEncryptUtil_decrypt(byte[] dataBuffer, int startPos, int length);

}
