package com.calvira.dradavo.util;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * 时间工具类
 */
public class TimeUtils {

    /**
     * 把定位时间的时分秒移到今天：部分设备给出的定位日期不对（如 GPS 周数翻转），时刻是对的。
     *
     * @param time 定位时间(ms)
     * @return 今天同一时刻的时间(ms)
     */
    public static long alignToToday(long time) {
        Calendar fix = Calendar.getInstance();
        fix.setTimeInMillis(time);
        Calendar today = Calendar.getInstance();
        today.set(Calendar.HOUR_OF_DAY, fix.get(Calendar.HOUR_OF_DAY));
        today.set(Calendar.MINUTE, fix.get(Calendar.MINUTE));
        today.set(Calendar.SECOND, fix.get(Calendar.SECOND));
        today.set(Calendar.MILLISECOND, fix.get(Calendar.MILLISECOND));
        return today.getTimeInMillis();
    }

    /**
     * 用于文件名的当前时间，如 20240102153045
     */
    public static String getFileTime() {
        return new SimpleDateFormat("yyyyMMddHHmmss", Locale.getDefault()).format(new Date());
    }
}
