/*
 * A TextView button whose icon is a compound drawable, placed on the left when orientation is 0
 * and on top otherwise. setIcons builds a state list that shows a pressed icon while pressed. The
 * pressed resource is derived by swapping "normal" for "pressed" in the normal icon's name. Icons
 * are scaled to a dp size when setIconSize was called earlier. setClickState and setSelectState
 * swap icons and text colours to show disabled or selected looks.
 */
package cn.dradavo.mapzone.wiget;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.util.AttributeSet;
import android.widget.TextView;

import cn.dradavo.mapzone.R;

public class TextIconButton extends TextView {

	private int normalIconId;
	private int selectIconId = -1;

	// 0：图标在左侧，其他：图标在上方
	private int orientation = 1;
	private float iconWidth = 0;
	private float iconHeight = 0;

	/**
	 * A ColorMatrix in 4x5 row order. The red, green and blue rows have only their constant offset
	 * set, so every pixel's colour channels become that constant. The alpha row keeps the original
	 * alpha.
	 */
	private float[] grayColorMatrix = new float[]{0, 0, 0, 0, 205,// 红
			0, 0, 0, 0,205,										// 绿
			0, 0, 0, 0, 205,0, 0, 0, 1, 0};

	private int selectedTextColor;
	private int normalTextColor;

	public TextIconButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		selectedTextColor = getResources().getColor(R.color.gps_blue);
		normalTextColor = getResources().getColor(R.color.text_color_gray);
	}

	private Drawable getNormalDrawable() {
		Drawable d = getResources().getDrawable(normalIconId);
		Bitmap bm = ((BitmapDrawable) d).getBitmap();
		d.setBounds(new Rect(0, 0, bm.getWidth(), bm.getHeight()));
		return d;
	}

	private Drawable getSelectDrawable() {
		Drawable d = loadScaledIcon(getSelectDrawableId());
		d.clearColorFilter();
		Bitmap bm = ((BitmapDrawable) d).getBitmap();
		d.setBounds(new Rect(0, 0, bm.getWidth(), bm.getHeight()));
		return d;
	}

	private int getSelectDrawableId() {
		// -1 means not resolved yet. String.replace works on the full "package:type/name" string
		// and changes every occurrence. getIdentifier returns 0 when no such drawable exists, and
		// that 0 is cached too.
		if (selectIconId == -1) {
			String str = getResources().getResourceName(normalIconId);
			str = str.replace("normal", "pressed");
			selectIconId = getResources().getIdentifier(str, "drawable", getContext().getPackageName());
		}
		return selectIconId;
	}

	/**
	 * The first argument becomes the normal text colour. The select icon is always derived from
	 * normalId through getSelectDrawableId.
	 */
	public void setup(int colorid, int normalId, int selectId, String text) {
		normalTextColor = colorid;
		normalIconId = normalId;
		
		setText(text);
		applyTextColors();
		setIcons(normalId, getSelectDrawableId());
	}

	// if you no to call this,icon button will not know how to resize icon
	public boolean setIconSize(int width, int height) {
		if (getResources() == null) {
			return false;
		}
		// Converts dp to pixels and cuts to a whole number; at density 2, 24 × 24 dp becomes 48 ×
		// 48.
		float scale = getResources().getDisplayMetrics().density;
		this.iconWidth = (int) (width * scale);
		this.iconHeight = (int) (height * scale);
		return true;
	}

	public void setTextColors(int colorid_normal, int colorid_pressed) {
		this.normalTextColor = colorid_normal;
		this.selectedTextColor = colorid_pressed;
		// ColorStateList uses the first matching state set: not pressed gives normal, pressed
		// gives the pressed colour, and the empty set is the fallback.
		int[] colors = new int[] { colorid_normal, colorid_pressed, colorid_normal };
		int[][] states = new int[3][];
		states[0] = new int[] { -android.R.attr.state_pressed };
		states[1] = new int[] { android.R.attr.state_pressed };
		states[2] = new int[] {};
		ColorStateList colorList = new ColorStateList(states, colors);
		setTextColor(colorList);

	}

	public void setClickState(boolean state) {
		// Reads the drawable currently in the icon slot, so setIcons or setup must have put one
		// there before a disabled state is set.
		Drawable drawable = this.getCompoundDrawables()[orientation == 0 ? 0 : 1];
		if (state) {
			setIcons(normalIconId, getSelectDrawableId());
			applyTextColors();
			setClickable(true);
		} else {
			setClickable(false);
			setTextColor(Color.LTGRAY);
			// mutate gives this drawable its own state, so the gray filter does not spread to
			// other users of the same resource drawable.
			drawable.mutate().setColorFilter(new ColorMatrixColorFilter(grayColorMatrix));
			
			if (orientation == 0) {
				setCompoundDrawables(drawable, null, null, null);
			} else {
				setCompoundDrawables(null, drawable, null, null);
			}
		}
	}

	/**
	 * Takes effect only when icons are set again; the drawable already shown is not moved.
	 */
	public void setOrientation(int orientation) {
		this.orientation = orientation;
	}

	public void setSelectState(boolean selected) {
		if (selected) {
			if (orientation == 0) {
				// While selected, the pressed icon is shown in every state and the text takes a
				// single selected colour with no pressed variation.
				setCompoundDrawables(getSelectDrawable(), null, null, null);
			} else {
				setCompoundDrawables(null, getSelectDrawable(), null, null);
			}
			setTextColor(selectedTextColor);
		} else {
			setIcons(normalIconId, getSelectDrawableId());
			applyTextColors();
		}
	}

	public void applyTextColors() {
		int[] colors = new int[] { normalTextColor, selectedTextColor, normalTextColor };
		int[][] states = new int[3][];
		states[0] = new int[] { -android.R.attr.state_pressed };
		states[1] = new int[] { android.R.attr.state_pressed };
		states[2] = new int[] {};
		ColorStateList colorList = new ColorStateList(states, colors);
		setTextColor(colorList);
	}

	/**
	 * 
	 * @param drawable_normal R.drawable.xxx
	 * @param drawable_select R.drawable.xxx
	 */
	public void setIcons(int drawable_normal, int drawable_select) {
		this.normalIconId = drawable_normal;
		StateListDrawable drawable = new StateListDrawable();

		// -1 means no icon. The normal icon still has to be a BitmapDrawable, because its bitmap
		// sets the bounds below.
		Drawable normalIcon = drawable_normal == -1 ? null : loadScaledIcon(drawable_normal);
		Drawable pressedIcon = drawable_select == -1 ? null : loadScaledIcon(drawable_select);
		if (pressedIcon != null) {
			// 清除颜色滤镜
			pressedIcon.clearColorFilter();
		}

		// A StateListDrawable picks the first matching entry, so pressed-and-enabled must come
		// before the enabled-only and empty entries.
		drawable.addState(new int[] { android.R.attr.state_pressed, android.R.attr.state_enabled }, pressedIcon);

		drawable.addState(new int[] { android.R.attr.state_enabled }, normalIcon);
		drawable.addState(new int[] {}, normalIcon);
		Bitmap bm = ((BitmapDrawable)normalIcon).getBitmap();
		// setCompoundDrawables uses the drawable's existing bounds, so they are set here from the
		// normal bitmap's size.
		drawable.setBounds(new Rect(0, 0, bm.getWidth(), bm.getHeight()));
		if (orientation == 0) {
			setCompoundDrawables(drawable, null, null, null);
		} else {
			setCompoundDrawables(null, drawable, null, null);
		}
	}

	private Drawable loadScaledIcon(int resourceId) {
		// Without a size from setIconSize, the resource drawable is returned unscaled.
		if (iconWidth == 0 || iconHeight == 0) {
			return getResources().getDrawable(resourceId);

		} else {
			BitmapFactory.Options options = new BitmapFactory.Options();
			
			Bitmap icon = BitmapFactory.decodeResource(getResources(), resourceId, options);
			float scaleWidth = iconWidth / icon.getWidth();
			float scaleHeight = iconHeight / icon.getHeight();

			// The smaller ratio scales both axes, so the icon fits inside the box and keeps its
			// aspect ratio. A 96×64 bitmap in a 48×48 box gets ratios 0.5 and 0.75 and becomes
			// 48×32.
			float scale = Math.min(scaleWidth, scaleHeight);
			Matrix matrix = new Matrix();
			matrix.setScale(scale, scale);
			Bitmap newbmp = Bitmap.createBitmap(icon, 0, 0, icon.getWidth(), icon.getHeight(), matrix, true);
			return new BitmapDrawable(getResources(), newbmp);
		}
	}
}
