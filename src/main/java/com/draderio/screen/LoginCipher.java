/*
 * Delegates decryption entirely to DESedeUtil; no matching encrypt method exists here.
 */
package com.draderio.screen;

import cn.dradavo.mapzoneloginmodule.DESedeUtil;

/**
 * 登录信息字段的解密入口：字段由 LoginInfo.infoDes3Json 用 DESedeUtil 加密保存。
 */
public class LoginCipher {

    public static String decrypt(String text) {
        return DESedeUtil.getDe3DesString(text);
    }
}
