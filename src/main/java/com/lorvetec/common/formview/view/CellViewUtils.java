/*
 * Static helpers that take a cell listener, a form cell and a record; applyCellValue always
 * returns false and getCellState always returns 0, whatever arguments they get.
 */
package com.lorvetec.common.formview.view;

import android.content.Context;

import com.lorvetec.common.model.FormCell;
import com.lorvetec.common.model.RecordModel;

public final class CellViewUtils {

	public static boolean applyCellValue(MzFormView.CellListener cellListener, CellView cellView, FormCell cell, RecordModel recordModel) {
		return false;
	}

	public static int getCellState(MzFormView.CellListener cellViewListener, Context context, FormCell cell) {
		return 0;
	}

}
