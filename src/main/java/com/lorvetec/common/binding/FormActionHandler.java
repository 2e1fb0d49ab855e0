/*
 * Abstract callbacks for value changes, per-tag edit checks and formatting a list cell with a code
 * node; FormRegistry exposes one through getActionHandler.
 */
package com.lorvetec.common.binding;

import com.lorvetec.common.cache.CodeNode;
import com.lorvetec.common.model.ListCell;
import com.lorvetec.common.model.RecordModel;

public abstract class FormActionHandler {
	public abstract void onValueChanged(RecordModel state, String tag, String value);

	public abstract boolean isEditable(String itemKey, String tag);

	public abstract String formatValue(ListCell cell, CodeNode code);
}
