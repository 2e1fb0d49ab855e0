/*
 * A star rating view. It sizes its width from its height and star count, draws numStars stars in
 * the normal color, then repaints the first value stars in the selected color, and maps the touch
 * position to a value. onMeasure derives the star size and rebuilds the shared star path, so
 * drawing relies on measurement having run first. All value changes go through setValue, which
 * redraws and notifies the listener only when the value actually differs.
 */
package com.lorvetec.common.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;

import com.lorvetec.common.R;

public class MzRatingBar extends View {

	public interface OnValueChangeListener {
		void onValueChanged(MzRatingBar bar, int value);
	}

	private int numStars;

	private int value;

	private Paint paint;

	private OnValueChangeListener selectListener;

	private int startNormalColor;

	private int startSelectColor;

	private int starMargin;

	private Path starPath;

	private int starSize;

	public MzRatingBar(Context context) {
		this(context, null, 0);
	}

	/**
	 * Builds an n-pointed star with outer radius R and inner radius r, using integer division for
	 * the angle steps. With n = 5, perDegrees is 72, unitDegrees 18, a2bDegrees 45 and a2bDegrees2
	 * 36. That puts outer points at 18, 90, 162, 234 and 306 degrees, with each inner point 36
	 * degrees after its outer point.
	 */
	private Path createStarPath(int n, float R, float r) {
		Path path = new Path();
		float perDegrees = 360 / n;
		float unitDegrees = perDegrees / 2 / 2;
		float a2bDegrees = 360 / (n - 1) / 2;

		float a2bDegrees2 = a2bDegrees - unitDegrees / 2;

		float startA = unitDegrees + 0 * perDegrees;
		// x is shifted by R·cos(18°) and y by R, with the sine negated because screen y grows
		// downward. For five points this puts the leftmost vertex at x 0 and the top vertex at y
		// 0.
		path.moveTo((float) (R * Math.cos(startA / 180 * Math.PI) + R
				* Math.cos(unitDegrees / 180 * Math.PI)),
				(float) (-1 * R * Math.sin(startA / 180 * Math.PI) + R));

		for (int i = 0; i < n; i++) {
			float a = 0 + i * perDegrees;
			float aDegrees = a + unitDegrees;
			path.lineTo((float) (R * Math.cos(aDegrees / 180 * Math.PI) + R
					* Math.cos(unitDegrees / 180 * Math.PI)),
					(float) (-1 * R * Math.sin(aDegrees / 180 * Math.PI) + R));

			float bDegrees = a + a2bDegrees2 + unitDegrees;
			path.lineTo((float) (r * Math.cos(bDegrees / 180 * Math.PI) + R
					* Math.cos(unitDegrees / 180 * Math.PI)),
					(float) (-1 * r * Math.sin(bDegrees / 180 * Math.PI) + R));
		}

		path.close();

		return path;
	}

	public int getNumStars() {
		return numStars;
	}

	public int getStarMargin() {
		return starMargin;
	}

	public int getStartNormalColor() {
		return startNormalColor;
	}

	public int getStartSelectColor() {
		return startSelectColor;
	}

	public int getValue() {
		return value;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);

		// 绘制正常状态星形
		canvas.save();
		canvas.translate(getPaddingLeft(), getPaddingTop());
		paint.setColor(startNormalColor);
		for (int i = 0; i < numStars; i++) {
			canvas.drawPath(starPath, paint);
			canvas.translate(starSize + starMargin, 0);
		}
		canvas.restore();

		// 绘制选择状态星形
		canvas.save();
		canvas.translate(getPaddingLeft(), getPaddingTop());
		paint.setColor(startSelectColor);
		// Selected stars start from the same origin and step, so they cover the first value normal
		// stars.
		for (int i = 0; i < value; i++) {
			canvas.drawPath(starPath, paint);
			canvas.translate(starSize + starMargin, 0);
		}
		canvas.restore();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int height = getDefaultSize(getSuggestedMinimumHeight(),
				heightMeasureSpec);

		// Star size is the height minus vertical padding, and the width ignores widthMeasureSpec.
		// Example: height 48, padding 4 and 4, five stars and margin 8 give starSize 40 and width
		// 5·40 + 4·8 = 232, plus horizontal padding.
		starSize = height - (getPaddingTop() + getPaddingBottom());

		int width = starSize * numStars + (numStars - 1) * starMargin
				+ getPaddingLeft() + getPaddingRight();

		setMeasuredDimension(width, height);

		updateStarPath();
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Only MOVE, UP and CANCEL change the value. Returning true for every event, DOWN
		// included, keeps the rest of the gesture coming to this view.
		switch (event.getAction()) {
		case MotionEvent.ACTION_MOVE:
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			float x = event.getX();

			// Touch x becomes a star count by rounding up, then is clamped to 0..numStars. Example
			// with no padding, starSize 40 and margin 8: x 30 gives ceil(0.625) = 1, x 50 gives
			// ceil(1.04) = 2, and x 0 gives 0.
			int index = (int) Math.ceil((x - getPaddingLeft()) / (starMargin + starSize));

			index = Math.max(0, Math.min(numStars, index));

			if (index != value) {
				setValue(index);
			}

			break;
		}

		return true;
	}

	/**
	 * The star count, margin and color setters only store the value, so the change shows at the
	 * next measure or draw.
	 */
	public void setNumStars(int numStars) {
		this.numStars = numStars;
	}

	public void setSelectListen(OnValueChangeListener selectListen) {
		this.selectListener = selectListen;
	}

	public void setStarMargin(int starMargin) {
		this.starMargin = starMargin;
	}

	public void setStartNormalColor(int startNormalColor) {
		this.startNormalColor = startNormalColor;
	}

	public void setStartSelectColor(int startSelectColor) {
		this.startSelectColor = startSelectColor;
	}

	public void setValue(int value) {
		// Equal values are ignored, so the listener fires only on a real change, whether it comes
		// from touch or from a direct call.
		if (this.value != value) {
			this.value = value;

			invalidate();

			if (selectListener != null) {
				selectListener.onValueChanged(this, value);
			}
		}
	}

	public MzRatingBar(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public MzRatingBar(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);

		DisplayMetrics metrics = getResources().getDisplayMetrics();

		float density = metrics.density;

		TypedArray typedArray = context.obtainStyledAttributes(attrs,
				R.styleable.MzRatingBar, defStyle, 0);

		// When the attributes are absent, there are 5 stars, value 0, an 8 dp margin and fixed
		// ARGB colors.
		numStars = typedArray.getInt(R.styleable.MzRatingBar_numStars, 5); // default:5
		value = typedArray.getInt(R.styleable.MzRatingBar_init_value, 0); // default:0

		starMargin = typedArray.getDimensionPixelOffset(
				R.styleable.MzRatingBar_star_margin, (int) (8 * density));

		startNormalColor = typedArray.getColor(
				R.styleable.MzRatingBar_start_normal_color, 0xffe4e5ea);

		startSelectColor = typedArray.getColor(
				R.styleable.MzRatingBar_start_select_color, 0xfff6e65d);

		typedArray.recycle();

		paint = new Paint();

		paint.setColor(startNormalColor);
		paint.setStrokeWidth(density);
		paint.setStyle(Paint.Style.FILL);
		paint.setAntiAlias(true);
	}

	private void updateStarPath() {
		// The path always has five points whatever numStars is, with outer radius half the star
		// size and inner radius a quarter of it. For example, starSize 40 gives R 20 and r 10.
		starPath = createStarPath(5, starSize / 2.0f, starSize * (1.0f / 4));
	}

	@Override
	public void setOnClickListener(View.OnClickListener l) {
	}

}
