/*
 * A LinearLayout that acts as an icon-and-label button: child 0 is the icon (a ToolButton when
 * buttonType is 0) and child 1 is the label. init must run after the children exist and before any
 * other method, since it picks up the children, colors and types and decides whether this view
 * handles its own touches. onTouch highlights on press, drops the highlight when the finger leaves
 * the view and calls performClick on a release inside. mode decides whether the highlight goes to
 * the ToolButton or to this view's own icon.
 */
package cn.dradavo.mapzone.wiget;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.dradavo.mapzone.R;

public class TextIconLinearlayout extends LinearLayout implements
		View.OnTouchListener {
	private ImageView icon;
	private TextView label;

	private int normalResId;

	private int selectedColor;
	private int normalColor;

	/**
	 * Mode 1 highlights on every press; modes 0 and 3 highlight only a ToolButton that may become
	 * selected; other values give no press feedback.
	 */
	private int mode;

	/**
	 * Types 0 and 1 handle touches here; type 2 uses a state-list icon built in setNormalID.
	 */
	private int buttonType;

	/**
	 * True from ACTION_DOWN until the finger leaves the view or lifts.
	 */
	private boolean pressed;

	/**
	 * For modes 0 and 3, whether the current press may highlight the ToolButton.
	 */
	private boolean selectable;

	private boolean enabled = true;

	/**
	 * Screen position taken in init and refreshed by isTouchInside, which compares raw event
	 * coordinates against it.
	 */
	private int[] location = new int[2];

	private float normalMatrix[] = { 0f, 0f, 0f, 0, 0f, 0f, 0f, 0f, 0f, 0f,
			0f, 0f, 0f, 0f, 0f, 0f, 0f, 0f, 1f, 0f, };

	private float disabledMatrix[] = { 0f, 0f, 0f, 0, 205f, 0f, 0f, 0f, 0f,
			205f, 0f, 0f, 0f, 0f, 205f, 0f, 0f, 0f, 1f, 0f, };

	public TextIconLinearlayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * The same resource drawn as a black silhouette (RGB zeroed, alpha kept) and sized to its
	 * bitmap; the resource must be a bitmap drawable.
	 */
	private Drawable getNormalDrawable() {
		Drawable normalDrawable = getResources().getDrawable(normalResId);
		normalDrawable.setColorFilter(new ColorMatrixColorFilter(normalMatrix));
		BitmapDrawable bitmapDrawable = (BitmapDrawable) normalDrawable;
		Bitmap bitmap = bitmapDrawable.getBitmap();
		Rect rectF = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
		normalDrawable.setBounds(rectF);
		return normalDrawable;
	}

	private Drawable getSelectDrawable() {
		Drawable sDrawable = getResources().getDrawable(normalResId);
		sDrawable.clearColorFilter();// 去掉滤镜
		BitmapDrawable bitmapDrawable = (BitmapDrawable) sDrawable;
		Bitmap bitmap = bitmapDrawable.getBitmap();
		Rect rectF = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
		sDrawable.setBounds(rectF);
		return sDrawable;
	}

	private int getSelectDrawableId() {
		// E.g. "…_normal" becomes "…_pressed"; getIdentifier returns 0 when no such drawable
		// exists.
		String rscNameUnSelect = getResources().getResourceName(normalResId);
		String rscNameSelect = rscNameUnSelect.replace("normal", "pressed");
		int id = getResources().getIdentifier(rscNameSelect, "drawable",
				getContext().getPackageName());
		return id;
	}

	public void init(int iconType, int btType) {
		icon = (ImageView) getChildAt(0);
		label = (TextView) getChildAt(1);
		selectedColor = getResources().getColor(R.color.gps_blue);

		normalColor = getResources().getColor(R.color.text_normal);
		mode = iconType;
		buttonType = btType;

		switch (buttonType) {
		case 1:
			setOnTouchListener(this);
			break;
		case 2:
			break;
		case 0:
			((ToolButton) icon).setLabel(label, normalColor);
			setOnTouchListener(this);
		}
		// Captured at init time; isTouchInside refreshes these coordinates before use.
		this.getLocationOnScreen(location);
	}

	public void setStateDrawables(int nomalResID, int pressedResID) {
		StateListDrawable listDrawable = new StateListDrawable();

		// -1 means no drawable, leaving that state's image null.
		Drawable normalDrawable = nomalResID == -1 ? null : getResources()
				.getDrawable(nomalResID);
		Drawable pressDrawable = pressedResID == -1 ? null : getResources()
				.getDrawable(pressedResID);

		// The first matching state wins, so pressed-and-enabled is added ahead of the enabled-only
		// and fallback states.
		listDrawable.addState(new int[] { android.R.attr.state_pressed,
				android.R.attr.state_enabled }, pressDrawable);

		listDrawable.addState(new int[] { android.R.attr.state_enabled },
				normalDrawable);

		listDrawable.addState(new int[] {}, normalDrawable);
		icon.setImageDrawable(listDrawable);
	}

	public ImageView getIcon() {
		return icon;
	}

	@Override
	public boolean onTouch(View view, MotionEvent event) {

		// A disabled view still consumes every event, so views beneath it receive none.
		if (!enabled) {
			return true;
		}
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			pressed = true;
			if (buttonType == 0) {
				if ((mode == 0)
						|| (mode == 3)) {
					Log.e("TAG", "selected:" + ((ToolButton) icon).selected
							+ " clickable:" + ((ToolButton) icon).enabled);
					// Only an enabled ToolButton that is not already selected can be highlighted
					// by this press.
					selectable = ((ToolButton) icon).enabled ? !((ToolButton) icon).selected
							: false;
				}
			}
			applySelectState(true);
			break;
		case MotionEvent.ACTION_MOVE:
			if (pressed) {
				// Once the finger leaves, pressed stays false until the next ACTION_DOWN, so
				// moving back inside does not restore the highlight.
				pressed = isTouchInside(event);
				if (!pressed) {
					applySelectState(false);
				}
			}
			break;
		case MotionEvent.ACTION_UP:
			if (pressed) {
				applySelectState(false);
				// A release outside the bounds ends the highlight without a click.
				if (isTouchInside(event)) {

					view.performClick();
				}
			} else {
				selectable = false;
			}
			break;

		}
		return true;
	}

	public void setClickState(boolean enabled) {
		this.enabled = enabled;
		// Recolors the icon's current drawable in place: a black silhouette when enabled, uniform
		// 205 gray when disabled.
		Drawable drawable = icon.getDrawable();

		if (enabled) {
			drawable.setColorFilter(new ColorMatrixColorFilter(normalMatrix));
			label.setTextColor(normalColor);
		} else {
			label.setTextColor(0xFFCCCCCC);
			drawable.setColorFilter(new ColorMatrixColorFilter(disabledMatrix));
		}
		icon.setImageDrawable(drawable);

	}

	public void setNormalColor(int color) {
		normalColor = color;
	}

	public void setNormalID(int resID) {
		normalResId = resID;

		// Only buttonType 2 builds the selector here, so this must follow init. A missing pressed
		// resource (id 0) becomes -1, meaning no pressed image.
		if (buttonType == 2) {
			int pressedId = getSelectDrawableId();
			setStateDrawables(normalResId, pressedId == 0 ? -1 : pressedId);
			applyTextColorStates();
		}
	}

	public void setSelectState(boolean isChecked) {
		if (isChecked) {
			icon.setImageDrawable(getSelectDrawable());
			label.setTextColor(selectedColor);
		} else {
			icon.setImageDrawable(getNormalDrawable());
			label.setTextColor(normalColor);
		}
	}

	public void applyTextColorStates() {

		int colors[] = { normalColor, selectedColor, normalColor };
		// Not checked gives normalColor, checked gives selectedColor, and the empty set is the
		// fallback.
		int states[][] = { { -android.R.attr.state_checked },
				{ android.R.attr.state_checked }, {} };
		ColorStateList mMenuTextColor = new ColorStateList(states, colors);

		label.setTextColor(mMenuTextColor);
	}

	private void applySelectState(boolean isChecked) {
		switch (mode) {

		case 1:
			if (buttonType == 0) {
				if (((ToolButton) icon).enabled) {
					((ToolButton) icon).setSelectState(isChecked);
				}
			} else {
				setSelectState(isChecked);

			}
			break;
		case 0:
		case 3:
			// Modes 0 and 3 act only on a ToolButton, and only when ACTION_DOWN marked the press
			// as selectable.
			if (buttonType == 0 && selectable) {
				((ToolButton) icon).setSelectState(isChecked);
			}
			break;

		default:
			break;
		}
	}

	/**
	 * Compares the raw screen coordinates of the event against the view's current screen
	 * bounds.
	 */
	public boolean isTouchInside(MotionEvent event) {
		// Edges count as inside: with x at 100 and a width of 50, raw x from 100 through 150
		// passes.
		this.getLocationOnScreen(location);
		int x = location[0];
		int y = location[1];
		if ((event.getRawX() < x) || (event.getRawX() > x + this.getWidth())
				|| (event.getRawY() < y)
				|| (event.getRawY() > y + this.getHeight())) {
			return false;
		}

		return true;
	}
}
