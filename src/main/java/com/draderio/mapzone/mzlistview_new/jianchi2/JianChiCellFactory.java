/*
 * A grid factory for the measurement table in which every created cell is a ValueCell carrying the
 * one FieldDefinition given to setSettings.
 */
package com.draderio.mapzone.mzlistview_new.jianchi2;

import android.content.Context;

import com.draderio.layer.config.FieldDefinition;
import com.draderio.mapzone.mzlistview_new.CellGrid;
import com.draderio.mapzone.mzlistview_new.CellSpan;
import com.draderio.mapzone.mzlistview_new.form.ValueCell;

/**
 * 检尺表格工厂
 */
public class JianChiCellFactory extends CellGrid {
	private FieldDefinition settings;
	public JianChiCellFactory(Context context) {
		super(context);
	}
	public void setSettings(FieldDefinition settings) {
		this.settings = settings;
		
	}
	
	/**
	 * 生成数据格
	 */
	@Override
	public CellSpan createCell(int rowIndex, int colIndex) {
		ValueCell valueCell = new ValueCell(rowIndex,colIndex);
		// Cells created before setSettings is called get a null value.
		valueCell.setValue(this.settings);
		return valueCell;
	}
	
}
