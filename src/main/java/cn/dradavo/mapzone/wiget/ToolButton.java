/*
 * An ImageView that recolors its current drawable and a linked label to show disabled, normal and
 * selected states. The public enabled and selected flags are read by TextIconLinearlayout.
 * setLabel must be called before either state method, because both write the label's color.
 */
package cn.dradavo.mapzone.wiget;

import android.content.Context;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ImageView;
import android.widget.TextView;

import cn.dradavo.mapzone.R;

/** 带选中状态的简单按钮
*/
public class ToolButton extends ImageView {

	public boolean enabled;
	public boolean selected;

	/**
	 * R, G and B are set to a constant 205 with alpha kept, giving a uniform light-gray icon.
	 */
	private float disabledMatrix[] = { 0f, 0f, 0f, 0, 205f, 0f, 0f, 0f, 0f,
			205f, 0f, 0f, 0f, 0f, 205f, 0f, 0f, 0f, 1f, 0f, };

	/**
	 * R, G and B are zeroed with alpha kept, giving a black silhouette.
	 */
	private float normalMatrix[] = { 0f, 0f, 0f, 0, 0f, 0f, 0f, 0f, 0f, 0f,
			0f, 0f, 0f, 0f, 0f, 0f, 0f, 0f, 1f, 0f, };

	private int selectedColor;

	private int normalColor;

	private TextView label;

	public ToolButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		setScaleType(ScaleType.CENTER);

		selectedColor = context.getResources().getColor(R.color.gps_blue);

		normalColor = context.getResources().getColor(R.color.text_normal);
	}

	public void setEnabledState(boolean isEnable) {

		enabled = isEnable;
		// Changing enablement always clears selection.
		selected = false;
		Drawable drawable = getDrawable();

		if (!isEnable) {

			ColorMatrixColorFilter disabledFilter = new ColorMatrixColorFilter(
					disabledMatrix);
			drawable.setColorFilter(disabledFilter);

			label.setTextColor(0xFFCCCCCC);

		} else {

			ColorMatrixColorFilter normalFilter = new ColorMatrixColorFilter(
					normalMatrix);
			drawable.setColorFilter(normalFilter);
			label.setTextColor(normalColor);
		}

		setImageDrawable(drawable);
	}

	public void setSelectState(boolean isSelect) {
		selected = isSelect;
		Drawable drawable = getDrawable();
		if (!isSelect) {
			ColorMatrixColorFilter normalFilter = new ColorMatrixColorFilter(
					normalMatrix);
			drawable.setColorFilter(normalFilter);

			setImageDrawable(drawable);
			label.setTextColor(normalColor);

		} else {
			// Selected shows the drawable's own colors.
			drawable.clearColorFilter();
			setImageDrawable(drawable);
			label.setTextColor(selectedColor);

		}

	}

	public void setLabel(TextView label, int txtColor) {
		this.label = label;
		// Replaces the normal color read in the constructor.
		normalColor = txtColor;
	}
}
