/*
 * Frame layout that, on KitKat and later, drops the left, top and right system-window insets and
 * passes only the bottom one on, so fitting system windows pads just the bottom edge. Both the
 * older fitSystemWindows route and the WindowInsets route are overridden, so either dispatch path
 * gets the same result.
 */
package cn.dradavo.mapzone.view;

import android.content.Context;
import android.graphics.Rect;
import android.os.Build;
import android.util.AttributeSet;
import android.view.WindowInsets;
import android.widget.FrameLayout;

public class CustomFramlayout extends FrameLayout {

	public CustomFramlayout(Context context) {
		super(context);
	}

	public CustomFramlayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public CustomFramlayout(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	protected boolean fitSystemWindows(Rect insets) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
			insets.left = 0;
			insets.top = 0;
			insets.right = 0;
		}

		return super.fitSystemWindows(insets);
	}

	@Override
	public WindowInsets onApplyWindowInsets(WindowInsets insets) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
			return super.onApplyWindowInsets(insets
					.replaceSystemWindowInsets(0, 0, 0,
							insets.getSystemWindowInsetBottom()));

		} else {
			return insets;
		}
	}

}
