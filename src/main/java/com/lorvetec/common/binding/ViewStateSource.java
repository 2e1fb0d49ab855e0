/*
 * Read-only view of layout values such as margins, padding, width bounds and offset, plus visible,
 * enabled and fixed flags; FormModel hands its host's instance to each top-level cell.
 */
package com.lorvetec.common.binding;

import com.lorvetec.common.model.ScaleLevel;

public interface ViewStateSource {

	public abstract int getMarginTop();

	public abstract ScaleLevel getParent();

	public abstract int getMinWidth();

	public abstract int getPaddingTop();

	public abstract int getPaddingLeft();

	public abstract boolean isVisible();

	public abstract boolean isFixed();

	public abstract int getOffsetX();

	public abstract int getMaxWidth();

	public abstract boolean isEnabled();
}
