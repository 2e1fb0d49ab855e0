/*
 * Draws a round button face in one of two styles chosen at construction. Mode 1 paints a
 * translucent grey disc with a black curved return arrow, mode 2 paints a white disc with a green
 * tick outline, and any other mode draws nothing. All geometry comes from one size value: the
 * constructor sets it, and it is recomputed from the smaller measured side whenever the view is
 * resized, so onDraw always reads the fields that layoutForSize last wrote.
 */
package main.com.mapzone_utils_camera.library.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.view.View;

public class CircleCheckView extends View {
    private float centerX, centerY;
    private float radius; //视图的半径,也是外圆的半径
    private float strokeWidth; //内部线条的厚度
    private float iconRadius; //内部图标的半径，用来确定图标的大小
    private int size;
    private int mode;
    private Paint paint;
    private Path path;
    private RectF arcBounds; //圆弧的限定边界

    public CircleCheckView(Context context, int mode, int size) {
        super(context);
        this.mode = mode;
        layoutForSize(size);
        paint = new Paint();
        path = new Path();
    }

    /**
     * 根据视图大小，调整内部的各个参数
     * @param size
     */
    private void layoutForSize(int size) {
        this.size = size;
        // Every dimension scales with size; for size 120 the radius and centre are 60, the stroke
        // width is 2.4 and the icon radius is 10.
        this.radius = this.size / 2.0f;
        this.centerX = this.radius;
        this.centerY = this.radius;
        this.strokeWidth = this.size / 50.0f;
        this.iconRadius = this.size / 12.0f;
        //圆弧的限定边界
        this.arcBounds = new RectF(centerX, centerY - iconRadius, centerX + iconRadius * 2, centerY + iconRadius);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        //绘制半透明灰色背景
        if(this.mode == 1) {
            paint.setAntiAlias(true);
            paint.setColor(0xEEdcdcdc);  //半透明灰色
            paint.setStyle(Paint.Style.FILL);
            canvas.drawCircle(centerX, centerY, radius, paint);
            //绘制黑色图标
            paint.setColor(0xFF000000);
            paint.setStyle(Paint.Style.STROKE);  //空心画笔
            paint.setStrokeWidth(strokeWidth);
            //先画出圆弧
            this.path.moveTo(centerX - iconRadius / 7,centerY + iconRadius);
            this.path.lineTo(centerX + iconRadius,centerY + iconRadius); //增加弧线起点
            this.path.arcTo(arcBounds, 90, -180); //增加弧线
            this.path.lineTo(centerX - iconRadius,centerY - iconRadius); //增加弧线终点
            canvas.drawPath(this.path, paint);
            //再填充颜色
            paint.setStyle(Paint.Style.FILL);
            this.path.reset(); // 设置一个空的Path对象
            // A filled triangle at the left end of the top bar forms the arrowhead; with icon
            // radius 10 and centre 60 its corners are (50, 45), (50, about 55.7) and (44, 50).
            this.path.moveTo(centerX - iconRadius, (float)(centerY - 1.5*iconRadius)); // 作为一个绘制的起点
            this.path.lineTo(centerX - iconRadius, (float)(centerY - iconRadius/2.3)); // 画第一条线段
            this.path.lineTo((float)(centerX - iconRadius * 1.6), centerY - iconRadius);  // 画第二条线段
            this.path.close(); // 使这些点构成封闭的多边形
            canvas.drawPath(this.path, paint);
        }
        //绘制对勾，绿色
        if(this.mode == 2) {
            paint.setAntiAlias(true);
            paint.setColor(0xFFffffff);  //白色
            paint.setStyle(Paint.Style.FILL);
            canvas.drawCircle(centerX, centerY, radius, paint);

            paint.setAntiAlias(true);
            paint.setStyle(Paint.Style.STROKE);  //空心画笔

            //绿色
            paint.setColor(0xFF00cc00);  //绿色
            paint.setStrokeWidth(strokeWidth);
            this.path.reset();
            // The tick is a closed four-point outline scaled by size; for size 120 it runs from
            // (40, 60) down to about (54.3, 75.6), up to (90, about 45.9), back to about (54.3,
            // 72.8) and closes.
            this.path.moveTo(centerX - size / 6.0f, this.centerY);
            this.path.lineTo(centerX - size / 21.2f, centerY + size / 7.7f);  //每一个path.lineTo，相当于画一条直线
            this.path.lineTo(centerX + size / 4.0f, centerY - size / 8.5f);
            this.path.lineTo(centerX - size / 21.2f, centerY + size / 9.4f);
            this.path.close();
            canvas.drawPath(this.path, paint);
        }
    }

    @Override
    protected void onSizeChanged(int width, int height, int oldWidth, int oldHeight) {
        super.onSizeChanged(width, height, oldWidth, oldHeight);
        // The smaller measured side is used so the circle fits inside a view that is not square.
        int size = Math.min(getMeasuredHeight(), getMeasuredWidth());
        this.layoutForSize(size);
    }
}
