/*
 * An ImageView that acts as a button by wrapping its source image in a state list: when pressed or
 * selected it shows either the pressed_src drawable or a solid pressed color, and in every other
 * state it shows the image from the regular src attribute. All constructors lead into the
 * three-argument one. That constructor must let the ImageView superclass load src before
 * initPressedState builds the state list.
 */
package com.lorvetec.common.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.widget.ImageView;

import com.lorvetec.common.R;

@SuppressLint("AppCompatCustomView")
public class CommonImageButton extends ImageView {

	public CommonImageButton(Context context) {
		this(context, null, 0);
	}

	/** 设置按钮的按下状态，状态列表。 */
	private void initPressedState(Context context, AttributeSet attrs) {
		DisplayMetrics metrics = context.getResources().getDisplayMetrics();
		float density = metrics.density;

		TypedArray typedArray = context.obtainStyledAttributes(attrs,
				R.styleable.CommonImageButton);

		Drawable buttonDrawable = typedArray
				.getDrawable(R.styleable.CommonImageButton_pressed_src);

		// pressed_src takes precedence. Only when it is absent is pressed_color used, falling back
		// to the theme pressed color, and it becomes a flat ColorDrawable.
		if (buttonDrawable == null) {
			int pressedColor = typedArray.getColor(
					R.styleable.CommonImageButton_pressed_color,
					getResources().getColor(R.color.theme_color_pressed));
			buttonDrawable = new ColorDrawable(pressedColor);
		}

		StateListDrawable drawable = new StateListDrawable();
		drawable.addState(new int[] { android.R.attr.state_pressed },
				buttonDrawable);
		drawable.addState(new int[] { android.R.attr.state_selected },
				buttonDrawable);
		// An empty state set matches every state, so this entry has to come after the pressed and
		// selected entries. getDrawable() here is the src image the superclass has already loaded.
		drawable.addState(new int[] {}, getDrawable());
		setImageDrawable(drawable);

		typedArray.recycle();
	}

	public CommonImageButton(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public CommonImageButton(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initPressedState(context, attrs);
		setScaleType(ImageView.ScaleType.FIT_XY);

		// Being clickable lets the view enter the pressed state and show the pressed drawable even
		// when no click listener is set.
		setClickable(true);
	}

}
