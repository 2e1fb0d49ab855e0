/*
 * Custom view that shows an animated loading indicator, drawn and animated by an IndicatorDrawer.
 * Each constructor reads the indicator type and colour from styled attributes, builds a filled
 * anti-aliased paint and binds the drawer to this view. Animation starts after the first layout,
 * stops on detach and restarts on reattach. onDraw hands each frame to the drawer. When the parent
 * does not fix the size, the view is 45 dp square, shrunk to fit any upper limit.
 */
package com.lorvetec.common.view.loading;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.Build;
import android.util.AttributeSet;
import android.view.View;

import com.lorvetec.common.R;

public class LoadingIndicatorView extends View {
	Paint paint;

	// attributes
	int indicatorType;
	int indicatorColor;
	private boolean laidOut;

	// view objects
	IndicatorDrawer drawer;

	private void init(AttributeSet attrs, int defStyleAttr) {
		TypedArray a = getContext().obtainStyledAttributes(
				attrs, R.styleable.LoadingIndicatorView);
		// When the attributes are absent the type defaults to 10000 and the colour to opaque
		// white.
		indicatorType = a.getInt(R.styleable.LoadingIndicatorView_indicator, 10000);
		indicatorColor = a.getColor(R.styleable.LoadingIndicatorView_indicator_color,
				0xFFFFFFFF);
		a.recycle();

		paint = new Paint();
		paint.setColor(indicatorColor);
		paint.setStyle(Paint.Style.FILL);
		paint.setAntiAlias(true);

		initDrawer();
	}

	private void initDrawer() {
        if (indicatorType != 10000) {
            drawer = new CircleIndicatorDrawer();
        } else {
            drawer = new CircleIndicatorDrawer();
        }
        drawer.setView(this);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		drawIndicator(canvas);
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		super.onLayout(changed, left, top, right, bottom);
		// Starting at the first layout rather than at construction lets the drawer read a real
		// width and height. The flag stops later layouts from launching a second set of animators.
		if (!laidOut) {
            laidOut = true;
            startAnimation();
        }
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		// A view attached again after its first layout starts the animations that detaching stopped.
		if (laidOut) {
			startAnimation();
		}
	}

	@Override
	protected void onDetachedFromWindow() {
		// The animators repeat forever and hold this view, so they end when it leaves the window.
		drawer.stop();
		super.onDetachedFromWindow();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		setMeasuredDimension(measureDimension(dpToPx(45), widthMeasureSpec),
				measureDimension(dpToPx(45), heightMeasureSpec));
	}

	public LoadingIndicatorView(Context context) {
		super(context);
		init(null, 0);
	}


	public LoadingIndicatorView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(attrs, 0);
	}

	public LoadingIndicatorView(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		init(attrs, defStyleAttr);
	}

	@TargetApi(Build.VERSION_CODES.LOLLIPOP)
	public LoadingIndicatorView(
			Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
		super(context, attrs, defStyleAttr, defStyleRes);
		init(attrs, defStyleAttr);
	}

	private int measureDimension(int defaultSize, int measureSpec) {
		int result = defaultSize;
		int specMode = MeasureSpec.getMode(measureSpec);
		int specSize =  MeasureSpec.getSize(measureSpec);
		// EXACTLY takes the parent's size, AT_MOST caps the default, so a 90 px default under a 60
		// px limit gives 60, and UNSPECIFIED keeps the default.
		if (specMode == MeasureSpec.EXACTLY) {
			result = specSize;
		} else if (specMode == MeasureSpec.AT_MOST) {
			result = Math.min(defaultSize, specSize);
		}
		return result;
	}

	void drawIndicator(Canvas canvas) {
		drawer.draw(canvas, paint);
	}

	void startAnimation() {
		drawer.start();
	}

	private int dpToPx(int dp) {
		// At density 2.0, 45 dp becomes 90 px, and the cast drops any fraction.
		return (int) (getContext().getResources().getDisplayMetrics().density * dp);
	}

}
