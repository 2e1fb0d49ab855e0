/*
 * Fills its bounds with a color set per instance and, when that instance has its border turned on,
 * outlines the same bounds with one border paint shared by all instances. The shared paint exists
 * only after setBorder has been called, so until then no outline is drawn even when the border is
 * on.
 */
package com.lorvetec.common.excel.view;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.drawable.Drawable;

import androidx.annotation.ColorInt;

public class BorderDrawable extends Drawable {
	private final Paint fillPaint;
	// 所有实例共用的边框画笔
	private static Paint borderPaint;
	private boolean borderEnabled;  //    是否绘制边框

	public BorderDrawable(int fillColor) {
		fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		fillPaint.setColor(fillColor);
	}

	/**
	 * 配置边框
	 * @param color 边框颜色
	 * @param borderWidth  边框宽度
	 */
	public static void setBorder(@ColorInt int color,int borderWidth){
		// 用色值和宽度创建画笔
		borderPaint=new Paint(Paint.ANTI_ALIAS_FLAG);
		// Stroke style draws only the outline, centred on the edges of the bounds, so half of the
		// border width lies outside the rectangle.
		borderPaint.setStyle(Paint.Style.STROKE);
		borderPaint.setColor(color);
		borderPaint.setStrokeWidth(borderWidth);
	}
	@Override
	public void draw(Canvas canvas) {
		// 绘制背景
		canvas.drawRect(getBounds(), fillPaint);

		// 有边框并且边框画笔已配置，则绘制边框
		if (borderEnabled && borderPaint != null) {
			// Drawn after the fill so the outline sits on top of the background.
			canvas.drawRect(getBounds(), borderPaint);
		}
	}

	/**
	 * 可以配置背景颜色
	 * @param fillColor 颜色
	 */
	public void setFillColor(int fillColor){
		fillPaint.setColor(fillColor);
		// 代表已改变
		invalidateSelf();
	}
	// 没有Alpha，也没有ColorFilter
	@Override
	public void setAlpha(int alpha) {}
	@Override
	public void setColorFilter(ColorFilter colorFilter) {}

	@Override
	public int getOpacity() {
		return PixelFormat.UNKNOWN;
	}


	public void setBorderVisible(boolean borderVisible){
		this.borderEnabled = borderVisible;
	}
}
