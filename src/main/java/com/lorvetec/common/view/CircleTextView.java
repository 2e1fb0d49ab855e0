/*
 * A TextView that paints a filled, anti-aliased circle behind its bold, centered text. The radius
 * is recomputed on every size change. The circle's color comes from setBackgroundColor, which this
 * class sends to the circle paint instead of the view background.
 */
package com.lorvetec.common.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.TextView;

/**
 * 圆角TextView实现类
 */
public class CircleTextView extends TextView {
    private Paint circlePaint = new Paint();
    //半径
    private int radius;
    //背景颜色
    private int backgroundColor;

    public CircleTextView(Context context) {
        this(context, null, 0);
    }

    public CircleTextView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        //在这里绘制圆形背景
        canvas.drawCircle(getWidth() / 2, getHeight() / 2, radius, circlePaint);
        // The circle is drawn first so the text drawn by super lands on top of it.
        super.onDraw(canvas);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // Half the shorter side, so the circle fits inside the view; e.g. an 80x60 view gives
        // radius 30, centered at (40, 30).
        radius = Math.min(w, h) / 2;
    }

    /**
     * 设置背景颜色
     *
     * @param color colorInt
     */
    @Override
    public void setBackgroundColor(int color) {
        // super is not called, so the view's own background stays unchanged; only the circle color
        // changes, and it shows on the next draw.
        this.backgroundColor = color;
        circlePaint.setColor(this.backgroundColor);
    }

    public CircleTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        //初始化画笔
        circlePaint.setAntiAlias(true);
        circlePaint.setStyle(Paint.Style.FILL);

        //设置字体为居中
        setGravity(Gravity.CENTER);
        // The plain float overload takes scaled pixels.
        setTextSize(14);
        setTypeface(Typeface.defaultFromStyle(Typeface.BOLD));
    }
}
