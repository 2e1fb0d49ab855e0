/*
 * Shows an icon and a text label inside a clickable frame and recolors both to mirror the view's
 * enabled, pressed and selected states. Each constructor inflates a layout, fills the frame with
 * it and looks up the icon and label. The overridden setEnabled, setPressed and setSelected route
 * through private helpers that set the label color and a color-matrix filter on the icon drawable,
 * then pass the state to the framework. setContent or setContentWithTint loads the text and icon
 * and applies the unpressed look, and the tintEnabled flag decides whether the enabled and pressed
 * helpers filter the icon.
 */
package cn.dradavo.mapzone.wiget;

import android.content.Context;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import cn.dradavo.mapzone.R;

/**
 * 图标和->文本View
 * 
 */
public class ImageTextView extends FrameLayout {
	private ImageView icon;
	private TextView label;
	private int selectedColor, normalColor, disabledColor;
	/**
	 * Twenty values that ColorMatrixColorFilter reads as a 4x5 matrix, applied to the icon when
	 * the view is disabled and tinting is on.
	 */
	private float[] dimMatrix = new float[] { 0.0F, 0.0F, 0.0F, 0.0F, 205.0F,
			0.0F, 0.0F, 0.0F, 0.0F, 205.0F, 0.0F, 0.0F, 0.0F, 0.0F, 205.0F,
			0.0F, 0.0F, 0.0F, 1.0F, 0.0F };
	/**
	 * Matrix applied for the normal look: enabled, unpressed or deselected.
	 */
	private float[] grayMatrix = new float[] { 0.0F, 0.0F, 0.0F, 0.0F, 0.0F,
			0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 0.0F,
			0.0F, 0.0F, 1.0F, 0.0F };
	/**
	 * Set by setContentWithTint; when false, the enabled and pressed helpers leave the icon
	 * unfiltered, but setIconSelected(false) still applies grayMatrix.
	 */
	private boolean tintEnabled = true;

	public ImageTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
		int layoutId = R.layout.view_image_text_layout_v;
		// Inflating with a null parent discards the layout root's own layout params, so addView
		// supplies MATCH_PARENT params to make the content fill the frame.
		ViewGroup group = (ViewGroup) LayoutInflater.from(context).inflate(
				layoutId, null);
		addView(group, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

		bindViews(group);
		// Makes the frame itself take touches, so the framework drives setPressed on it.
		setClickable(true);
	}

	/**
	 * Same setup as the attribute constructor, but with a caller-chosen layout; it must contain
	 * the same icon and label ids or those fields stay null.
	 */
	public ImageTextView(Context content, int resId) {
		super(content, null);

		ViewGroup group = (ViewGroup) LayoutInflater.from(content).inflate(
				resId, null);
		addView(group, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

		bindViews(group);
		setClickable(true);
	}

	/**
	 * Also caches the three state colors; it must run before any state setter because those
	 * setters read these colors and views.
	 */
	private void bindViews(ViewGroup group) {
		selectedColor = getResources().getColor(R.color.gps_blue);
		normalColor = getResources().getColor(R.color.text_normal);
		disabledColor = getResources().getColor(R.color.grey_c);
		icon = ((ImageView) group.findViewById(R.id.im_icon_image_text_view));
		label = ((TextView) group.findViewById(R.id.tv_text_image_text_view));
	}

	/**
	 * Clears the previous filter first, so switching to enabled with tinting off leaves the icon
	 * in its raw colors; the icon must already hold a drawable because getDrawable() is
	 * dereferenced.
	 */
	private void setIconEnabled(boolean enabled) {
		Drawable drawable = this.icon.getDrawable();
		drawable.clearColorFilter();

		if (enabled) {
			this.label.setTextColor(this.normalColor);
			if (tintEnabled) {
				drawable.setColorFilter(new ColorMatrixColorFilter(
						this.grayMatrix));
			}
		} else {
			this.label.setTextColor(this.disabledColor);
			if (tintEnabled) {
				drawable.setColorFilter(new ColorMatrixColorFilter(
						this.dimMatrix));
			}
		}
	}

	private void setIconPressed(boolean pressed) {
		// While the view is selected, press feedback is skipped so the selected coloring stays
		// visible.
		if (this.isSelected()) {
			return;
		}
		if (pressed) {
			this.label.setTextColor(this.selectedColor);
			// Pressed shows the raw icon colors with the label in the selected color.
			this.icon.getDrawable().clearColorFilter();
		} else {
			this.label.setTextColor(this.normalColor);
			if (tintEnabled) {
				this.icon.getDrawable().setColorFilter(
						new ColorMatrixColorFilter(this.grayMatrix));
			}
		}
	}

	public String getText() {
		if (label != null) {
			return label.getText().toString();
		} else {
			return "";
		}
	}

	/**
	 * Restyles the icon and label before the framework state changes.
	 */
	public void setEnabled(boolean enabled) {
		setIconEnabled(enabled);

		super.setEnabled(enabled);
	}

	/**
	 * Unlike the other helpers, this one ignores tintEnabled and always applies grayMatrix when
	 * deselecting.
	 */
	public void setIconSelected(boolean selected) {
		if (selected) {
			this.label.setTextColor(this.selectedColor);
			this.icon.getDrawable().clearColorFilter();
		} else {
			this.label.setTextColor(this.normalColor);
			this.icon.getDrawable().setColorFilter(
					new ColorMatrixColorFilter(this.grayMatrix));
		}
	}

	/**
	 * The framework calls this on touch because the view is clickable, so an icon drawable must be
	 * set first.
	 */
	public void setPressed(boolean pressed) {
		setIconPressed(pressed);

		super.setPressed(pressed);
	}

	public void setSelected(boolean selected) {
		setIconSelected(selected);

		super.setSelected(selected);
	}

	public void setText(int resId) {
		if (label != null) {
			label.setText(resId);
		}
	}

	public void setText(String text) {
		if (label != null) {
			label.setText(text);
		}
	}

	public void setContent(String text, int iconRes) {
		setContentWithTint(text, iconRes, true);
	}

	/**
	 * Stores the tint flag first, so the closing setIconPressed(false) uses it when it applies the
	 * normal look to the freshly loaded drawable.
	 */
	public void setContentWithTint(String text, int iconRes,
			boolean tint) {
		this.tintEnabled = tint;
		this.label.setText(text);
		this.icon.setImageDrawable(getResources().getDrawable(iconRes));

		setIconPressed(false);
	}
}
