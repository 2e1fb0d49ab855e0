/*
 * Mutable holder of one view's layout and state values, read through ViewStateSource. Setters
 * exist for offset, padding, top margin, parent, visibility and enabled state; visible and enabled
 * are also public fields that can be written directly.
 */
package com.lorvetec.common.binding;

import com.lorvetec.common.model.ScaleLevel;

@Deprecated
public class ViewState implements ViewStateSource {
	private int offsetX = 0;
	public boolean visible = true;
	public boolean enabled = true;
	/**
	 * Null until setParent is called.
	 */
	private ScaleLevel parent;
	private int paddingLeft = 0;
	/**
	 * minWidth and maxWidth start at Integer.MIN_VALUE, and this class has no setter for either,
	 * so they keep that value.
	 */
	private int minWidth = Integer.MIN_VALUE;
	private int paddingTop = 0;
	private int maxWidth = Integer.MIN_VALUE;
	private int marginTop = 0;

	public void setVisible(boolean visible) {
		this.visible = visible;
	}

	@Override
	public ScaleLevel getParent() {
		return parent;
	}

	@Override
	public int getMarginTop() {
		return marginTop;
	}

	@Override
	public boolean isEnabled() {
		return enabled;
	}

	@Override
	public int getMaxWidth() {
		return maxWidth;
	}

	@Override
	public int getOffsetX() {
		return offsetX;
	}

	@Override
	public boolean isFixed() {
		// Always true, whatever else is set.
		return true;
	}

	@Override
	public boolean isVisible() {
		return visible;
	}

	@Override
	public int getPaddingLeft() {
		return paddingLeft;
	}

	@Override
	public int getPaddingTop() {
		return paddingTop;
	}

	@Override
	public int getMinWidth() {
		return minWidth;
	}

	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}

	public void setPaddingLeft(int paddingLeft) {
		this.paddingLeft = paddingLeft;
	}

	public void setPaddingTop(int paddingTop) {
		this.paddingTop = paddingTop;
	}

	public void setParent(ScaleLevel parent) {
		this.parent = parent;
	}

	public void setMarginTop(int marginTop) {
		this.marginTop = marginTop;
	}

	public void setOffsetX(int offsetX) {
		this.offsetX = offsetX;
	}
}
