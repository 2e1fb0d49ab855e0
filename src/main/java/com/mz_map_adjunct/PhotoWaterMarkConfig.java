package main.java.com.mz_map_adjunct;

/**
 * 照片水印设置项的键，与WatermarkConfig中绘制水印时读取的键一致
 */
public class PhotoWaterMarkConfig {
    /** 是否显示照片水印 */
    public static final String KEY_SHOW_WATER_MARK = WatermarkConfig.photoWmShow;
    /** 水印内容是否包含经纬度 */
    public static final String KEY_SHOW_XY = WatermarkConfig.photoWmContentXy;
    /** 水印内容是否包含时间 */
    public static final String KEY_SHOW_TIME = WatermarkConfig.photoWmContentTime;
    /** 水印字体颜色 */
    public static final String KEY_TEXT_COLOR = WatermarkConfig.photoWmTextColor;
}
