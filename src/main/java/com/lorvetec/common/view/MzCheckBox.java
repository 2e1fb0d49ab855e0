/*
 * A check box that, on API 23 and later, draws only its button drawable itself. The button sits at
 * the top-left unless gravity is exactly CENTER, in which case the button and text are centered
 * together as one block. Older versions keep the normal drawing.
 */
package com.lorvetec.common.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.util.AttributeSet;
import android.view.Gravity;

import androidx.appcompat.widget.AppCompatCheckBox;

public class MzCheckBox extends AppCompatCheckBox {

	public MzCheckBox(Context context) {
		super(context);
	}

	public MzCheckBox(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public MzCheckBox(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			Drawable buttonDrawable = getButtonDrawable();

			int gravity = getGravity();
			int left = 0;
			int top = 0;

			// Only an exact CENTER value takes this path. Example: width 200, button 32 and text
			// 80 give left (200 - 32 - 80) / 2 = 44, and top is the leftover height split in half.
			if (gravity == Gravity.CENTER) {
				// 居中时，按钮与文字整体水平居中
				int width = getWidth();
				float textWidth = getPaint().measureText(
						getText().toString());
				int buttonWidth = buttonDrawable.getIntrinsicWidth();
				float left_f = (width - buttonWidth - textWidth)/2;
				left = (int) left_f;
				top = (getHeight() - buttonDrawable.getIntrinsicHeight()) / 2;
			}

			// 横向与纵向各用各自的偏移量
			buttonDrawable.setBounds(left, top, left
					+ buttonDrawable.getIntrinsicWidth(), top
					+ buttonDrawable.getIntrinsicHeight());

			// super.onDraw is not called on this branch, so the superclass drawing, text included,
			// is skipped here.
			buttonDrawable.draw(canvas);
		} else {
			super.onDraw(canvas);
		}

	}
}
