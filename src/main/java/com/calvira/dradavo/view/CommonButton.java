/*
 * A TextView used as a button and styled by one compact string of the form
 * "background,pressedBackground;radius;textColor,selectedTextColor". The string comes from the
 * btn_style attribute, from a constructor argument, or from defaultStyle. applyStyle parses it
 * into a flat or rounded ShapeDrawable background, wrapped in a StateListDrawable when a pressed
 * colour exists, and into a ColorStateList for the text. It also keeps the two text colours in
 * fields so setSelected can reapply them. Every constructor reaches readAttributes through the
 * three-argument constructor, which sets density before any style is parsed.
 */
package com.calvira.dradavo.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.StateListDrawable;
import android.graphics.drawable.shapes.RectShape;
import android.graphics.drawable.shapes.RoundRectShape;
import android.util.AttributeSet;
import android.widget.TextView;

import com.calvira.R;
import com.calvira.dradavo.util.ColorUtil;
import com.calvira.dradavo.util.NumberParser;

/**
 * 公共Button控件
 *
 */
@SuppressLint("AppCompatCustomView")
public class CommonButton extends TextView {
	/**
	 * 按钮的样式，格式为：正常的背景色,按下时背景色;背景圆角半径;正常项文字颜色,按下项文字颜色
	 * <p/>
	 * 前两个使用RGB表示，支持ARGB格式
	 */
	public static String defaultStyle = "#FF3c9efc,#dddddd;4;#ffffff,#FF3c9efc";
	/**
	 * 文字正常状态下的颜色
	 */
	private int normalTextColor = -2;
	/**
	 * -2 means no colour has been parsed yet, and setSelected leaves the text colour alone while a
	 * field holds it; applyStyle, by contrast, treats a parsed 0 as no colour.
	 */
	private int selectedTextColor = -2;
	/**
	 * Display density, set in readAttributes before applyStyle runs, because the corner radius and
	 * the default padding are given in dp and must be scaled to pixels.
	 */
	private float density;

	public CommonButton(Context context) {
		this(context, null, 0);
	}

	/**
	 * A missing btn_style attribute yields null, which applyStyle replaces with defaultStyle. The
	 * default horizontal padding is added only when both side paddings are zero or less: 16dp,
	 * which is 32px on each side at density 2.
	 */
	private void readAttributes(Context context, AttributeSet attr) {
		this.density = context.getResources().getDisplayMetrics().density;
		TypedArray ta = context.obtainStyledAttributes(attr, R.styleable.CommonButton);
		String style = ta.getString(R.styleable.CommonButton_btn_style);
		applyStyle(style);
		ta.recycle();
		if (getPaddingLeft() <= 0 && getPaddingRight() <= 0) {
			int space = (int) (16 * this.density);
			setPadding(space, getPaddingTop(), space, getPaddingBottom());
		}
	}

	/**
	 * A single plain colour set here replaces any ColorStateList from applyStyle, so from then on
	 * the pressed and focused states no longer change the text colour.
	 */
	@Override
	public void setSelected(boolean selected) {
		super.setSelected(selected);
		if (selected) {
			if (selectedTextColor != -2) {
				setTextColor(selectedTextColor);
			}
		} else {
			if (normalTextColor != -2) {
				setTextColor(normalTextColor);
			}
		}
	}


	/**
	 * The chained constructor first applies the attribute or default style with density already
	 * known; this call then replaces it with the given style.
	 */
	public CommonButton(Context context, String style) {
		this(context, null, 0);
		applyStyle(style);
	}

	public CommonButton(Context context, AttributeSet attr) {
		this(context, attr, 0);
	}

	public CommonButton(Context context, AttributeSet attr, int defStyle) {
		super(context, attr, defStyle);
		readAttributes(context, attr);
	}

	/**
	 * Traced with defaultStyle: the split on ";" gives three parts. Backgrounds are #FF3c9efc
	 * normal and #dddddd pressed, the radius is 4 (4 * density px), and text colours are #ffffff
	 * normal and #FF3c9efc selected. A style with no ";" only sets the background, keeps a radius
	 * of 0 and leaves the text colours untouched.
	 */
	private void applyStyle(String style) {
		if (style == null) {
			style = defaultStyle;
		} else {
			style = style.trim();
		}
		// 将中文的分号替换为英文的分号
		style = style.replace("\uff1b", ";");
		// 将中文的逗号替换为英文的逗号
		style = style.replace("\uff0c", ",");
		String[] tmp = style.split(";");
		// 初始化背景颜色
		String[] btnBackground = tmp[0].split(",");
		int normalBackground = ColorUtil.parseColor(btnBackground[0]);
		// 0 means no pressed colour, and createBackground then returns a single shape with no
		// state list.
		int pressedBackground = 0;
		if (btnBackground.length > 1) {
			pressedBackground = ColorUtil.parseColor(btnBackground[1]);
		}
		// 获取半径
		float radius = 0;
		if (tmp.length > 1) {
			// Only the first comma-separated value of the radius part is used.
			radius = NumberParser.parseFloatOrZero(tmp[1].split(",")[0]);
		}
		// 初始化按钮背景
		Drawable background = createBackground(normalBackground, pressedBackground, radius * this.density);
		// A null result, when both colours are 0, keeps whatever background the view already had.
		if (background != null) {
			setBackgroundDrawable(background);
		}
		// 初始化文字
		if (tmp.length > 2) {
			String[] textColor = tmp[2].split(",");
			this.normalTextColor = ColorUtil.parseColor(textColor[0]);
			// With one text colour, the selected colour equals the normal one, so the
			// ColorStateList below gives every state the same colour.
			if (textColor.length > 1) {
				this.selectedTextColor = ColorUtil.parseColor(textColor[1]);
			} else {
				// No second text color, so the normal color is used for every state.
				this.selectedTextColor = this.normalTextColor;
			}
			// The ColorStateList is built only when both colours are non-zero; with only a normal
			// colour a plain colour is set, and with neither the text colour is left as it was.
			if (this.normalTextColor != 0 && this.selectedTextColor != 0) {
				// Passes normal, selected, selected, normal, so pressed and focused states take
				// the selected colour and all other states take the normal colour.
				ColorStateList csl = createTextColors(this.normalTextColor, this.selectedTextColor, this.selectedTextColor, this.normalTextColor);
				if (csl != null) {
					setTextColor(csl);
				}
			} else if (this.normalTextColor != 0) {
				setTextColor(this.normalTextColor);
			}
		}
	}

	/**
	 * 创建一个用于文字颜色的ColorStateList对象
	 *
	 * @param uncheckNorColor  可用状态及默认状态下的颜色
	 * @param uncheckFocColor  按下时的颜色
	 * @param checkedPreColor  聚焦时的颜色
	 * @param checkedUnpreColor 窗口获得焦点时的颜色
	 */
	private ColorStateList createTextColors(int uncheckNorColor, int uncheckFocColor, int checkedPreColor, int checkedUnpreColor) {
		// ColorStateList uses the first state set that matches, so the order decides the result.
		// Pressed+enabled and enabled+focused get the second and third arguments. Enabled alone
		// gets the first. Focused alone gets the third. Window-focused gets the fourth. The final
		// empty set matches anything and falls back to the first argument.
		int[] colors = new int[]{uncheckFocColor, checkedPreColor, uncheckNorColor, checkedPreColor, checkedUnpreColor, uncheckNorColor};
		int[][] states = new int[6][];
		states[0] = new int[]{android.R.attr.state_pressed, android.R.attr.state_enabled};
		states[1] = new int[]{android.R.attr.state_enabled, android.R.attr.state_focused};
		states[2] = new int[]{android.R.attr.state_enabled};
		states[3] = new int[]{android.R.attr.state_focused};
		states[4] = new int[]{android.R.attr.state_window_focused};
		states[5] = new int[]{};
		ColorStateList myList = new ColorStateList(states, colors);

		return myList;
	}

	/**
	 * 创建一个合适的背景drawable，支持圆角
	 * <p/>
	 *
	 * @param normalBackground  正常状态下按钮的背景色
	 * @param pressedBackground 按钮按下时的背景色
	 * @param radius            按钮的圆角半径
	 */
	private Drawable createBackground(int normalBackground, int pressedBackground, float radius) {
		// Returns null only when both colours are 0; a normal colour of 0 with a pressed colour
		// still builds a state list whose default shape is painted with colour 0.
		if (normalBackground == 0 && pressedBackground == 0) {
			return null;
		}
		// 设置正常状态下的背景
		ShapeDrawable nobtn = createShapeDrawable(radius, normalBackground);
		if (pressedBackground == 0) {
			return nobtn;
		}
		StateListDrawable stateListDrawable = new StateListDrawable();
		ShapeDrawable preBtn = createShapeDrawable(radius, pressedBackground);
		// 设置按钮的选中及按下状态的背景
		stateListDrawable.addState(new int[]{android.R.attr.state_pressed}, preBtn);
		// The pressed colour also marks the selected state, matching the selected text colour
		// applied by setSelected.
		stateListDrawable.addState(new int[]{android.R.attr.state_selected}, preBtn);
		// 设置按钮的正常状态背景
		stateListDrawable.addState(new int[]{}, nobtn);
		// The empty state set is added last because it matches every state and StateListDrawable
		// takes the first match.
		return stateListDrawable;
	}

	/**
	 * 创建一个带有圆角属性的ShapeDrawable
	 */
	private ShapeDrawable createShapeDrawable(float radius, int color) {
		RectShape mRect = null;
		if (radius > 0) {
			// RoundRectShape takes eight values, an x and a y radius for each of the four corners;
			// passing null for the inset and inner radii gives a solid rounded rectangle.
			float[] roundIds = {radius, radius, radius, radius,
					radius, radius, radius, radius};
			RoundRectShape mroundRec = new RoundRectShape(roundIds, null, null);
			mRect = mroundRec;
		} else {
			RectShape mRec = new RectShape();
			mRect = mRec;
		}
		ShapeDrawable bgDraw = new ShapeDrawable(mRect);
		bgDraw.getPaint().setStyle(Paint.Style.FILL);
		bgDraw.getPaint().setColor(color);
		return bgDraw;
	}
}
