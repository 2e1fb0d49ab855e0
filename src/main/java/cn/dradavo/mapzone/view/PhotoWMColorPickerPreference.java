/*
 * Watermark color preference built on ColorPickerPreference, plus static conversion between int
 * colors and "#RRGGBB" text.
 */
package cn.dradavo.mapzone.view;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;

/**
 * 照片水印文字颜色设置项；另提供水印颜色与 "#RRGGBB" 文本的互转。
 */
public class PhotoWMColorPickerPreference extends ColorPickerPreference {

    public PhotoWMColorPickerPreference(Context context) {
        super(context);
    }

    public PhotoWMColorPickerPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * 不含透明度的颜色文本，如 #FF0000
     */
    public static String colorToHex(int color) {
        // Masking drops the alpha byte. %06X zero-pads to six uppercase digits, so 0x80001A2B
        // becomes "#001A2B".
        return String.format("#%06X", color & 0xFFFFFF);
    }

    public static int colorFromHex(String hex) {
        // "#" is added when missing. Color.parseColor throws IllegalArgumentException on text it
        // cannot parse.
        return Color.parseColor(hex.startsWith("#") ? hex : "#" + hex);
    }
}
