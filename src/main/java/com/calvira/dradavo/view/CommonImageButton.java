/*
 * An image view that swaps its image while pressed or selected. In the constructor its src is
 * wrapped in a StateListDrawable whose pressed and selected entries show pressed_src, or a
 * ColorDrawable of pressed_color (theme_color_pressed by default) when no pressed_src is given.
 * The view is then made clickable and set to FIT_XY scaling.
 */
package com.calvira.dradavo.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.calvira.R;

/**
 * 公共ImageButton控件，当按钮有按下属性时，自动切换成指定的图片或者颜色
 *
 */
@SuppressLint("AppCompatCustomView")
public class CommonImageButton extends ImageView {
	public CommonImageButton(Context context) {
		this(context, null, 0);
	}

	/**
	 * Must run after the super constructor, because getDrawable() returns the src that constructor
	 * loaded, which becomes the default entry; a later setImageDrawable replaces the whole state
	 * list.
	 */
	private void initAttributes(Context context, AttributeSet attr) {
		float density = context.getResources().getDisplayMetrics().density;
		TypedArray ta = context.obtainStyledAttributes(attr, R.styleable.CommonImageButton);
		Drawable draw = ta.getDrawable(R.styleable.CommonImageButton_pressed_src);
		if (draw == null) {
			int preColor = ta.getColor(R.styleable.CommonImageButton_pressed_color, getResources().getColor(R.color.theme_color_pressed));
			draw = new ColorDrawable(preColor);
		}
		StateListDrawable stateListDrawable = new StateListDrawable();
		// The pressed and selected entries come before the empty default set, which would
		// otherwise match every state.
		stateListDrawable.addState(new int[]{android.R.attr.state_pressed}, draw);
		stateListDrawable.addState(new int[]{android.R.attr.state_selected}, draw);
		stateListDrawable.addState(new int[]{}, getDrawable());
		setImageDrawable(stateListDrawable);
		ta.recycle();
	}

	public CommonImageButton(Context context, AttributeSet attr) {
		this(context, attr, 0);
	}

	public CommonImageButton(Context context, AttributeSet attr, int defStyle) {
		super(context, attr, defStyle);
		initAttributes(context, attr);
		setScaleType(ScaleType.FIT_XY);
		setClickable(true);

	}
}
