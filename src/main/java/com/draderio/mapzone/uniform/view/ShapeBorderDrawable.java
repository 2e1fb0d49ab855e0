/*
 * Wraps a Shape in a ShapeDrawable whose own paint gets a fixed stroke width at construction and a
 * style and color later through setStyleAndColor. UniFormView stacks a filled one under a stroked
 * one to draw a bordered box.
 */
package com.draderio.mapzone.uniform.view;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.Shape;

public class ShapeBorderDrawable extends ShapeDrawable {
	private Paint paint;

	public ShapeBorderDrawable(Shape s, int strokeWidth) {
		super(s);
		paint = getPaint();
		paint.setStrokeWidth(strokeWidth);
	}

	public void setStyleAndColor(Paint.Style style, int color) {
		paint.setColor(color);
		paint.setStyle(style);
	}

	@Override
	protected void onDraw(Shape shape, Canvas canvas, Paint paint) {
		shape.draw(canvas, paint);
	}
}
