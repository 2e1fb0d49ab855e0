/*
 * Draws a circular progress ring with text in the middle. setmProgress clamps its value to 0–100
 * and setmText turns null into an empty string, and each calls invalidate. onDraw draws a full
 * light-gray ring, then a blue arc that starts at the top and runs clockwise in proportion to the
 * progress.
 */
package cn.dradavo.mapzone.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

/**
 * 圆环进度条：灰色底环上按进度(0-100)画蓝色圆弧，中间显示文字（如百分比）。
 */
public class CircleProgressBar extends View {

    private Paint ringPaint;
    private Paint textPaint;
    private RectF oval = new RectF();
    private int mProgress = 0;
    private String mText = "";

    public CircleProgressBar(Context context) {
        this(context, null);
    }

    public CircleProgressBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        // The 4 dp stroke and 12 dp text size are converted to pixels with the display density.
        float density = getResources().getDisplayMetrics().density;
        ringPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        ringPaint.setStyle(Paint.Style.STROKE);
        ringPaint.setStrokeWidth(4 * density);
        textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        textPaint.setColor(Color.WHITE);
        textPaint.setTextAlign(Paint.Align.CENTER);
        textPaint.setTextSize(12 * density);
    }

    public void setmProgress(int progress) {
        this.mProgress = Math.max(0, Math.min(100, progress));
        invalidate();
    }

    public void setmText(String text) {
        this.mText = text == null ? "" : text;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float stroke = ringPaint.getStrokeWidth();
        // The ring fills the top-left square whose side is the smaller of the view's width and
        // height.
        float size = Math.min(getWidth(), getHeight());
        // Insetting by half the stroke keeps the whole stroke inside that square, because a stroke
        // is centered on its path.
        oval.set(stroke / 2, stroke / 2, size - stroke / 2, size - stroke / 2);
        ringPaint.setColor(Color.LTGRAY);
        canvas.drawArc(oval, 0, 360, false, ringPaint);
        ringPaint.setColor(Color.parseColor("#FF1E88E5"));
        // -90 degrees starts the arc at the top. For example, mProgress 25 sweeps 25 × 360 / 100 =
        // 90 degrees.
        canvas.drawArc(oval, -90, mProgress * 360f / 100, false, ringPaint);
        // ascent is negative, so subtracting half of descent plus ascent lowers the baseline
        // enough to center the glyphs vertically.
        float y = size / 2 - (textPaint.descent() + textPaint.ascent()) / 2;
        canvas.drawText(mText, size / 2, y, textPaint);
    }
}
