/*
 * Contract a form host fulfils on top of the cell listener: supplying view state and data
 * callbacks by key, code names, record validation, form settings and field options, plus handling
 * cell clicks and attachment events. An implementation can extend BaseFormHost to take the
 * defaults for files, version, read-only and key support. It can also be passed to
 * FormRegistry.registerHost, which wraps it in a DelegatingFormHost.
 */
package com.lorvetec.common.binding;

import android.content.Context;
import android.view.View;

import com.lorvetec.common.model.RecordModel;
import com.lorvetec.common.query.callback.FormDataCallback;
import com.lorvetec.common.form.Option;
import com.lorvetec.common.form.FormHandler;
import com.lorvetec.common.formview.view.MzFormView;
import com.calvira.dradavo.base.store.RecordStore;
import com.calvira.dradavo.base.model.AdjunctFileInfo;
import com.calvira.dradavo.listener.ResultCallback;

import java.util.List;

public interface FormHost extends MzFormView.CellListener {

	public RecordModel getViewState(String name, String keyName);

	public FormDataCallback getFormService(String keyName, String dataKey);

	public String getCodeName(String tag);

	public boolean isValid(RecordModel state);

	public FormHandler getFormSettings();

	public List<Option> getFieldsFor(String itemKey);

	public boolean isReadOnly();

	public boolean isSupported(String key);

	public boolean handleCellClick(MzFormView mzFormView, Option field);

	public void onFileAdded(Context context, AdjunctFileInfo file, RecordStore itemKey);

	public void onFilesAdded(Context context, RecordStore itemKey, List<AdjunctFileInfo> files);

	/**
	 * The answer is delivered through the callback; the default implementation answers false.
	 */
	public void confirmFilesAdded(Context context, RecordStore states, List<AdjunctFileInfo> newList, ResultCallback<Boolean> state);

	public int getVersion();

	public void onViewCreated(View view);

	public void onFileChanged(RecordStore context, AdjunctFileInfo f);

}
