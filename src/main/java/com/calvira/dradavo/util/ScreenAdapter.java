/*
 * Rescales the app's screen density so that a fixed design canvas fills the real screen width.
 * adapt() decides between phone and tablet from the physical diagonal and turns the design size
 * and diagonal into a target width in dp. It divides the activity's current pixel width by that
 * target and writes the result into both the application and activity DisplayMetrics. Static
 * fields hold the design parameters, the densities seen before the first change and cached
 * real-screen metrics. The first successful run also registers a font-scale listener, and a run
 * may save a text report.
 */
package com.calvira.dradavo.util;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentCallbacks;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Point;
import android.os.Build;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.WindowManager;

import androidx.appcompat.app.AlertDialog;

import com.calvira.dradavo.common.ValueTransform;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.PrintWriter;

public class ScreenAdapter {

    /**
     * Design canvas in pixels plus the diagonal in inches it was drawn for; computeScaleFactor
     * turns these into a design density.
     */
    public static int designWidthPhone = 1200;
    public static int designHeightPhone = 1920;
    public static float phoneDiagonalInches = 5.0f;// 设计手机的3个参数，也可以由外部传进来
    public static int designWidthPad = 1200;
    public static int designHeightPad = 1920;
    public static float padDiagonalInches = 8.5f;// 设计平板的3个参数，也可以由外部传进来
    public static int baseDensityDpi = 420;// 基准密度
    public static float phoneMaxInches = 7.5f;//可认为是最大手机尺寸，再大的就是平板了
    public static boolean adaptAllOrientations = true;// 是否适配横竖屏，true 适配横竖屏； false 竖屏不适配，横屏去适配

    public static boolean showAdaptDialog = false;//是否显示适配结果消息
    /**
     * Density and scaledDensity from the application metrics on the first adapt. Their ratio is
     * the user's font scale, which adapt keeps when it changes density.
     */
    private static float lastDensity;
    private static float lastScaleDensity;
    /**
     * Recorded once, before any metrics are overwritten, so getOriginalDensity and
     * getTargetDensityDpi can still report the system values.
     */
    private static float originalDensity;

    private static float originalDensityDpi;
    /**
     * Real screen metrics, fetched once by getSmallestWidth and never refreshed.
     */
    private static DisplayMetrics appDisplayMetrics;
    private static float fixDiagonal;

    private static float reviseDensity;
    /**
     * Outcome of the latest adapt call that got past the enable and orientation checks.
     */
    private static boolean alreadyAdapt;

    private static boolean isPhone(android.app.Activity activity) {
        // For example, 1080 x 2340 px at 400 dpi gives 2.7 by 5.85 inches, a 6.44-inch diagonal,
        // below 7.5, so a phone. adapterCallback, when set, has the last word.
        boolean isPhone = getScreenDiagonal(activity) < phoneMaxInches;
        if (null != adapterCallback) {
            isPhone = adapterCallback.transformBoolean(isPhone);
        }
        return isPhone;
    }

    /**
     * 是否已开启适配，且最近一次适配成功
     *
     * @return
     */
    public static boolean isAdapt() {
        return adaptEnabled && alreadyAdapt;
    }

    private static ValueTransform adapterCallback;

    public static boolean adaptEnabled;

    public static void adapt(android.app.Activity activity) {

        if (!adaptEnabled) {
            return;
        }
        // With adaptAllOrientations false, portrait is skipped and alreadyAdapt keeps its previous
        // value.
        if (!adaptAllOrientations) {
            if (activity.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
                //竖屏不适配
                return;
            }
        }
        // Besides its return value, this call caches appDisplayMetrics and reviseDensity on first
        // use; swd only goes into the report text.
        int swd = getSmallestWidth(activity);
        float target = computeScaleFactor(activity, swd);
        // A non-positive target cannot serve as a divisor. For example, a zero diagonal from the
        // callback makes the design density infinite and the target 0.
        if (target <= 0) {
            alreadyAdapt = false;
            return;
        }
        String deviceinfo = getDeviceInfo(activity);
        alreadyAdapt = true;
        Application application = activity.getApplication();
        DisplayMetrics displayMetrics = application.getResources().getDisplayMetrics();

        // Runs once: it captures the system density before anything is overwritten and registers
        // the listener only on this first pass.
        if (0 >= lastDensity) {
            lastDensity = displayMetrics.density;
            lastScaleDensity = displayMetrics.scaledDensity;

            application.registerComponentCallbacks(new ComponentCallbacks() {
                @Override
                public void onConfigurationChanged(Configuration configuration) {
                    if (configuration != null && configuration.fontScale > 0) {
                        // Rereads the application's scaledDensity after a font-scale change, so
                        // the next adapt uses the current font size.
                        lastScaleDensity = application.getResources().getDisplayMetrics().scaledDensity;
                    }
                }

                @Override
                public void onLowMemory() {

                }
            });


        }
        // Pixel width divided by the design width in dp. A 1080 px portrait phone with the default
        // design (target about 424 dp) gets a density of about 2.547 and a densityDpi of (int)(160
        // x 2.547) = 407.
        float nowdensity = getScreenWidth(activity) / target;
        float factor = nowdensity;
        // Keeps the font scale: if the system values were 2.625 and 3.15 (ratio 1.2),
        // scaledDensity becomes 1.2 x 2.547, about 3.056.
        float screensize = lastScaleDensity / lastDensity * factor;
        int densitydpi = (int) (160 * factor);

        if (originalDensity <= 0) {
            originalDensity = displayMetrics.density;
            float originalScaledDensity = displayMetrics.scaledDensity;
            originalDensityDpi = displayMetrics.densityDpi;
        }
        displayMetrics.density = factor;
        displayMetrics.scaledDensity = screensize;
        displayMetrics.densityDpi = densitydpi;

        // The activity's metrics are set too, so resources resolved through either the activity or
        // the application see the same values.
        DisplayMetrics metrics = activity.getResources().getDisplayMetrics();
        metrics.density = factor;
        metrics.scaledDensity = screensize;
        metrics.densityDpi = densitydpi;
        String str = "适配前：\n" + deviceinfo + "\n"
                + "sw = " + swd + "\n"
                + "\n适配后:" + "\n" + getMetricsInfo(activity) +
                "\n getScreenSize:" + getPhoneDiagonal();

        if (showAdaptDialog) {
            AlertDialog.Builder builder = new AlertDialog.Builder(activity);
            builder.setTitle("适配信息：");
            builder.setMessage(str);
            builder.setPositiveButton("确定", null);
            builder.show();
        }
        String adaptInfoPath = getAdaptInfoPath();
        File file = new File(adaptInfoPath);
        // The report is written only when no file exists yet, so later runs never replace it.
        if (!file.exists()) {
            writeFile(str, file);
        }
    }

    public static float getOriginalDensity() {
        return originalDensity;
    }

    /**
     * Returns the shorter real side in dp. With no positive reviseDensity the system density is
     * used, so 1080 px at density 2.625 gives (int)411.4 = 411 dp.
     */
    public static int getSmallestWidth(Context context) {
        if (appDisplayMetrics == null) {
            appDisplayMetrics = getRealMetrics(context);
            // computeDensity yields 0 unless fixDiagonal is positive.
            reviseDensity = computeDensity(appDisplayMetrics, fixDiagonal);
        }

        int width = Math.min(appDisplayMetrics.widthPixels, appDisplayMetrics.heightPixels);

        DisplayMetrics metrics = appDisplayMetrics;
        float density = metrics.density;
        if (reviseDensity > 0) {
            density = (float) (Math.sqrt(metrics.widthPixels * metrics.widthPixels + metrics.heightPixels * metrics.heightPixels) / reviseDensity);
        }


        int dp = (int) (width / density);
        return dp;
    }

    public static String getAdaptInfoPath() {
        MapSettings mapSettings = MapSettings.getInstanceNoContext();
        String baseDir = mapSettings.getBaseDir();
        return baseDir + File.separator + "适配信息.txt";
    }

    private static void writeFile(String str, File file) {
        PrintWriter printWriter = null;
        try {
            printWriter = new PrintWriter(file);
            printWriter.print(str);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } finally {
            if (null != printWriter) {
                printWriter.close();
            }
        }
    }

    public static String getMetricsInfo(Context context) {
        DisplayMetrics displayMetrics = context.getResources().getDisplayMetrics();
        // Diagonal in inches from pixels over dpi on each axis, using the current, possibly
        // rescaled metrics; this is the after-adapt part of the report.
        double size = Math.sqrt((double) (displayMetrics.widthPixels / displayMetrics.xdpi)
                * (displayMetrics.widthPixels / displayMetrics.xdpi) +
                (double) (displayMetrics.heightPixels / displayMetrics.ydpi)
                        * (displayMetrics.heightPixels / displayMetrics.ydpi));
        StringBuilder sb = new StringBuilder();
        sb.append("x = ").append(displayMetrics.widthPixels).append("\n");
        sb.append(" y = ").append(displayMetrics.heightPixels).append("\n");
        sb.append(" density = ").append(displayMetrics.density).append("\n");
        sb.append(" densityDpi = ").append(displayMetrics.densityDpi).append("\n");
        sb.append(" xdpi = ").append(displayMetrics.xdpi).append("\n");
        sb.append(" ydpi = ").append(displayMetrics.ydpi).append("\n");
        sb.append(" size = ").append(size);
        return sb.toString();
    }

    public static String getDeviceInfo(Context context) {
        DisplayMetrics displayMetrics = context.getResources().getDisplayMetrics();

        WindowManager manager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        Display display = manager.getDefaultDisplay();

        Point mPoint = new Point();
        DisplayMetrics metrics = new DisplayMetrics();
        // On API 17 and later, the real size includes the system bars; older versions fall back to
        // the app's area.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            display.getRealSize(mPoint);
            display.getRealMetrics(metrics);
        } else {
            display.getSize(mPoint);
            display.getMetrics(metrics);
        }
        double size = Math.sqrt((double) (mPoint.x / metrics.xdpi) * (mPoint.x / metrics.xdpi) +
                (double) (mPoint.y / metrics.ydpi) * (mPoint.y / metrics.ydpi));

        StringBuilder sb = new StringBuilder();
        sb.append("x = ").append(mPoint.x).append("\n");
        sb.append(" y = ").append(mPoint.y).append("\n");
        sb.append(" density = ").append(metrics.density).append("\n");
        sb.append(" densityDpi = ").append(metrics.densityDpi).append("\n");
        sb.append(" xdpi = ").append(metrics.xdpi).append("\n");
        sb.append(" ydpi = ").append(metrics.ydpi).append("\n");
        sb.append(" size = ").append(size);
        return sb.toString();
    }

    /**
     * Pixels per inch along the diagonal: for 1080 x 2340 and a size of 6.44, about 2577 / 6.44 =
     * 400. Returns 0 for a non-positive size or null metrics.
     */
    public static float computeDensity(DisplayMetrics dm, float size) {
        float revise = 0.0f;
        if (size > 0) {
            if (null == dm) {
                return revise;
            }
            revise = (float) (Math.sqrt(dm.widthPixels * dm.widthPixels + dm.heightPixels * dm.heightPixels) / size);
        }
        return revise;
    }


    /**
     * Returns reviseDensity when it is positive, otherwise the densityDpi recorded on the first
     * adapt, which is 0 before any adapt.
     */
    public static float getTargetDensityDpi() {
        float densityDpi = originalDensityDpi;
        if (reviseDensity > 0) {
            densityDpi = reviseDensity;
        }
        return densityDpi;
    }

    private static int getScreenWidth(android.app.Activity activity) {
        // Width in the current orientation, so in landscape the long side is divided by the
        // landscape target.
        return activity.getResources().getDisplayMetrics().widthPixels;
    }

    private static float getPhoneDiagonal() {
        float diagonal = phoneDiagonalInches;
        if (null != adapterCallback) {
            diagonal = adapterCallback.transformFloat(diagonal);
        }
        return diagonal;
    }

    private static float getPadDiagonal() {
        float diagonal = padDiagonalInches;
        if (null != adapterCallback) {
            diagonal = adapterCallback.transformFloat(diagonal);
        }
        return diagonal;
    }

    public static double getScreenDiagonal(Context context) {
        DisplayMetrics dm = getRealMetrics(context);
        double x = dm.widthPixels / dm.xdpi;
        double y = dm.heightPixels / dm.ydpi;
        return Math.sqrt(x * x + y * y);
    }

    /**
     * Starts from getMetrics for density and dpi, then swaps in the real screen size so that width
     * and height cover the whole display.
     */
    private static DisplayMetrics getRealMetrics(Context context) {

        Display mDisplay = ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        Point mRealSize = new Point();
        DisplayMetrics mDisplayMetrics = new DisplayMetrics();
        mDisplay.getMetrics(mDisplayMetrics);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            mDisplay.getRealSize(mRealSize);
        } else {
            mDisplay.getSize(mRealSize);
        }

        mDisplayMetrics.widthPixels = mRealSize.x;
        mDisplayMetrics.heightPixels = mRealSize.y;

        return mDisplayMetrics;
    }

    /**
     * Design density is diagonal pixels / diagonal inches / 160. Phone defaults give
     * sqrt(1200*1200 + 1920*1920) = 2264 px over 5.0 inches, 452.8 dpi, density 2.830, so portrait
     * targets 1200 / 2.830 = 424 dp and landscape 1920 / 2.830 = 678 dp. The tablet defaults at
     * 8.5 inches give density 1.665 and targets of 721 and 1153 dp.
     */
    private static float computeScaleFactor(Activity activity, int swd) {
        boolean isPortrait;
        isPortrait = activity.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT;
        MzLog.logInfo("适配方向***isPortrait*" + isPortrait);
        float density;
        int numerator;
        if (isPhone(activity)) {
            //手机适配
            MzLog.logInfo("适配手机尺寸****" + getPhoneDiagonal());
            density = (float) (Math.sqrt(designWidthPhone * designWidthPhone + designHeightPhone * designHeightPhone) / getPhoneDiagonal() / 160);
            MzLog.logInfo("适配手机尺寸***density*" + density);
            numerator = isPortrait ? designWidthPhone : designHeightPhone;
        } else {
            MzLog.logInfo("适配平板尺寸****");
            density = (float) (Math.sqrt(designWidthPad * designWidthPad + designHeightPad * designHeightPad) / getPadDiagonal() / 160);
            numerator = isPortrait ? designWidthPad : designHeightPad;
        }
        return numerator / density;
    }
}
