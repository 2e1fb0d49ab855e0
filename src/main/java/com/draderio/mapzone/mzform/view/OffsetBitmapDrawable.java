package com.draderio.mapzone.mzform.view;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.drawable.Drawable;

public class OffsetBitmapDrawable extends Drawable {

    private Bitmap bitmap; // 原始Bitmap
    private int extraWidth; // 新增的宽度
    private Paint paint;
    private float drawX; // Bitmap 绘制的 X 起始位置
    private float drawY; // Bitmap 绘制的 Y 起始位置


    /**
       * 构造方法初始化 Bitmap 和扩展宽度.
       *
       * @param originalBitmap 原始 Bitmap
       * @param extraWidth     新增宽度
       */
    public OffsetBitmapDrawable(Bitmap originalBitmap, float startX, float startY, int extraWidth) {
        // The bitmap is drawn shifted right by extraWidth from startX.
        this.drawX = startX + extraWidth; // 设置 Bitmap 绘制的起始 X 坐标
        this.drawY = startY; // 设置 Bitmap 绘制的起始 Y 坐标
        this.extraWidth = extraWidth;
        this.bitmap = originalBitmap;

        // 初始化画笔
        paint = new Paint();
        paint.setAntiAlias(true); // 抗锯齿
    }

    /**
       * 绘制方法，不考虑 Padding，只计算新增宽度.
       *
       * @param canvas 画布
       */
    @Override
    public void draw(Canvas canvas) {
        // 绘制 Bitmap，起始位置受 drawX 和 drawY 控制
        canvas.drawBitmap(bitmap, drawX, drawY, paint);
    }

    @Override
    public void setAlpha(int alpha) {
        paint.setAlpha(alpha); // 设置透明度
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        paint.setColorFilter(colorFilter); // 设置颜色过滤器
    }

    @Override
    public int getOpacity() {
        return PixelFormat.OPAQUE; // 显示完全不透明
    }

    /**
       * 设置 Drawable 的边界.
       *
       * @param left   左边界
       * @param top    上边界
       * @param right  右边界
       * @param bottom 下边界
       */
    @Override
    public void setBounds(int left, int top, int right, int bottom) {
        // 设置宽度计算为扩展后的边界（包括新增的宽度）
        int adjustedRight = right + extraWidth;
        // The reported bounds are widened by extraWidth, but the bitmap is scaled to the unwidened
        // size.
        super.setBounds(left, top, adjustedRight, bottom);

        // 调整 Bitmap 的缩放大小，使其适应新的边界
        int originalWidth = right - left;
        int originalHeight = bottom - top;
        // The bitmap is re-scaled on every call, replacing the previous one. Zero width or height
        // makes createScaledBitmap throw.
        bitmap = Bitmap.createScaledBitmap(bitmap, originalWidth, originalHeight, true);
    }
}
