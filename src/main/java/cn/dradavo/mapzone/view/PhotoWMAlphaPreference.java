/*
 * Preference for watermark text transparency, with a static converter from stored alpha to an
 * opacity percentage.
 */
package cn.dradavo.mapzone.view;

import android.content.Context;
import android.preference.Preference;
import android.util.AttributeSet;

/**
 * 照片水印文字透明度设置项。保存的透明值为 0-255（0 为不透明），显示和使用时换算为不透明度百分比 0-100。
 */
public class PhotoWMAlphaPreference extends Preference {

    public PhotoWMAlphaPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * 例：0 得 100，255 得 0，128 得 49（截断）
     */
    public static int toAlphaValue(int alpha) {
        // Values at or below 0 and at or above 255 are clamped to the end results. Only 1 to 254
        // go through the formula.
        if (alpha <= 0) {
            return 100;
        } else if (alpha >= 255) {
            return 0;
        }
        // The float result is cast to int, which truncates toward zero.
        return (int) ((255 - alpha) * 1f / 255 * 100f);
    }
}
