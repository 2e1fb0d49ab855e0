/*
 * Host contract for form cells, covering cell height, view creation, binding a view to a record,
 * validity checks, per-field error state keyed by layer name and field, and a read-only flag.
 */
package com.lorvetec.common.formview.view;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import com.lorvetec.common.model.FormCell;
import com.lorvetec.common.model.RecordModel;

public interface FormViewListener {
    int getCellHeight(Context context, FormCell cell);

    View createCellView(Context context, ViewGroup parent, FormCell cell);

    void bindCellView(View view, FormCell cell, RecordModel dataRow);

    boolean isCellValid(CellView cv);

    boolean hasError(String layerName, String field);

    void setError(String layerName, String field);

    boolean isReadOnly();

    boolean isErrorHidden(String layerName, String field);
}
