/*
 * Abstract FormHost that fills in the optional hooks, so a subclass only writes the form-specific
 * methods. File callbacks, view creation, version, read-only and key-support answers each pass
 * this host to the matching static method of FormHostDefaults. Cell height and cell focus go to
 * CellViewUtils, again with this host passed in. Subclasses must still supply resolveForm and the
 * lookups FormHost leaves abstract. FormRegistry stores hosts of this type and returns them by
 * key.
 */
package com.lorvetec.common.binding;

import android.content.Context;
import android.view.View;

import com.lorvetec.common.excel.listener.FieldResolver;
import com.lorvetec.common.model.FormCell;
import com.lorvetec.common.model.RecordModel;
import com.lorvetec.common.formview.view.CellView;
import com.lorvetec.common.formview.view.CellViewUtils;
import com.calvira.dradavo.base.store.RecordStore;
import com.calvira.dradavo.base.model.AdjunctFileInfo;
import com.calvira.dradavo.listener.ResultCallback;

import java.util.List;

@Deprecated
public abstract class BaseFormHost implements FormHost {

	@Override
	public int getVersion() {
		// Returns whatever FormHostDefaults gives, which is 0 there; override to report another
		// version.
		return FormHostDefaults.getVersion(this);
	}

	@Override
	public int getCellHeight(Context context, FormCell field) {
		return CellViewUtils.getCellState(this, context, field);
	}

	@Override
	public void onFileAdded(Context context, AdjunctFileInfo file, RecordStore record) {
		FormHostDefaults.onFileAdded(this, context, file, record);
	}

	@Override
	public void onFilesAdded(Context context, RecordStore itemKey, List<AdjunctFileInfo> files) {
		FormHostDefaults.onFilesAdded(this, context, itemKey, files);
	}

	@Override
	public void confirmFilesAdded(Context context, RecordStore itemKey, List<AdjunctFileInfo> files, ResultCallback<Boolean> resultCallback) {
		FormHostDefaults.confirmFilesAdded(this, context, itemKey, files, resultCallback);
	}

	@Override
	public void onViewCreated(View view) {
		FormHostDefaults.onViewCreated(this, view);
	}

	@Override
	public void onFileChanged(RecordStore context, AdjunctFileInfo file) {
		FormHostDefaults.onFileChanged(this, context, file);
	}

	public abstract void resolveForm(String keyName, FieldResolver resolver);

	@Override
	public boolean onCellFocus(CellView cellView, FormCell field, RecordModel form) {
		// The result comes straight from CellViewUtils, with this host passed so the utility can
		// call back into it.
		return CellViewUtils.applyCellValue(this, cellView, field, form);
	}

	@Override
	public boolean isReadOnly() {
		return FormHostDefaults.isReadOnly(this);
	}

	@Override
	public boolean isSupported(String key) {
		return FormHostDefaults.isSupported(this, key);
	}
}
