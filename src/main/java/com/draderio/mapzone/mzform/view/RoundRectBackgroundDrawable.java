/*
 * Draws a background made of a filled rectangle, a stroked rectangle, or both, rounded when
 * cornerRadius is not zero. setup creates a paint only for each color that is not transparent. It
 * also insets the drawn area by the stroke width on every side, so the stroke stays inside the
 * bounds. setBounds then recomputes the drawn rectangle from each new bounds. The no-argument
 * constructor leaves everything unset, so setup must run before drawing.
 */
package com.draderio.mapzone.mzform.view;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;

public class RoundRectBackgroundDrawable extends Drawable {

    private Paint strokePaint;
    private Paint fillPaint;
    /**
     * Replaced by every setup call.
     */
    private float cornerRadius = 10f;

    private RectF rect;
    private int insetLeft;
    private int insetTop;
    private int insetRight;
    private int insetBottom;
    private int strokeColor;
    private int fillColor;

    public RoundRectBackgroundDrawable() {
    }

    public RoundRectBackgroundDrawable(int strokeColor, int fillColor, float strokeWidth, float cornerRadius) {
        setup(strokeColor, fillColor, strokeWidth, cornerRadius);
    }

    public void setup(int strokeColor, int fillColor, float strokeWidth, float cornerRadius) {
        // A left of -1 marks that no bounds have been set yet.
        rect = new RectF(-1, -1, -1, -1);

        this.strokeColor = strokeColor;
        this.fillColor = fillColor;

        // 设置边框画笔
        if (strokeColor != Color.TRANSPARENT) {
            strokePaint = new Paint();
            strokePaint.setColor(strokeColor);
            strokePaint.setStyle(Paint.Style.STROKE);
            strokePaint.setStrokeWidth(strokeWidth);
            strokePaint.setAntiAlias(true);
        }

        // 设置填充画笔
        if (fillColor != Color.TRANSPARENT) {
            fillPaint = new Paint();
            fillPaint.setColor(fillColor);
            fillPaint.setStyle(Paint.Style.FILL);
            fillPaint.setStrokeWidth(strokeWidth);
            fillPaint.setAntiAlias(true);
        }

        // The inset is the stroke width cast to int; for example, 2.5f becomes 2.
        setInset((int) strokeWidth);

        this.cornerRadius = cornerRadius;
    }

    /**
     * Only updates an existing fill paint, so setup must have been called with a fill color that
     * is not transparent.
     */
    public void setFillColor(int fillColor) {
        this.fillColor = fillColor;
        fillPaint.setColor(fillColor);
    }

    /**
     * Affects only bounds set afterwards; the current rect is not recomputed.
     */
    public void setInset(int inset) {
        insetTop = insetLeft = insetRight = insetBottom = inset;
    }

    @Override
    public void draw(Canvas canvas) {
        // 绘制填充
        if (fillColor != Color.TRANSPARENT) {
            // A zero radius draws a plain rectangle.
            if (cornerRadius == 0) {
                canvas.drawRect(rect, fillPaint);
            } else {
                canvas.drawRoundRect(rect, cornerRadius, cornerRadius, fillPaint);
            }
        }

        // 绘制边框
        if (strokeColor != Color.TRANSPARENT) {
            if (cornerRadius == 0) {
                canvas.drawRect(rect, strokePaint);
            } else {
                canvas.drawRoundRect(rect, cornerRadius, cornerRadius, strokePaint);
            }
        }
    }

    @Override
    public void setAlpha(int alpha) {
        if (fillPaint != null) {
            fillPaint.setAlpha(alpha);
        }
        if (strokePaint != null) {
            strokePaint.setAlpha(alpha);
        }
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        if (fillPaint != null) {
            fillPaint.setColorFilter(colorFilter);
        }
        if (strokePaint != null) {
            strokePaint.setColorFilter(colorFilter);
        }
    }

    @Override
    public int getOpacity() {
        // Reported as translucent because the rounded corners and transparent colors let content
        // behind show through.
        return PixelFormat.TRANSLUCENT;
    }

    @Override
    public void setBounds(int left, int top, int right, int bottom) {
        // The drawn area follows each new bounds. For example, bounds (0,0,100,50) with inset 2
        // give (2,2,98,48); a later call with (0,0,200,80) gives (2,2,198,78).
        rect = new RectF(left + insetLeft, top + insetTop, right - insetRight, bottom - insetBottom);
    }
}
