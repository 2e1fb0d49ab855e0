/*
 * Callbacks for view creation, clicks, text and selection changes, plus yes/no queries on whether
 * a cell is valid, accepts a given value or is editable.
 */
package com.draderio.mapzone.uniform.view;

import android.view.View;

import com.draderio.grid.cell.Cell;
import com.draderio.grid.cell.IndexedCell;
import com.draderio.grid.cell.LayoutCell;
import com.draderio.celledit.CategoryPanelBase;
import com.draderio.strings.BasePanelFragment;

public interface UniFormListener {
	void onCellViewCreated(Cell cell, View view);

	/**
	 * UniFormView calls this when a label is clicked, not when it is created.
	 */
	void onLabelViewCreated(LayoutCell cell, View view);

	void onSelectionChanged(CategoryPanelBase panel);

	void onRecordChanged(BasePanelFragment basePanelFragment);

	boolean validateCell(IndexedCell indexedCell);

	boolean validateCellValue(IndexedCell indexedCell, String string);

	void onCellClicked(IndexedCell indexedCell);

	void onCellTextChanged(Cell cell, String string);

	boolean isCellEditable(IndexedCell indexedCell);

}
