/*
 * TextView used as a button whose colors and corner radius come from one style string. The string
 * is read from the btn_style attribute or passed to a constructor, with defaultStyle used when
 * none is set. The three-argument constructor stores the screen density, applies the style and
 * adds default side padding. applyStyle splits the string, builds a plain or pressed-state
 * background through createBackground and createShape, and sets text colors through
 * createTextColorList. Corner sizes are scaled by density, so density must be set before
 * applyStyle runs.
 */
package com.lorvetec.common.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.StateListDrawable;
import android.graphics.drawable.shapes.RectShape;
import android.graphics.drawable.shapes.RoundRectShape;
import android.graphics.drawable.shapes.Shape;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.widget.TextView;

import com.lorvetec.common.R;
import com.lorvetec.common.form2.AssetReader;

/**
 * 动态按钮
 */
@SuppressLint("AppCompatCustomView")
public class CommonButton extends TextView {

    //默认样式,面板颜色,面板颜色;圆角幅度;文本正常颜色,按下颜色
    public static String defaultStyle = "#FF3c9efc,#dddddd" + ";" + 4 + ";" + "#ffffff,#FF3c9efc";

    private float density;

    public CommonButton(Context context) {
        this(context, null, 0);
    }

    private void initFromAttrs(Context context, AttributeSet attrs) {
        DisplayMetrics dm = context.getResources().getDisplayMetrics();
        density = dm.density;
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.CommonButton);
        String style = a.getString(R.styleable.CommonButton_btn_style);
        applyStyle(style);
        a.recycle();

        //如果没有水平边距
        if (getPaddingLeft() <= 0 && getPaddingRight() <= 0) {
            //默认的水平边距为16dp
            int padding = (int) (16 * density);
            // At density 2 this gives 32 px on each side; top and bottom padding are kept.
            setPadding(padding, getPaddingTop(), padding, getPaddingBottom());
        }
    }

    public CommonButton(Context context, String style) {
        this(context, null, 0);
        // The chained constructor has already applied the attribute style, or defaultStyle when
        // the attribute is unset; this call draws the given style over it.
        applyStyle(style);
    }

    public CommonButton(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public CommonButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        initFromAttrs(context, attrs);

        // Makes the view clickable so it can take the pressed state that the background and text
        // colors react to.
        setClickable(true);
        setGravity(Gravity.CENTER_VERTICAL);
    }

    /**
     * 格式:主面板颜色,副面板颜色;圆角幅度;正常字体颜色,按下颜色;按下和正常是可选值，如果按下颜色不存在，则没有效果;<br>
     * 当颜色不存在时，用逗号隔开，如:主;;文本 如:#FF3c9efc,#dddddd;4;#ffffff,#FF3c9efc<br>
     * 或:#FF3c9efc,#dddddd;;#ffffff,#FF3c9efc<br>
     * 或:#FF3c9efc;<br>
     *
     * @param style
     */
    private void applyStyle(String style) {
        if (style == null) {
            style = defaultStyle;
        }
        // Full-width Chinese semicolons and commas are turned into ASCII ones before splitting.
        style = style.trim();
        style = style.replace("；", ";");
        style = style.replace("，", ",");
        // With defaultStyle, parts holds the panel colors, the corner value 4 and the text colors.
        // "#FF3c9efc;" gives a single part, because split drops the trailing empty string, so
        // corners are 0 and text colors are left alone.
        String[] parts = style.split(";");
        String[] colors = parts[0].split(",");
        int bgColor = AssetReader.parseColor(colors[0]);
        // Throughout this method a color of 0 means absent: no pressed background, and below, no
        // text color change.
        int bgOverColor = 0;
        if (colors.length > 1) {
            bgOverColor = AssetReader.parseColor(colors[1]);
        }
        // The corner is the first comma item of the second part, passed through
        // AssetReader.fontSize and multiplied by density.
        Drawable bg = createBackground(bgColor, bgOverColor, parts.length > 1 ? AssetReader.fontSize(parts[1].split(",")[0]) * density : 0);
        if (bg != null) {
            setBackgroundDrawable(bg);
        }
        if (parts.length > 2) {
            colors = parts[2].split(",");
            int fontColor = AssetReader.parseColor(colors[0]);
            int fontOverColor = 0;
            if (colors.length > 1) {
                fontOverColor = AssetReader.parseColor(colors[1]);
            }
            if (fontColor != 0) {
                if (fontOverColor != 0) {
                    // Called with (normal, pressed, pressed, normal), so pressed or focused states
                    // get the pressed color and all others the normal one.
                    ColorStateList csl = createTextColorList(fontColor, fontOverColor, fontOverColor, fontColor);

                    if (csl != null) {
                        setTextColor(csl);
                    }
                } else {
                    setTextColor(fontColor);
                }
            }
        }
    }

    /**
     * ColorStateList picks the first state set that matches, so order matters. Pressed+enabled
     * gives j, enabled+focused gives k, enabled gives i, focused gives k and window-focused gives
     * l. The empty set catches everything else with i.
     */
    private ColorStateList createTextColorList(int i, int j, int k, int l) {
        final int[] colors =
                new int[]{
                        j, k, i, k, l, i
                };
        final int[][] states =
                new int[][]{
                        new int[]{
                                android.R.attr.state_pressed, android.R.attr.state_enabled
                        }, new int[]{
                        android.R.attr.state_enabled, android.R.attr.state_focused
                }, new int[]{
                        android.R.attr.state_enabled
                }, new int[]{
                        android.R.attr.state_focused
                }, new int[]{
                        android.R.attr.state_window_focused
                }, new int[]{}
        };
        return new ColorStateList(states, colors);
    }

    private Drawable createBackground(int bgColor, int bgOverColor, float corners) {
        if (bgColor == 0 && bgOverColor == 0) {
            return null;
        }
        ShapeDrawable normalDrawable = createShape(corners, bgColor);
        if (bgOverColor == 0) {
            return normalDrawable;
        }
        StateListDrawable stateListDrawable = new StateListDrawable();
        ShapeDrawable pressDrawable = createShape(corners, bgOverColor);
        // Pressed and selected share the pressed shape. The empty state set goes last because
        // StateListDrawable uses the first match, and that set matches every state.
        stateListDrawable.addState(new int[]{android.R.attr.state_pressed}, pressDrawable);
        stateListDrawable.addState(new int[]{android.R.attr.state_selected}, pressDrawable);
        stateListDrawable.addState(new int[]{}, normalDrawable);
        return stateListDrawable;
    }

    private ShapeDrawable createShape(float corners, int color) {
        Shape s;
        if (corners > 0) {
            // Eight values give an x and a y radius for each of the four corners. With no inset
            // the shape is filled solid.
            float[] outerRadii =
                    new float[]{
                            corners, corners, corners, corners, corners, corners, corners, corners
                    };
            s = new RoundRectShape(outerRadii, null, null);
        } else {
            s = new RectShape();
        }
        ShapeDrawable normalDrawable = new ShapeDrawable(s);
        normalDrawable.getPaint().setStyle(Paint.Style.FILL);
        normalDrawable.getPaint().setColor(color);
        return normalDrawable;
    }
}
