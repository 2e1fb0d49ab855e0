/*
 * Contract between a dynamic split bar and its host. DynamicSplitBarCellView reads
 * isAddFieldVisible and canImportTemplate to set its buttons' visibility, and calls onAddField or
 * onImportTemplate on clicks. The remaining methods cover field checks, template loading through a
 * callback, and split-cell labels.
 */
package com.lorvetec.common.formview.view;

import android.content.Context;

import com.lorvetec.common.data.listener.DataCallback;
import com.lorvetec.common.form.FormTemplate;
import com.lorvetec.common.form.LabelItem;
import com.calvira.dradavo.listener.ResultCallback;

import java.util.List;

public interface DynamicCellListener {
    boolean isAddFieldVisible();

    boolean canAddField();

    boolean canImportTemplate();

    void onAddField(Context context);

    void onImportTemplate(Context context);

    boolean checkField(Context context, String data);

    boolean validateField(Context context, String data, int dataType, ResultCallback callback);

    void loadTemplate(Context context, DataCallback<List<FormTemplate>> callback);

    List<LabelItem> getSplitCells(Context context);
}
