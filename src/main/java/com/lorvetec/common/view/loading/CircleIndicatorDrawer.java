/*
 * Draws eight dots evenly spaced on a ring inside the view, pulsing each dot's size and opacity.
 * start launches two repeating animators per dot with staggered delays. These write into the
 * scales and alphas arrays and request a redraw, and draw reads the arrays on each frame. stop
 * cancels and forgets all animators, so a later start begins afresh.
 */
package com.lorvetec.common.view.loading;

import android.animation.ValueAnimator;
import android.graphics.Canvas;
import android.graphics.Paint;

import java.util.ArrayList;
import java.util.List;

public class CircleIndicatorDrawer extends IndicatorDrawer{
	
	final class Point2 {
		public float x, y;
		public Point2(float x, float y) {
			this.x = x;
			this.y = y;
		}
	}
	
	float[] scales = new float[] {1, 1, 1, 1, 1, 1, 1, 1};
	int[] alphas = new int[] {255, 255, 255, 255, 255, 255, 255, 255};
	/**
	 * The animators started by start(), until stop() cancels them.
	 */
	private final List<ValueAnimator> animators = new ArrayList<>();

	@Override
	public void draw(Canvas canvas, Paint paint) {
		// Integer division: at width 100 the dots have radius 10 and sit on a ring of radius 40,
		// so they stay inside the view; width 105 still gives 10.
		float radius = getViewWidth() / 10;
		for (int i = 0; i < 8; i++) {
			canvas.save();
			Point2 point = computePoint(getViewWidth(), getViewHeight(),
					getViewWidth() / 2 - radius, Math.PI / 4 * i);
			canvas.translate(point.x, point.y);
			canvas.scale(scales[i], scales[i]);
			paint.setAlpha(alphas[i]);
			canvas.drawCircle(0, 0, radius, paint);
			canvas.restore();
		}
	}
	
	Point2 computePoint(int w, int h, float radius, double angle) {
		// w / 2 is integer division, so an odd width centres the ring half a pixel left.
		double x =  w / 2 + radius * Math.cos(angle);
		double y = h / 2 + radius * Math.sin(angle);
		return new Point2((float) x, (float) y);
	}
	
	@Override
	public void start() {
		// Dots 0 to 6 start 120 ms apart and dot 7 at 780 ms, giving a travelling wave around the
		// ring.
		int[] delays = new int[] {0, 120, 240, 360, 480, 600, 720, 780, 840};
		for (int i = 0; i < 8; i++) {
			final int index = i;
			ValueAnimator scaleAnim = ValueAnimator.ofFloat(1, 0.4f, 1);
			scaleAnim.setDuration(1000);
			scaleAnim.setRepeatCount(ValueAnimator.INFINITE);
			scaleAnim.setStartDelay(delays[i]);
			scaleAnim.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {

				@Override
				public void onAnimationUpdate(ValueAnimator animation) {
					scales[index] = (Float) animation.getAnimatedValue();
					invalidateView();
				}
			});
			scaleAnim.start();
			animators.add(scaleAnim);

			// At the midpoint of each 1000 ms cycle, 77 of 255 is about 30% opacity.
			ValueAnimator alphaAnim = ValueAnimator.ofInt(255, 77, 255);
			alphaAnim.setDuration(1000);
			alphaAnim.setRepeatCount(ValueAnimator.INFINITE);
			alphaAnim.setStartDelay(delays[i]);
			alphaAnim.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
				@Override
				public void onAnimationUpdate(ValueAnimator animation) {
					alphas[index] = (Integer) animation.getAnimatedValue();
					invalidateView();
				}
			});
			alphaAnim.start();
			animators.add(alphaAnim);
		}
	}

	@Override
	public void stop() {
		for (ValueAnimator animator : animators) {
			animator.cancel();
		}
		animators.clear();
	}
}
