/*
 * Draws outlined text by rendering it twice in onDraw: first thick and bold in outerColor, then
 * normally in innerColor on top. Both colors come from the StrokeTextView styleable attributes.
 */
package main.com.mapzone_utils_camera.photo.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.widget.TextView;

import com.lorvetec_utils_camera.R;

import java.lang.reflect.Field;

public class StrokeTextView extends TextView {
    private int innerColor;
    private int outerColor;
    private boolean strokeEnabled = true;
    private TextPaint paint = getPaint();

    public StrokeTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        TypedArray typedArray = context.obtainStyledAttributes(attrs,R.styleable.StrokeTextView);
        // The defaults include a full alpha byte, so they resolve to opaque white.
        innerColor = typedArray.getColor(R.styleable.StrokeTextView_innerColor, 0xffffffff); // 默认白色
        outerColor = typedArray.getColor(R.styleable.StrokeTextView_outerColor, 0xffffffff);
    }

    // 利用反射，来设定mCurTextColor的值
    private void setTextColorUseReflection(int color) {
        // TextView's onDraw applies mCurTextColor to the paint, so the field is written directly.
        // The paint color is set as well, and if the lookup fails only that paint change remains.
        Field textColorField;
        try {
            textColorField = TextView.class.getDeclaredField("mCurTextColor");
            textColorField.setAccessible(true);
            textColorField.set(this, color);
            textColorField.setAccessible(false);
        } catch (NoSuchFieldException e) {
            e.printStackTrace();
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        }

        paint.setColor(color);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Outline pass: a 5px filled stroke in outerColor with a transparent shadow. Afterwards
        // the paint is reset to innerColor with no stroke width, bold or shadow, so the final pass
        // draws over the outline.
        if (strokeEnabled) {
            setTextColorUseReflection(outerColor);
            paint.setStrokeWidth(5f);
            paint.setStyle(Paint.Style.FILL_AND_STROKE);
            paint.setFakeBoldText(true);
            paint.setShadowLayer(1, 0, 0, 0x00000000);
            super.onDraw(canvas);
            setTextColorUseReflection(innerColor);
            paint.setStrokeWidth(0);
            paint.setStyle(Paint.Style.FILL_AND_STROKE);
            paint.setFakeBoldText(false);
            paint.setShadowLayer(0, 0, 0, 0x00000000);
        }

        // Runs in both cases; with strokeEnabled false the text draws once with the paint as it
        // stands.
        super.onDraw(canvas);
    }
}
