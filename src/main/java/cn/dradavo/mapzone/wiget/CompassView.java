/*
 * Draws a rotating compass dial whose top shows the heading reported by the shared CompassHelper
 * singleton. Heading updates reach onHeadingChanged, which picks the shorter way round to the new
 * heading and starts a Scroller; computeScroll then copies the scroller's x position into rotation
 * and requests frames until it finishes. onDraw fills a translucent circle, rotates the canvas
 * against rotation, draws 2-degree ticks, labelled 30-degree ticks and the four direction
 * characters, then draws a fixed pointer at the top. Sizes are scaled in onSizeChanged, and
 * colours come from MapSettings at construction or later through the setters.
 */
package cn.dradavo.mapzone.wiget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.AccelerateInterpolator;
import android.widget.Scroller;

import cn.dradavo.mapzone.R;

import app.gps.CompassHelper;
import app.geometry.SensorSample;
import com.calvira.dradavo.util.MapSettings;

public class CompassView extends View implements CompassHelper.HeadingListener {

    private CompassHelper compass;
    private float centerX;
    private float centerY;
    private int radius;

    /**
     * Heading in degrees currently drawn; it is not wrapped to 0..359, which canvas.rotate
     * tolerates because angles repeat every 360.
     */
    private int rotation = 0;
    /**
     * Y of the tick ring, measured from the top of the dial square.
     */
    private float markerY = 0;
    /***
     * 刻度尺大小与此成比例
     */
    private float scaleUnit;
    String direction = "";
    private Paint textPaint;
    private Paint bigTextPaint;
    /**
     * Half the pixel width of the character "0", used to centre the degree numbers.
     */
    private int numberHalfWidth;
    private int letterHalfWidth;
    private String[] directionLabels = new String[]{"北", "东", "南", "西",};

    private Paint linePaint;
    private float density;
    private Scroller scroller;
    /**
     * True from the first heading update until computeScroll finds the scroller finished.
     */
    private boolean scrolling;
    /**
     * Heading the running scroll is heading towards, used to ignore small changes.
     */
    private int targetDegree;
    private int numberColor = Color.WHITE;

    /***
     * 指针距离外层尺的距离
     */
    private float markerOffset;
    /**
     * 刻度尺长度
     */
    private float tickLength;
    private Paint backgroundPaint;
    private int backgroundColor = Color.BLACK;
    private Context context = getContext();
    private MapSettings settings;

    public CompassView(Context col, AttributeSet attrs) {

        this(col, attrs, 0);
    }

    public CompassView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        // Scale factor from dp to pixels for stroke widths and text sizes.
        density = context.getResources().getDisplayMetrics().density;

        initPaints(); //初始化需要用到的画笔

        Rect boundsRect = new Rect();

        textPaint.getTextBounds("0", 0, 1, boundsRect);
        numberHalfWidth = boundsRect.width() / 2;

        // Half the width of one direction character, used to centre the labels.
        bigTextPaint.getTextBounds("东", 0, 1, boundsRect);
        letterHalfWidth = boundsRect.width() / 2;

        Path textPath = new Path();
        RectF oval = new RectF(0, 0, 150, 150);  // set oval size
        textPath.addArc(oval, -180, 180);

        compass = CompassHelper.getInstance(context);
        // The constructor, onAttachedToWindow and setVisibility(VISIBLE) all register this view.
        compass.addListener(this); //罗盘的所有操作返回结果给此类

        // Only the scroller's x value is used, and it carries the angle in degrees.
        scroller = new Scroller(context, new AccelerateInterpolator());

        //从配置文件读取颜色
        settings = MapSettings.getInstanceNoContext();
        applyBackgroundColor(settings.getCompassBackgroundColor());
        applyNumberColor(settings.getCompassViewColor());

    }

    private void applyBackgroundColor(int rgb) {
        this.backgroundColor = rgb;
        // A colour with no alpha byte gains full alpha this way, e.g. 0x00123456 minus 0x01000000
        // is 0xFF123456.
        if (rgb < 0x01000000) {
            rgb -= 0x01000000; //补上透明度位
        }
        backgroundPaint.setColor(rgb);
        // The background is then drawn at alpha 55 of 255 whatever alpha the colour carried.
        backgroundPaint.setAlpha(55);
    }

    /**
     * 画笔只对Text 和 String 的位图类型有用
     *
     * @param rgb 兼容使用Argb 或者 alpha+rgb
     */
    private void applyNumberColor(int rgb) {
        this.numberColor = rgb;
        if (rgb < 0x01000000) {
            //防止没有透明度
            rgb -= 0x01000000;
        }
        // The stored colour ends up as the adjusted value, so getNumberColor returns it with alpha
        // added.
        numberColor = rgb;
        textPaint.setColor(rgb);
        linePaint.setColor(rgb);
        bigTextPaint.setColor(rgb);
        //上面的就不要再乘后面的透明度了
        textPaint.setAlpha(255);
        linePaint.setAlpha(255);
        bigTextPaint.setAlpha(255);
    }

    @Override
    public void computeScroll() {
        // Each step moves rotation to the scroller's x and requests another frame; the loop stops
        // once the scroller has finished.
        if (scroller.computeScrollOffset()) {
            int currX = scroller.getCurrX();
            rotation = currX;
            postInvalidate();
        } else {
            scrolling = false;
        }
        super.computeScroll();
    }

    public int getBackGroundColor() {
        return this.backgroundColor;
    }

    public CompassHelper getCompass() {
        return compass;
    }

    public String getDirection() {
        return direction;
    }

    public int getNumberColor() {
        return this.numberColor;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        canvas.drawCircle(centerX, centerY, radius, backgroundPaint);
        // After this the origin is the top-left of a 2·radius square centred in the view, so the
        // dial centre is at (radius, radius).
        canvas.translate(centerX - radius, centerY - radius);
        //先进行画布旋转,再进行绘制
        canvas.save(); //保存画布状态
        // Turning the canvas back by the heading brings that heading's tick to the top, under the
        // pointer.
        canvas.rotate(360 - rotation, radius, radius);
        drawScale(canvas, radius);
        canvas.restore(); //恢复画布状态
        // Drawn after the restore, so the pointer stays fixed while the dial turns.
        drawPointer(canvas);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        //正常的计算相关点的坐标位置
        centerX = w / 2;
        centerY = h / 2; //中点
        // The dial uses the shorter half side, e.g. a 400×300 view gives centre (200, 150) and
        // radius 150.
        radius = Math.min((int) centerX, (int) centerY); //取短的边

        // A 150 px radius gives scaleUnit 1, markerOffset 30 px and tickLength 10 px; other sizes
        // scale linearly.
        scaleUnit = radius / 150f; //150 为现有的自定义view尺寸大小
        markerOffset = scaleUnit * 30;
        tickLength = scaleUnit * 10;

        markerY = markerOffset;
    }

    public void setBackGroundColor(int backgroundColor) {
        // Comparison uses the value as passed, before the alpha adjustment.
        if (this.backgroundColor == backgroundColor) {
            return;
        }
        applyBackgroundColor(backgroundColor);
        invalidate();
    }

    public void setNumberColor(int color) {
        if (this.numberColor == color) {
            //没有改变颜色就不用刷了
            return;
        }
        this.applyNumberColor(color);
        invalidate();
    }

    @Override
    public void setVisibility(int visibility) {
        super.setVisibility(visibility);
        // Re-registers the listener on becoming visible.
        if (visibility == View.VISIBLE) compass.addListener(this);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        compass.addListener(this);
    }

    @Override
    protected void onDetachedFromWindow() {
        // The compass is a shared singleton; removed from it, it no longer keeps this view and its
        // screen once the view leaves the screen.
        compass.removeListener(this);
        super.onDetachedFromWindow();
    }

    private void initPaints() {

        textPaint = new Paint();
        // At this point numberColor still holds its initial white; applyNumberColor replaces it
        // later in the constructor.
        textPaint.setColor(getNumberColor());
        textPaint.setTextSize(density * 10);
        textPaint.setAntiAlias(true);

        bigTextPaint = new Paint(textPaint);
        bigTextPaint.setTextSize(density * 18);

        linePaint = new Paint();
        linePaint.setColor(getNumberColor());
        linePaint.setStrokeWidth(density * 1);
        linePaint.setAntiAlias(true);
        linePaint.setStyle(Paint.Style.STROKE);

        backgroundPaint = new Paint();
        backgroundPaint.setAntiAlias(true);
        backgroundPaint.setStyle(Paint.Style.FILL);
    }

    /**
     * 绘制一个白色的指针标记
     *
     * @param canvas
     */
    private void drawPointer(Canvas canvas) {

        // textPaint is borrowed for the pointer and its size and colour are put back afterwards;
        // the stroke width stays at 5 dp.
        textPaint.setTextSize(density * 16);
        textPaint.setColor(Color.WHITE);
        textPaint.setStrokeWidth(density * 5);
        // A vertical line at the dial centre x from 50 dp above the tick ring down to the tick
        // ends.
        canvas.drawLine(radius, markerY - 50 * density, radius, markerY + tickLength, textPaint);
        textPaint.setTextSize(density * 10);
        textPaint.setColor(getNumberColor());
    }

    private void drawScale(Canvas canvas, int csMarkerOffset) {
        //设置画布状态,绘制一圈基本的几何图形
        canvas.save();
        textPaint.setAlpha(255);

        // The degree numbers use this resource size, replacing the 10 dp size set in initPaints.
        textPaint.setTextSize(context.getResources().getDimension(R.dimen.text_size12));
        linePaint.setAlpha(255);
        bigTextPaint.setAlpha(255);

        // 180 steps of 2 degrees; after each one the canvas turns 2 degrees clockwise, so degree i
        // is drawn i degrees clockwise from the top.
        for (int i = 0; i < 360; i += 2) {
            int remainder = i % 30;
            if (remainder == 0) {

                linePaint.setStrokeWidth(density * 3);
                // Every 30 degrees a thicker tick of 3 dp is drawn.
                canvas.drawLine(csMarkerOffset, markerY - scaleUnit * 8, csMarkerOffset, markerY + tickLength, linePaint);
                String displayText = i + "";
                // Shifting left by half a digit per character centres the number, e.g. "120" moves
                // 3 × numberHalfWidth, half its width.
                canvas.drawText(displayText, csMarkerOffset - (numberHalfWidth * displayText.length()), markerY - tickLength, textPaint);
                //四个主方向额外绘制一条短线
                if (i == 180 || i == 90 || i == 0 || i == 270) {
                    linePaint.setStrokeWidth(density * 1);
                    // This inner line lies 60 to 120 scale units below the ring, towards the
                    // centre.
                    canvas.drawLine(csMarkerOffset, markerY + scaleUnit * 60, csMarkerOffset, markerY + scaleUnit * 120, linePaint);
                }
            } else if (i % 2 == 0 && remainder != 0) {
                //其他的刻度
                linePaint.setStrokeWidth(density * 1);
                canvas.drawLine(csMarkerOffset, markerY - scaleUnit * 8, csMarkerOffset, markerY + tickLength, linePaint);
            }
            // Rotation is about the dial centre because csMarkerOffset is the radius.
            canvas.rotate(2, csMarkerOffset, csMarkerOffset);
        }
        canvas.restore();
        //2.绘制文字
        canvas.save();
        // Labels are drawn at 0, 90, 180 and 270 degrees in the order of directionLabels, each
        // inside the tick ring.
        for (int i = 0; i < 4; i++) {
            linePaint.setStrokeWidth(density * 1);
            bigTextPaint.setTextSize(context.getResources().getDimension(R.dimen.text_size20));
            canvas.drawText(directionLabels[i], csMarkerOffset - letterHalfWidth, markerY + tickLength * 2 + scaleUnit * 25, bigTextPaint);
            canvas.rotate(90, csMarkerOffset, csMarkerOffset);
        }
        canvas.restore();
    }

    @Override
    public void onHeadingChanged(float heading, SensorSample sensorEvent) {
        // 当值几乎不再发生有效变化的时候，不再重新滚动
        int newDeg = (int) heading;
        // While a scroll is running, headings within 3 degrees of its target are dropped to avoid
        // restarting it.
        if (scrolling && Math.abs(targetDegree - newDeg) <= 3) {
            return;
        }
        // The delta is folded into -180..180 so the dial turns the short way, e.g. from 350 to 10
        // gives -340, folded to +20.
        int deltaAngle = (newDeg - rotation);
        //完全的反向，周期判断
        while (Math.abs(deltaAngle) > 180) {
            if (deltaAngle < 0) {
                deltaAngle = deltaAngle + 360;
            } else {
                deltaAngle = deltaAngle - 360;
            }
        }
        targetDegree = newDeg;
        // Scrolls over 200 ms from the current angle; postInvalidate is only needed when no scroll
        // was already producing frames.
        scroller.startScroll(rotation, 0, deltaAngle, 0, 200);
        if (!scrolling) postInvalidate();
        scrolling = true;
    }
}
