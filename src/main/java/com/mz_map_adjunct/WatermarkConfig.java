package main.java.com.mz_map_adjunct;

import android.location.Location;

public class WatermarkConfig {
    /**
     * Shared static location for photos, used by whoever sets it last.
     */
    public static Location location;//照片位置信息

    /**创建时是否打开相机*/
    public static String takePhotoOnCreate = "TAKEPHOTOONCREATE";

    /**
     * These strings are setting keys for the photo watermark, not the displayed text itself.
     */
    public static String photoWmTextLocation = "PHOTOWMTEXTLOCATION";// 照片水印内容所在位置
    public static String photoWmTextAlpha = "PHOTOWMTEXTALPHA";// 照片水印内容透明度
    public static String photoWmContentTime = "PHOTOWMCONTENTTIME";// 照片水印内容 时间
    public static String photoWmContentXy = "PHOTOWMCONTENTXY";// 照片水印内容 经纬度
    /**
     * Empty by default, so time and coordinates are joined with no separator unless this is set.
     */
    public static String photoWmPlaceholder = "";// 照片水印日期-经纬度之间的间隔占位符
    public static String photoWmTextSize = "PHOTOWMTEXTSIZE";// 照片水印内容所在字体大小
    public static String photoWmTextColor = "PHOTOWMTEXTCOLOR";// 照片水印内容所在字体颜色
    public static String photoWmShow = "wm_show";// 是否显示地图文字水印

    //移动测图照片水印参数
    /**移动测图中使用 照片位置水印所在位置*/
    public static String waterMarkLocation = "waterMTLocation";
    /**移动测图中使用 照片位置水印字体颜色*/
    public static String waterMarkColor = "waterMTColor";
    /**移动测图中使用 照片位置水印水印透明度*/
    public static String waterMarkAlpha = "waterMTAlpha";
    /**移动测图中使用 照片位置水印字体大小*/
    public static String waterMarkSize = "waterMTSize";
    /**移动测图中使用 照片位置水印水印内容*/
    public static String waterMarkContent = "waterMTContent";
    /**移动测图中使用 照片位置水印水右边距*/
    public static String waterMarkMarginRight = "waterMTMarginR";
    /**移动测图中使用 照片位置水印水左边距*/
    public static String waterMarkMarginLeft = "waterMTMarginl";
    /**移动测图中使用 照片位置水印顶边距*/
    public static String waterMarkMarginTop = "waterMTMarginT";
    /**移动测图中使用 照片位置水印水行间距*/
    public static String waterMarkLineSpace = "waterMTLineSpace";
    /**移动测图中使用 照片位置水印背景颜色*/
    public static String waterMarkBgColor = "waterBgColor";

}
