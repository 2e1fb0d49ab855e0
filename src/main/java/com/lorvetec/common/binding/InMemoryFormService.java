/*
 * Form service that keeps labels and templates in two lists inside this instance and talks to no
 * backend. Loads answer at once through their callbacks, handing back the stored lists themselves
 * rather than copies, and a fresh empty MapRecord for any record request. addLabel and
 * createTemplate append to those lists, so later loads see the new entries; everything held is
 * lost with the instance. Upload, download, search and delete are reported as unsupported, and the
 * cell-listener hooks do nothing.
 */
package com.lorvetec.common.binding;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.FragmentActivity;

import com.lorvetec.common.data.listener.DataCallback;
import com.lorvetec.common.excel.listener.FieldResolver;
import com.lorvetec.common.model.FormCell;
import com.lorvetec.common.model.MapRecord;
import com.lorvetec.common.model.RecordModel;
import com.lorvetec.common.query.callback.FormView;
import com.lorvetec.common.form.FormTemplate;
import com.lorvetec.common.form.LabelItem;
import com.calvira.dradavo.listener.ResultCallback;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class InMemoryFormService extends BaseFormService {

	private List<LabelItem> labels = new ArrayList<LabelItem>();
	private List<FormTemplate> templates = new ArrayList<FormTemplate>();

	@Override
	public boolean supportsUpload() {
		return false;
	}

	@Override
	public boolean supportsDownload() {
		return false;
	}

	@Override
	public boolean supportsSearch() {
		return false;
	}

	@Override
	public boolean supportsDelete() {
		return false;
	}

	@Override
	public String getCodeName(String item) {
		// Returns the same constant for every input.
		return "8420D5B1-4674-475B-909D-D88F7CB9B84A";
	}

	@Override
	public void openForm(FragmentActivity activity, String keyName, RecordModel record, FieldResolver resolver) {
	}

	@Override
	public void onRecordChanged(FormView view, RecordModel records) {

	}

	@Override
	public void onFieldChanged(FormView view, String keyName, String tableName) {

	}

	@Override
	public View createCellView(Context context, ViewGroup parent, FormCell field) {
		// No view is created; callers receive null.
		return null;
	}

	@Override
	public void bindCellView(View view, FormCell field, RecordModel state) {
	}

	@Override
	public void loadFormRecord(String tableName, String alias, DataCallback<RecordModel> form) {
		// Ignores both keys; each call gets a new, empty record.
		form.onSuccess(new MapRecord());
	}

	@Override
	public void loadLabels(String keyValue, String callback, DataCallback<List<LabelItem>> callback1) {
		callback1.onSuccess(labels);
	}

	@Override
	public void loadTemplates(String model, String myModel, DataCallback<List<FormTemplate>> callback) {
		callback.onSuccess(templates);
	}

	@Override
	public boolean onFieldChanging(FormView itemKey, String objectId, String tableName) {
		return false;
	}

	@Override
	public boolean canSelectLabel(Context context, LabelItem selectedLabel, FormCell record) {
		return false;
	}

	@Override
	public boolean addLabel(Context context, String label, String record, String message, ResultCallback<Boolean> form) {
		// Every label is stored with this empty id, so all labels added here share it.
		String myLabelId = "";

		labels.add(new LabelItem(label, record, myLabelId, message));
		form.dispatch(0, "", true);
		return true;
	}

	@Override
	public void createTemplate(String label, String dataGroup, List<FormCell> selectedGroup, ResultCallback<String> callback) {
		// Each template gets a random UUID as its id, yet the callback still receives an empty
		// string rather than that id.
		String id = UUID.randomUUID().toString();
		FormTemplate t = new FormTemplate(id, label, "", dataGroup, 0);
		t.setFields(selectedGroup);
		templates.add(t);
		callback.dispatch(0, "", "");
	}

}
