/*
 * Button that draws its text with an icon font loaded from the app assets, so characters set as
 * its text show as glyphs of that font. Every constructor runs the same init after the superclass
 * setup, so XML-inflated and code-built buttons look alike.
 */
package com.calvira.dradavo;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.Button;

/**
 * 自定义图标 按钮
 *
 */
@SuppressLint("NewApi")
public class MzIconButton extends Button {

    public MzIconButton(Context context) {
        super(context);
        init(context);
    }

    private void init(Context context) {
        // The font is loaded again for each button built, and zero padding lets the glyph use the
        // whole button area.
        Typeface typeface = Typeface.createFromAsset(context.getAssets(), "fonts/iconfont.ttf");
        setTypeface(typeface);
        setPadding(0, 0, 0, 0);
    }

    public MzIconButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public MzIconButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    public MzIconButton(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init(context);
    }

}
