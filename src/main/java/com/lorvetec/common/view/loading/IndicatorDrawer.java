/*
 * Base for indicator drawers. Subclasses animate in start and stop and paint in draw, reading the
 * size and requesting redraws through the view passed to setView, which must come first.
 */
package com.lorvetec.common.view.loading;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.View;

public abstract class IndicatorDrawer {
	private View view;
	
	public void setView(View view) {
		this.view = view;
	}
	
	public int getViewHeight() {
		return view.getHeight();
	}

	public int getViewWidth() {
		return view.getWidth();
	}
	
	public void invalidateView() {
		view.postInvalidate();
	}
	
	public abstract void start();

	public abstract void stop();

	public abstract void draw(Canvas canvas, Paint paint);
}
