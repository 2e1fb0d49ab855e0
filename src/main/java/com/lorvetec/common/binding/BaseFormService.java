/*
 * Base for per-form data services: loading templates, labels and records, creating templates and
 * labels, opening a form, and reporting whether upload, download, search and delete are available.
 * Results come back through DataCallback or ResultCallback rather than return values, so an
 * implementation may answer at once or later. FormRegistry returns a service by form id, falling
 * back to a default one. As a cell listener the service also handles cell height and focus, both
 * handed to CellViewUtils with this service as the listener.
 */
package com.lorvetec.common.binding;

import android.content.Context;

import androidx.fragment.app.FragmentActivity;

import com.lorvetec.common.data.listener.DataCallback;
import com.lorvetec.common.excel.listener.FieldResolver;
import com.lorvetec.common.model.FormCell;
import com.lorvetec.common.model.FormPage;
import com.lorvetec.common.model.RecordModel;
import com.lorvetec.common.form.FormTemplate;
import com.lorvetec.common.form.LabelItem;
import com.lorvetec.common.formview.view.CellView;
import com.lorvetec.common.formview.view.CellViewUtils;
import com.lorvetec.common.formview.view.MzFormView;
import com.calvira.dradavo.listener.ResultCallback;

import java.util.List;

public abstract class BaseFormService implements MzFormView.CellListener {

	public abstract void loadTemplates(String itemKey, String objectId, DataCallback<List<FormTemplate>> callback);

	public abstract boolean supportsDelete();

	public abstract void loadFormRecord(String tableKey, String alias, DataCallback<RecordModel> form);

	public abstract boolean canSelectLabel(Context context, LabelItem label, FormCell field);

	public abstract void loadLabels(String name, String callback, DataCallback<List<LabelItem>> callback1);

	public abstract void openForm(FragmentActivity activity, String tag, RecordModel state, FieldResolver resolver);

	public abstract void createTemplate(String tag, String label, List<FormCell> path, ResultCallback<String> callback);

	public abstract String getCodeName(String name);

	public abstract boolean supportsUpload();

	public abstract boolean supportsSearch();

	/**
	 * No-op hook; subclasses that need to fill a page from a record override it.
	 */
	public void bindPage(FormPage page, RecordModel f, FieldResolver resolver) {

	}

	public abstract boolean supportsDownload();

	/**
	 * Optional hook, called when the project closes. The default holds nothing open.
	 */
	public void close() {
	}

	public abstract boolean addLabel(Context context, String name, String label, String field, ResultCallback<Boolean> resultCallback);

	@Override
	public int getCellHeight(Context context, FormCell cell) {
		return CellViewUtils.getCellState(this, context, cell);
	}

	@Override
	public boolean onCellFocus(CellView cellView, FormCell field, RecordModel form) {
		// Same delegation as getCellHeight: the answer is whatever CellViewUtils decides for this
		// service, field and record.
		return CellViewUtils.applyCellValue(this, cellView, field, form);
	}

}
