/*
 * Lets callers queue cell updates and redraw a form view; UniFormView implements it.
 */
package com.draderio.mapzone.uniform.view;

import java.util.ArrayList;

import com.draderio.grid.cell.Cell;

public interface UniFormController {

	void addCell(Cell cell);

	void refresh();

	void updateCells(ArrayList<String> cellNames, int itemIndex);

}
