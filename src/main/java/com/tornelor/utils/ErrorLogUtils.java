package com.tornelor.utils;

import android.content.Context;
import android.content.Intent;

/**
 * 错误日志的分享
 */
public class ErrorLogUtils {

    /**
     * 以文本方式分享错误信息(发给其他应用，如聊天或邮件)
     */
    public static void shareErrorMessage(Context context, String message) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_TEXT, message);
        Intent chooser = Intent.createChooser(intent, "分享错误信息");
        chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(chooser);
    }
}
