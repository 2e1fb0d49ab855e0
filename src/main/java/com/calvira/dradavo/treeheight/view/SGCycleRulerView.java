/*
 * Draws a semicircular protractor with ticks for degrees 1 to 179 and lets touch pick an angle
 * from 0 at the left end of the baseline to 180 at the right end. onDraw derives width, height,
 * radius and centerOffset from the current view size and moves the canvas origin to the circle
 * center on the baseline. It then draws the ticks, number labels, outline and needle there, and
 * drawCenterInfo adds the readout in view coordinates. Touch down and move go through updateAngle,
 * which reuses those same fields, so a touch only makes sense after a first draw. It stores the
 * angle and needle end, notifies the listener and redraws.
 */
package com.calvira.dradavo.treeheight.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;

/**
 * 圆弧形量角器View
 */
public class SGCycleRulerView extends View {

    /**
     * 当选择了某一角度后 会回调
     */
    public interface OnAngleListener {
        /**
         * @param Angle 返回0～180的角度值
         * @return int
         */
        int onAngleChanged(int Angle);
    }

    /**
     * 触摸事件的坐标点的装载类
     */
    private static class CyclePoint {
        private float x;
        private float y;

        public CyclePoint() {
        }

        public float getX() {
            return x;
        }

        public float getY() {
            return y;
        }

        @Override
        public String toString() {
            return "[x:" + x + ", y:" + y + "]";
        }

        public CyclePoint(float x, float y) {
            this.x = x;
            this.y = y;
        }

        public void setX(float x) {
            this.x = x;
        }

        public void setY(float y) {
            this.y = y;
        }

    }

    /**
     * 刻度数字标注的字体大小
     */
    private float textSize;

    /**
     * 当前选择的角度
     */
    private int angle;

    /**
     * Returns the angle set by the last touch, from 0 to 180; it stays 0 until the first touch.
     */
    public int getKedu() {
        return this.angle;
    }

    /**
     * Cached by onDraw and also read by updateAngle, so both stay 0 until the view has been drawn
     * once.
     */
    private int width;
    private int height;

    /**
     * 每个小标柱的长度
     */
    private float tickLength;
    /**
     * 半径
     */
    private float radius;

    /**
     * 红色指针终端的一个点,用于画指针
     */
    private CyclePoint needleEnd;

    /**
     * 四周的距离 宽度-圆 / 2 也是上部半圆与下部半圆的分界点 在距离上部起始点的一段距离 距离除去半径之后的相除为一半
     */
    private float centerOffset;

    /**
     * May stay null, in which case updateAngle skips the callback.
     */
    private OnAngleListener listener;

    public SGCycleRulerView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        // Each constructor converts the fixed dp sizes to pixels through initDimensions.
        initDimensions(context);

    }

    public SGCycleRulerView(Context context, AttributeSet attrs) {
        super(context, attrs);

        initDimensions(context);

    }

    public SGCycleRulerView(Context context) {
        super(context);

        initDimensions(context);

    }

    @SuppressLint("DrawAllocation")
    @Override
    protected void onDraw(Canvas canvas) {
        // The geometry is recomputed on every draw, so it follows size changes. With width 400 and
        // height 300, radius is 200 and centerOffset is (300 - 200) / 2 = 50, so the baseline sits
        // at y = 250 and the arc reaches up to y = 50.
        width = getWidth();
        height = getHeight();
        radius = width / 2.0f;
        // 四周的距离 宽度-圆 / 2 也是上部半圆与下部半圆的分界点 在距离上部起始点的一段距离 距离除去半径之后的相除为一半
        centerOffset = (height - (width / 2.0f)) / 2;

        // Top半圆的绘制
        Paint whitePaint = new Paint();
        whitePaint.setColor(Color.TRANSPARENT);
        whitePaint.setAntiAlias(true);
        whitePaint.setStyle(Paint.Style.FILL);
        // The box is a full circle of diameter width centered at (width/2, width/2 +
        // centerOffset), the same point the canvas is translated to below; sweeping 180° from 180°
        // covers only the upper half.
        canvas.drawArc(new RectF(0, centerOffset, width, width + centerOffset), 180, 180, true, whitePaint);

        // 绕当前圆心原点开始画小标柱 y轴为正角,所以是正的,角度是顺时针方向依次增加
        canvas.save();
        canvas.translate(width / 2, height - centerOffset);

        Paint blackPaint = new Paint();
        blackPaint.setAntiAlias(true);
        blackPaint.setColor(Color.BLACK);
        blackPaint.setStrokeWidth(3);

        Paint textPaint = new Paint();
        textPaint.setAntiAlias(true);
        textPaint.setTextSize(textSize);
        textPaint.setColor(Color.RED);
        textPaint.setStrokeWidth(3);
        // polarToPoint gives (r cos i, r sin i), and negating it puts degree 1 near the left end,
        // 90 straight up and 179 near the right end, because canvas y grows downward. Ticks run
        // inward from the rim: half of tickLength by default, three quarters at multiples of 5,
        // and the full length at multiples of 10, which also get a number.
        for (int i = 1; i < 180; i++) {
            CyclePoint p2 = polarToPoint(radius, i);
            float xx2 = p2.getX();
            float yy2 = p2.getY();
            float startH = radius - tickLength / 2;
            if (i % 5 == 0) {
                if (i % 10 == 0) {
                    String direction = String.valueOf(i);
                    // 为了增大半径
                    Path path = buildLabelPath(direction, textPaint, i, radius - tickLength - (textSize * 5 / 4));

                    // 沿路径的水平偏移和垂直偏移均为0
                    canvas.drawTextOnPath(direction, path, 0, 0, textPaint);
                    startH = radius - tickLength;
                } else {
                    startH = radius - tickLength * 3 / 4;
                }
            }

            CyclePoint p1 = polarToPoint(startH, i);
            canvas.drawLine(-p1.getX(), -p1.getY(), -xx2, -yy2, blackPaint);

        }

        Paint smallWhitePaint = new Paint();
        smallWhitePaint.setAntiAlias(true);
        smallWhitePaint.setColor(Color.BLACK);
        smallWhitePaint.setStrokeWidth(1);
        smallWhitePaint.setStyle(Paint.Style.STROKE);
        RectF rectF = new RectF();
        rectF.left = -width / 2.0f;
        rectF.top = centerOffset * 2 - height;
        rectF.right = width / 2.0f;
        rectF.bottom = height - centerOffset * 2;
        // Since 2 * centerOffset equals height - width/2, this box is (-width/2, -width/2,
        // width/2, width/2), the same circle in translated coordinates. It is drawn as a 1 px
        // outline of the upper half, and its two radii lie along the baseline.
        canvas.drawArc(rectF, 180, 180, true, smallWhitePaint);

        // A fixed mark of tickLength straight up from the center, along the 90° direction.
        canvas.drawLine(0, 0, 0, -tickLength, blackPaint);

        // needleEnd is null until the first touch, so no needle is drawn before then; it is stored
        // relative to the center, matching this translated canvas.
        if (needleEnd != null) {
            canvas.drawLine(0, 0, needleEnd.getX(), needleEnd.getY(), blackPaint);
        }

        canvas.restore();
        // Called after restore, so the readout uses view coordinates rather than the protractor
        // origin.
        drawCenterInfo(canvas);

    }

    /**
     * 在圆的中心部位画该圆形部分所填的角度
     */
    private void drawCenterInfo(Canvas canvas) {
        Paint blackPaint = new Paint();
        blackPaint.setAntiAlias(true);
        blackPaint.setColor(Color.RED);
        blackPaint.setTextSize(labelTextSize);
        // The measured width centers the text horizontally, and the bounds height centers it
        // vertically on the circle at 3/5 of the view height.
        float txtW = blackPaint.measureText(String.valueOf(angle) + "°");

        Rect bounds = new Rect();

        // The end index is the digit count plus one, so the degree sign is included in the bounds.
        blackPaint.getTextBounds(String.valueOf(angle) + "°", 0, String.valueOf(angle)
                .length() + 1, bounds);

        Paint circleP = new Paint();
        circleP.setColor(0x66_3C_9E_FC);
        circleP.setAntiAlias(true);
        circleP.setStyle(Paint.Style.FILL);

        Paint linedSP = new Paint();
        linedSP.setAntiAlias(true);
        linedSP.setColor(0x66_3C_9E_FC);
        linedSP.setStrokeWidth(4);
        //当不需要动画效果时，就不需要设置phase了。但是需要注意的是，interval的数组长度一定要是偶数（>=2）
        linedSP.setPathEffect(new DashPathEffect(new float[]{15, 15}, 0));

        canvas.drawCircle(width / 2, 3 * height / 5, centerRadius, circleP);
        // Two dashed vertical guides 100 px on either side of the center, from y = 100 to 60 px
        // above the bottom; these are raw pixels, unlike the dp-based sizes.
        canvas.drawLine(width / 2 - 100, 100, width / 2 - 100, height - 60, linedSP);
        canvas.drawLine(width / 2 + 100, 100, width / 2 + 100, height - 60, linedSP);

        canvas.drawText(String.valueOf(angle) + "°", width / 2 - txtW / 2, 3 * height / 5 + bounds.height() / 2, blackPaint);
    }

    public float centerRadius;
    /**
     * 中心显示的角度数字的大小
     */
    public float labelTextSize;

    /**
     * Converts fixed dp values to pixels with the display metrics, so ticks, labels and the center
     * circle keep their physical size across densities; at density 2.0, tickLength becomes 30 px.
     */
    private void initDimensions(Context context) {
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        DisplayMetrics dm = new DisplayMetrics();
        wm.getDefaultDisplay().getMetrics(dm);
        tickLength = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 15, dm);
        textSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 12, dm);
        centerRadius = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 33, dm);
        TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 2, dm);
        labelTextSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 20, dm);
    }

    /**
     * 根据极坐标中某一点的半径和角度求到此点的坐标
     *
     * @param radius 极坐标中该点半径
     * @param arc    角度（使用角度,而非弧度）
     * @return CyclePoint（x,y）作为点的坐标
     */
    private CyclePoint polarToPoint(float radius, double arc) {
        // Converts degrees to radians and returns mathematical coordinates with y pointing up;
        // callers negate them for the canvas. Radius 100 at 60° gives (50, 86.6), which is drawn
        // at (-50, -86.6), up and to the left of the center.
        double farr = Math.PI * (arc / 180);
        double tempfloat;

        tempfloat = radius * Math.cos(farr);
        float x = (float) tempfloat;
        tempfloat = radius * Math.sin(farr);
        float y = (float) tempfloat;
        return new CyclePoint(x, y);
    }

    /**
     * 计算文字标签的路径
     */
    private Path buildLabelPath(String text, Paint paint, double degree, float radius) {
        float width, height;
        // fdDegree is the angle from vertical. From the way the offsets are used below, height
        // holds the label's horizontal span and width its vertical span, and together they add up
        // to textWidth along the slant.
        double fdDegree = Math.abs(90 - degree);
        Path path = null;

        float textWidth = paint.measureText(text);
        width = (float) (Math.abs(Math.sin(fdDegree / 180 * Math.PI) * textWidth));
        height = (float) (Math.abs(Math.cos(fdDegree / 180 * Math.PI) * textWidth));

        CyclePoint cntPoint = polarToPoint(radius, degree);
        CyclePoint fptXy = null;
        CyclePoint fptYy = null;

        // The path is a segment of length textWidth centered on the label point (-cntPoint),
        // tangent to the circle and running clockwise, so text reads left to right over the top.
        // Below 90° the end lies up and to the right of the start, and from 90° on it lies down
        // and to the right. At 90° it is horizontal, from -textWidth/2 to +textWidth/2 around the
        // point.
        if (degree < 90) {
            fptXy = new CyclePoint(-cntPoint.getX() + height / 2.0f, -cntPoint.getY() - width / 2.0f);
            fptYy = new CyclePoint(-cntPoint.getX() - height / 2.0f, -cntPoint.getY() + width / 2.0f);

        } else {
            fptXy = new CyclePoint(-cntPoint.getX() + height / 2.0f, -cntPoint.getY() + width / 2.0f);
            fptYy = new CyclePoint(-cntPoint.getX() - height / 2.0f, -cntPoint.getY() - width / 2.0f);

        }

        path = new Path();
        path.moveTo(fptYy.getX(), fptYy.getY());
        path.lineTo(fptXy.getX(), fptXy.getY());

        return path;

    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Returning true for every action keeps this view as the target of the gesture, so MOVE
        // events keep arriving after DOWN. CANCEL is treated like UP, and onTouchUp does nothing,
        // so the last angle from down or move stays.
        switch (event.getAction()) {
            case MotionEvent.ACTION_MOVE:
                onTouchMove(new CyclePoint(event.getX(), event.getY()));
                break;
            case MotionEvent.ACTION_DOWN:
                onTouchDown(new CyclePoint(event.getX(), event.getY()));
                break;
            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_UP:
                onTouchUp(new CyclePoint(event.getX(), event.getY()));
                break;
            default:
                break;
        }
        return true;
    }

    private void onTouchUp(CyclePoint point) {

    }

    private void onTouchMove(CyclePoint point) {
        // 得到的是相对于原坐标系的值
        updateAngle(point);
    }

    private void onTouchDown(CyclePoint point) {
        // 得到的是相对于原坐标系的值
        updateAngle(point);
    }

    /**
     * 根据触摸点位置 更新角度和指针位置
     *
     * @param point
     */
    private void updateAngle(CyclePoint point) {
        float centerX = width / 2.0f;
        float centerY = height - centerOffset;

        // Points below the baseline are pulled up onto it, which keeps yy at or below 0 and the
        // angle within 0 to 180.
        if (point.getY() > centerY)
            point.setY(centerY);

        float xx = point.getX() - centerX;
        float yy = point.getY() - centerY;

        double distance = Math.sqrt((xx * xx + yy * yy));
        // Scaling the direction to length radius puts the needle end on the rim however far away
        // the finger is; the values are relative to the center, as the translated canvas in onDraw
        // expects.
        float cosx = (float) (xx / distance * radius);
        float siny = (float) (yy / distance * radius);

        // 求出的角度在-90～90之间
        double newangle = Math.atan(yy / xx);

        needleEnd = new CyclePoint(cosx, siny);
        // 转为度数
        angle = (int) Math.round((newangle / Math.PI) * 180);

        // 现在修正 使得从正左方开始 增大（0～180）到正右方
        if (xx >= 0) {
            angle = angle + 180;
        }
        // 回传数据
        if (listener != null) {
            // The listener's return value is ignored.
            listener.onAngleChanged(angle);
        }
        invalidate();
    }

    /**
     * 设置角度选中的某一角度的监听器
     *
     * @see SGCycleRulerView.OnAngleListener
     */
    public void setOnBackClickListener(OnAngleListener listener) {
        // Replaces any previous listener; passing null turns the callback off.
        this.listener = listener;
    }
}
