/*
 * Adapter that lets a plain FormHost be stored where a BaseFormHost is expected;
 * FormRegistry.registerHost wraps each non-null host it is given in one. Form lookups, validation,
 * cell view creation and binding, change notifications and cell clicks are forwarded unchanged to
 * the wrapped host. Version, read-only, key support, file callbacks, view creation, cell height
 * and focus are not forwarded: they run the inherited BaseFormHost code and answer with
 * FormHostDefaults and CellViewUtils, even when the wrapped host implements them differently.
 */
package com.lorvetec.common.binding;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import com.lorvetec.common.excel.listener.FieldResolver;
import com.lorvetec.common.model.FormCell;
import com.lorvetec.common.model.RecordModel;
import com.lorvetec.common.query.callback.FormDataCallback;
import com.lorvetec.common.query.callback.FormView;
import com.lorvetec.common.form.Option;
import com.lorvetec.common.form.FormHandler;
import com.lorvetec.common.formview.view.MzFormView;

import java.util.List;

public class DelegatingFormHost extends BaseFormHost {

	/**
	 * Set once by the constructor and not checked for null here, so every forwarded call relies on
	 * it being non-null.
	 */
	private FormHost host;

	public DelegatingFormHost(FormHost host) {
		this.host = host;
	}

	/**
	 * Does nothing; the wrapped host is not consulted.
	 */
	@Override
	public void resolveForm(String keyName, FieldResolver resolver) {
	}

	@Override
	public RecordModel getViewState(String keyName, String name2) {
		return host.getViewState(keyName, name2);
	}

	@Override
	public FormDataCallback getFormService(String keyName, String dataKey) {
		return host.getFormService(keyName, dataKey);
	}

	@Override
	public String getCodeName(String name2) {
		return host.getCodeName(name2);
	}

	@Override
	public boolean isValid(RecordModel state) {
		return host.isValid(state);
	}

	@Override
	public boolean onFieldChanging(FormView formView, String itemKey, String tableName) {
		return host.onFieldChanging(formView, itemKey, tableName);
	}

	@Override
	public FormHandler getFormSettings() {
		return host.getFormSettings();
	}

	@Override
	public View createCellView(Context context, ViewGroup parent, FormCell field) {
		return host.createCellView(context, parent, field);
	}

	@Override
	public void bindCellView(View view, FormCell field, RecordModel state) {
		host.bindCellView(view, field, state);
	}

	@Override
	public void onFieldChanged(FormView formView, String itemKey, String tableName) {
		host.onFieldChanged(formView, itemKey, tableName);
	}

	@Override
	public void onRecordChanged(FormView formView, RecordModel form) {
		host.onRecordChanged(formView, form);
	}

	@Override
	public List<Option> getFieldsFor(String itemKey) {
		return host.getFieldsFor(itemKey);
	}

	@Override
	public boolean handleCellClick(MzFormView view, Option field) {
		return host.handleCellClick(view, field);
	}

}
