/*
 * Holds a column's width, label, display text and index. toString shows the display text, falling
 * back to the label when the display text is null or empty.
 */
package com.lorvetec.common.query.model;

import android.text.TextUtils;

public class ColumnInfo {
	private int width;
	private String label;
	private String displayText;
	private int index;

	public ColumnInfo(int width, String label, String displayText, int index) {
		this.width = width;
		this.label = label;
		this.displayText = displayText;
		this.index = index;
	}

	public int getIndex() {
		return this.index;
	}

	public int getWidth() {
		return this.width;
	}

	public String getLabel() {
		return this.label;
	}

	@Override
	public String toString() {
		return TextUtils.isEmpty(this.displayText) ? this.label : this.displayText;
	}
}
