/*
 * An image view that tints its drawable with a colour filter read from the icon_color styleable
 * attribute. The filter is applied once, in the three-argument constructor, which the two-argument
 * constructor chains to. The context-only constructor reads no attributes and so applies no tint.
 */
package com.calvira.dradavo.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatImageView;

import com.calvira.R;

public  class ColorImageView extends AppCompatImageView {
	public ColorImageView(Context context) {
		super(context, null, 0);
	}
	@Override
	public  void setImageDrawable(Drawable drawable) {
		super.setImageDrawable(drawable);
   	}
	public ColorImageView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public ColorImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		TypedArray array = context.obtainStyledAttributes(attrs, R.styleable.ColorImageView);
		if (null != array) {
			// The default value 1 marks an absent attribute, so no colour filter is set when
			// icon_color is missing.
			int color = array.getColor(R.styleable.ColorImageView_icon_color, 1);
			if (color != 1) {
				setColorFilter(color);
			}
		}
		
	}
	
}
