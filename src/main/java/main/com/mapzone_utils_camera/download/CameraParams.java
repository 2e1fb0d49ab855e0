/*
 * Keeps process-wide static state for the camera code: intent extra keys, the photo and video
 * request codes, the last known location, a shared extra string, and a screen width that is
 * measured once and then cached.
 */
package main.com.mapzone_utils_camera.download;

import android.content.Context;
import android.location.Location;
import android.util.DisplayMetrics;
import android.view.WindowManager;

public class CameraParams {

    /**
     * 位置参数
     */
    public static String positionKey = "position";

    /**
     * 父路径
     */
    public static String parentPathKey = "parentpath";

    public static String localPhotoPathKey = "localphotopaht";

    public static int photoRequestCode = 0x119;

    public static int videoRequestCode = 0x120;

    public static String actionCodeKey = "action_code";

    public static String removeAdjunctIdKey = "remove_adjunct_id";

    public static String removeAdjunctNameKey = "remove_adjunct_name";

    /**
     * 当前位置
     */
    public static Location lastLocation;

    /**
     * Holds -1 until the first getScreenWidth call, which measures the default display through the
     * window service; after that the stored width is returned for the life of the process, and the
     * context is ignored, so later rotation or display changes are not reflected.
     */
    private static int cachedScreenWidth = -1;

    public static String extraString = "";

    /**
     * 定制属性存储的key
     */
    public static String customNameKey = "APPENDIXCUSTOMNAME";

    //获取屏幕的宽度
    public static int getScreenWidth(Context context) {
        if (cachedScreenWidth == -1) {
            DisplayMetrics dm = new DisplayMetrics();
            ((WindowManager) context.getSystemService("window")).getDefaultDisplay().getMetrics(dm);
            cachedScreenWidth = dm.widthPixels;
        }
        return cachedScreenWidth;
    }
}
