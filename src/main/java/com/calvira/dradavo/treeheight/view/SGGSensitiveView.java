/*
 * Draws a five-step degree scale down the left side and a cross bitmap tilted by a rotation angle,
 * with the rounded angle printed beside it. Callers pass both numbers to setAngleAndValue, which
 * stores them and redraws. onDraw paints the scale first, unrotated, then rotates the canvas about
 * the view center for the bitmap and its label.
 */
package com.calvira.dradavo.treeheight.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.calvira.R;

/**
 * 灵敏度view GSensitiveView
 */
public class SGGSensitiveView extends ImageView {

	/**
	 * Large centered text for the middle scale value; it is also passed when drawing the bitmap.
	 */
	private Paint numberPaint;

	private Paint labelPaint;

	private Bitmap crossBitmap;

	private int value = 0;

	/**
	 * 仰角角度
	 */
	private double rotation;

	@SuppressWarnings("deprecation")
	public SGGSensitiveView(Context context, AttributeSet attrs) {
		super(context, attrs);

		// The cast needs the resource to be a BitmapDrawable; the bitmap is loaded once per
		// construction.
		crossBitmap = ((BitmapDrawable) context.getResources().getDrawable(R.drawable.sg_img_cross))
				.getBitmap();
		initPaints();
	}

	/**
	 * 初始化画笔.
	 */
	private void initPaints() {
		numberPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.DITHER_FLAG
				| Paint.LINEAR_TEXT_FLAG);
		numberPaint.setStyle(Paint.Style.FILL);
		numberPaint.setTextAlign(Paint.Align.CENTER);
		numberPaint.setColor(0xFF3C9DFB);
		numberPaint.setTextSize(60);
		numberPaint.setStrokeWidth(10);

		labelPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.DITHER_FLAG
				| Paint.LINEAR_TEXT_FLAG);
		labelPaint.setStyle(Paint.Style.FILL);
		labelPaint.setTextAlign(Paint.Align.LEFT);
		labelPaint.setColor(Color.WHITE);
		labelPaint.setTextSize(35);
		labelPaint.setStrokeWidth(10);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		double bmpWidth = crossBitmap.getWidth();
		double bmpHeight = crossBitmap.getHeight();

		Rect rect = new Rect();
		this.getDrawingRect(rect);

		// Draw scale.
		drawScale(canvas, rect);

		// Rotate the canvas. 旋转画布，绕画布中心原点
		// 原点在画布中心，顺时针角度为正，逆时针角度为负，表现的是，画布为倾斜的
		canvas.rotate((float) rotation, rect.width() / 2, rect.height() / 2);

		// 画的是位图
		canvas.drawBitmap(crossBitmap, (float) ((rect.width() - bmpWidth) / 2),
				(float) ((rect.height() - bmpHeight) / 2), numberPaint);

		// Drawn after the rotation, so the label turns with the cross; x and y are in rotated
		// coordinates. Math.round on a double returns a long, so 12.6 prints as "13°".
		canvas.drawText(Math.round(rotation) + "°", (float) bmpWidth + 80F, (float) (bmpHeight / 2),
				labelPaint);
	}

	@SuppressWarnings("deprecation")
	public SGGSensitiveView(Context context) {
		super(context);

		crossBitmap = ((BitmapDrawable) context.getResources().getDrawable(R.drawable.sg_img_cross))
				.getBitmap();
		initPaints();
	}

	/**
	 * Draw the scale.
	 */
	private void drawScale(Canvas canvas, Rect rect) {

		// For a view 600 px tall, scaleStep is 100 and the five labels sit at y = 100, 200, 300,
		// 400 and 500; with value 5 they read 7°, 6°, 5°, 4° and 3° from top to bottom.
		int scaleStep = rect.height() / 6;

		canvas.drawText(value + 2 + "°", 25, rect.height() / 2 - 2 * scaleStep, labelPaint);

		canvas.drawText(value + 1 + "°", 25, rect.height() / 2 - scaleStep, labelPaint);

		// numberPaint is center-aligned, so the current value is centered on x = 55, while its
		// neighbours start at x = 25.
		canvas.drawText(value + "°", 55, rect.height() / 2, numberPaint);

		canvas.drawText(value - 1 + "°", 25, rect.height() / 2 + scaleStep, labelPaint);

		canvas.drawText(value - 2 + "°", 25, rect.height() / 2 + 2 * scaleStep, labelPaint);
	}

	/**
	 * Set rotation.
	 * 
	 * @param rotation
	 */
	public void setAngleAndValue(double rotation, int value) {
		// rotation is in degrees, with positive values turning the canvas clockwise; value only
		// drives the scale labels.
		this.rotation = rotation;
		this.value = value;
		invalidate();
	}
}
