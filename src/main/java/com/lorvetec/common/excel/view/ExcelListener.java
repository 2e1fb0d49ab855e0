package com.lorvetec.common.excel.view;

import android.view.View;

import com.lorvetec.common.model.RecordModel;
import com.lorvetec.common.excel.config.ExcelConfig;

import java.util.HashMap;

public interface ExcelListener {
	/**
	 * 建造表格中一格的样子和形式
	 * @param config   表格配置
	 * @param data 具体数据
	 * @return RecordModel
	 */
	RecordModel buildCell(ExcelConfig config, HashMap<String,String> data);

	/**
	 * 点击回调
	 * @param view  当前视图
	 * @param row    当前行
	 * @param column  当前列
	 * @param numColumns   总列数
	 * @return 是否处理
	 */
	boolean onCellClick(View view, int row, int column, int numColumns);
}
