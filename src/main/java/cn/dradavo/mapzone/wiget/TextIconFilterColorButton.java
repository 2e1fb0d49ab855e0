/*
 * A TextView that draws a 20dp icon above or to the left of its text and switches between
 * disabled, normal and selected looks. setIconAndText stores the icon id, then either grays
 * everything out or installs a press selector. setSelectState later re-renders from that stored
 * id. The selector's unpressed image is a second drawable, found by renaming "pressed" to "normal"
 * in the stored resource's name.
 */
package cn.dradavo.mapzone.wiget;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.util.AttributeSet;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.dradavo.mapzone.R;

/**
 * 用于控制程序选中,非选中等状态切换
 */
public class TextIconFilterColorButton extends TextView {

	/**
	 * These color-matrix rows give R, G and B each a constant offset of 205 and keep only alpha,
	 * so every visible pixel becomes the same light gray.
	 */
	private float disabledMatrix[] = { 0f, 0f, 0f, 0, 205f, 0f, 0f, 0f, 0f,
			205f, 0f, 0f, 0f, 0f, 205f, 0f, 0f, 0f, 1f, 0f, };

	/**
	 * Same layout with zero offsets: R, G and B become 0 and alpha is kept, which gives a black
	 * silhouette.
	 */
	private float normalMatrix[] = { 0f, 0f, 0f, 0, 0f, 0f, 0f, 0f, 0f, 0f,
			0f, 0f, 0f, 0f, 0f, 0f, 0f, 0f, 1f, 0f, };

	private int pressedDrawableId = -1;

	private int normalDrawableId = -1;
	
	private int orientation = LinearLayout.VERTICAL;
	
	private int selectedColor = getResources().getColor(R.color.gps_blue);

	private int normalColor = getResources().getColor(R.color.text_normal);

	/**
	 * 20dp in pixels, e.g. 60 at density 3.
	 */
	private int iconSize = (int)(getResources().getDisplayMetrics().density * 20);

	public TextIconFilterColorButton(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	private int getNormalDrawableId() {
		// Looked up once and cached. A name such as "…_pressed" maps to "…_normal", and
		// getIdentifier yields 0 if no such drawable exists.
		if (normalDrawableId == -1) {
			String rscNameSelect = getResources().getResourceName(
					pressedDrawableId);
			String rscNameUnSelect = rscNameSelect.replace("pressed", "normal");
			normalDrawableId = getResources().getIdentifier(rscNameUnSelect,
					"drawable", getContext().getPackageName());
		}
		return normalDrawableId;
	}

	private void setCompoundDrawable(Drawable drawableLenger) {
		// Any bounds set earlier are replaced with an iconSize square.
		if (orientation == LinearLayout.HORIZONTAL) {
			drawableLenger.setBounds(new Rect(0, 0, iconSize, iconSize));
			this.setCompoundDrawables(drawableLenger, null, null, null);
		}else {
			drawableLenger.setBounds(new Rect(0, 0, iconSize, iconSize));
			this.setCompoundDrawables(null, drawableLenger, null, null);
		}
	}

	public void setIconAndText(boolean isChecked, int pressedDrawableId,
			int drawableId, String btnTxt) {
		// The id kept for later lookups is drawableId.
		this.pressedDrawableId = drawableId;
		this.setText(btnTxt);

		BitmapFactory.Options opt = new BitmapFactory.Options();
		BitmapFactory.decodeResource(getResources(), drawableId, opt);

		Drawable drawableNomal = getResources().getDrawable(drawableId);
		// Unchecked gives gray text and a gray icon with no press feedback; checked makes both the
		// text and the icon react to pressing.
		if (!isChecked) {
			ColorMatrixColorFilter disabledFilter = new ColorMatrixColorFilter(
					disabledMatrix);
			this.setTextColor(0xFFCCCCCC);
			drawableNomal.setColorFilter(disabledFilter);
			setCompoundDrawable(drawableNomal);
		} else {
			applyTextColorStates();
			setIconSelector(drawableNomal);
		}
	}

	public Drawable getNewDrawable() {
		Drawable drawable = getResources().getDrawable(getNormalDrawableId());
		return drawable;
	}
	
	public void setIconSelector(Drawable checkedDrawable) {
		StateListDrawable sldMainPress = new StateListDrawable();
		Drawable uncheckDrawable = getNewDrawable();
		// StateListDrawable picks the first matching state, so pressed-and-enabled must be added
		// before the enabled-only and catch-all states.
		sldMainPress.addState(new int[] { android.R.attr.state_pressed,
				android.R.attr.state_enabled }, checkedDrawable);

		sldMainPress.addState(new int[] { android.R.attr.state_enabled },
				uncheckDrawable);

		sldMainPress.addState(new int[] {}, uncheckDrawable);

		// Requires the normal resource to be a bitmap drawable.
		BitmapDrawable bitmapDrawable = (BitmapDrawable) uncheckDrawable;
		Bitmap bitmap = bitmapDrawable.getBitmap();
		Rect rectF = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
		sldMainPress.setBounds(rectF);
		setCompoundDrawable(sldMainPress);
	}
	
	/**
	 * 设置icon与text的位置,默认是上下
	 * @param orientation LinearLayout.HORIZONTAL为水平方向,LinearLayout.VERTICAL为垂直方向
	 */
	public void setOrientation(int orientation) {
		this.orientation = orientation;
	}

	public void setSelectState(boolean isChecked) {
		Drawable drawableLenger = getResources().getDrawable(pressedDrawableId);

		drawableLenger.clearColorFilter();
		// Unchecked shows the icon as a black silhouette only while pressed. Checked shows the
		// unfiltered icon and the selected text color, with no press selector.
		if (!isChecked) {
			ColorMatrixColorFilter normalFilter = new ColorMatrixColorFilter(
					normalMatrix);
			drawableLenger.setColorFilter(normalFilter);
			applyTextColorStates();
			setIconSelector(drawableLenger);
		} else {
			this.setTextColor(selectedColor);
			BitmapDrawable bitmapDrawable = (BitmapDrawable) drawableLenger;
			Bitmap bitmap = bitmapDrawable.getBitmap();
			Rect rectF = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
			drawableLenger.setBounds(rectF);
			setCompoundDrawable(drawableLenger);
		}
	}

	public void applyTextColorStates() {

		// The first matching state wins: not pressed gives normalColor, pressed gives
		// selectedColor, and the empty set is the fallback.
		int colors[] = { normalColor, selectedColor, normalColor };
		int states[][] = { { -android.R.attr.state_pressed },
				{ android.R.attr.state_pressed }, {} };
		ColorStateList mMenuTextColor = new ColorStateList(states, colors);
		this.setTextColor(mMenuTextColor);
	}
}
