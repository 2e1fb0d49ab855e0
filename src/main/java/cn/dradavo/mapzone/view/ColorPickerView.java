/*
 * Draws a square with saturation along the width and brightness down the height, for one hue.
 * onDraw builds two gradients sized to the view and multiplies them; setHue changes only the hue
 * and asks for a redraw.
 */
package cn.dradavo.mapzone.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ComposeShader;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.view.View;

/**
 * 颜色选择框中的饱和度/亮度方块：横向饱和度 0→1，纵向亮度 1→0，色调由 setHue 指定。
 */
public class ColorPickerView extends View {

    private Paint paint = new Paint();
    /**
     * HSV triple. Saturation and brightness stay at 1, so HSVToColor returns the fully saturated,
     * fully bright color of the current hue.
     */
    private final float[] color = {1f, 1f, 1f};

    public ColorPickerView(Context context) {
        this(context, null);
    }

    public ColorPickerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setLayerType(LAYER_TYPE_SOFTWARE, null);
    }

    public void setHue(float hue) {
        color[0] = hue;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int width = getMeasuredWidth();
        int height = getMeasuredHeight();
        Shader value = new LinearGradient(0, 0, 0, height, Color.WHITE, Color.BLACK, Shader.TileMode.CLAMP);
        Shader saturation = new LinearGradient(0, 0, width, 0, Color.WHITE, Color.HSVToColor(color), Shader.TileMode.CLAMP);
        // MULTIPLY combines the white-to-black vertical gradient with the white-to-hue horizontal
        // one. The top-left corner is white, the top-right corner is the pure hue, and the bottom
        // edge is black.
        paint.setShader(new ComposeShader(value, saturation, PorterDuff.Mode.MULTIPLY));
        canvas.drawRect(0, 0, width, height, paint);
    }
}
