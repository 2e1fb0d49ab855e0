/*
 * Preference that stores a color as an int. The initial value comes from the persisted int or from
 * the XML default, which is either a #-prefixed color or a decimal integer string. onClick opens
 * ColorPickerDialog with the current color, and a selection is saved and shown only when the
 * change listener accepts it. formatColor renders an int as eight hex digits.
 */
package cn.dradavo.mapzone.view;

import android.content.Context;
import android.graphics.Color;
import android.preference.Preference;
import android.util.AttributeSet;

/**
 * 颜色设置项：点击弹出颜色选择框，选定的颜色（int）交给 OnPreferenceChangeListener，允许时保存。
 */
public class ColorPickerPreference extends Preference {

    private int color = Color.BLACK;

    public ColorPickerPreference(Context context) {
        this(context, null);
    }

    public ColorPickerPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onSetInitialValue(boolean restorePersistedValue, Object defaultValue) {
        // When restoring, the current color (black at first) is the fallback if nothing is
        // persisted; otherwise the XML default is used, or the current color if there is no
        // default.
        color = restorePersistedValue ? getPersistedInt(color) : (defaultValue == null ? color : (Integer) defaultValue);
    }

    @Override
    protected Object onGetDefaultValue(android.content.res.TypedArray a, int index) {
        String value = a.getString(index);
        // A missing default attribute gives black. A "#"-prefixed value goes through
        // Color.parseColor, and any other value goes through Integer.parseInt.
        return value == null ? Color.BLACK : colorFromString(value);
    }

    private static int colorFromString(String value) {
        return value.startsWith("#") ? Color.parseColor(value) : Integer.parseInt(value);
    }

    @Override
    protected void onClick() {
        new ColorPickerDialog(getContext(), color, String.valueOf(getTitle()), "确定", "取消",
                new ColorPickerDialog.ColorPickerListener() {
                    // Cancelling leaves the color unchanged.
                    @Override
                    public void onCancel(ColorPickerDialog dialog) {
                    }

                    @Override
                    public void onColorSelected(ColorPickerDialog dialog, int selected) {
                        // If the change listener returns false, the selection is neither saved nor
                        // shown.
                        if (callChangeListener(selected)) {
                            setColor(selected);
                        }
                    }
                }).show();
    }

    public int getColor() {
        return color;
    }

    public void setColor(int color) {
        this.color = color;
        // persistInt stores the value only when the preference is persistent, and notifyChanged
        // refreshes the displayed item.
        persistInt(color);
        notifyChanged();
    }

    /**
     * 颜色显示为 #AARRGGBB
     */
    public static String formatColor(int color) {
        // %08X pads to eight uppercase hex digits with alpha first, and a negative int prints as
        // its unsigned bits. For example, 0xFF1E88E5 becomes "#FF1E88E5".
        return String.format("#%08X", color);
    }
}
