/*
 * Video media record that keeps its duration in milliseconds, reports media type 2 and formats the
 * duration as mm:ss, or HH:mm:ss when it runs over an hour.
 */
package main.com.mapzone_utils_camera.model;

/**
 * 视频的位置和时间封装
 */
public class VideoRecord extends MediaRecord {

    /**
     * 视频时长
     */
    private int duration;

    /**
     * 格式化后的拍摄时长
     */
    private String formattedDuration;

    /**
     * 格式化时间，将毫秒数转换为 mm:ss 或 HH:mm:ss 格式文本
     *
     * @param time 要转换的毫秒数
     * @return 转换后的时间
     */
    public static String formatTime(int time) {
        String showTime = "";
        // Hours appear only above 3600000 ms, so exactly one hour gives 00:00 because minutes
        // wrap. Examples: 3725000 gives 01:02:05 and 261000 gives 04:21.
        if (time > 3600000) { // 如果超过一小时则显示小时数
            int hour = time / 3600000;
            showTime = "" + (hour < 10 ? "0" + hour : hour) + ":";
        }
        // 分钟
        int minutes = time % 3600000 / 60000;
        showTime += "" + (minutes < 10 ? "0" + minutes : minutes) + ":";
        // 求秒数
        int second = time % 60000 / 1000;
        showTime += "" + (second < 10 ? "0" + second : second);
        return showTime;
    }

    /**
     * 设置视频时长，该时长为毫秒数
     *
     * @param duration 视频长度的毫秒数
     */
    public void setDuration(int duration) {
        this.duration = duration;
    }

    /**
     * 获取视频时长，返回的时长为毫秒数
     *
     * @return 视频时长毫秒数
     */
    public int getDuration() {
        return duration;
    }

    /***
     * 格式化后的时长，格式如：04:21
     * @return 返回按指定格式转换后的字符串
     */
    public String getFormattedDuration() {
        // The text is cached on the first call, and a later setDuration does not refresh it, so
        // set the duration before reading this.
        if (formattedDuration == null) {
            formattedDuration = formatTime(duration);
        }
        return formattedDuration;
    }

    @Override
    public int getMediaType() {
        return 2;
    }

}
