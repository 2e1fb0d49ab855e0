package com.draderio.mapzone.mzform.view;

import android.widget.TextView;

/**
 * @description: 输入单元格的回调接口.
 */
public interface CellInputListener {
	/**
	 * 输入范围变化时回调。
	 */
	void onValueChanged(int start, int before);

	/**
	 * 单元格被选中时回调。
	 *
	 * @param cell 选中的单元格视图
	 */
	void onCellFocused(TextView cell);
}
