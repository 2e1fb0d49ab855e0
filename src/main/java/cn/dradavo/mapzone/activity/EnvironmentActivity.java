/*
 * Edits the named preset variables kept in the EnvironmentStore that MapSettings returns, showing
 * one form cell per variable. The "添加" and "删除" menu items open dialogs whose callbacks change the
 * store, save it and rebuild the form. The store is wrapped again each time the activity resumes,
 * and the wrapper is both the record given to the form view and the object passed to deliver.
 */
package cn.dradavo.mapzone.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import cn.dradavo.mapzone.R;
import cn.dradavo.mapzone.dialog.DeleteFieldDialog;
import cn.dradavo.mapzone.dialog.EnvironmentVariableDialog;

import com.lorvetec.common.query.callback.FormDataCallback;
import com.lorvetec.common.excel.listener.ResultCallback;
import com.lorvetec.common.model.FormCell;
import com.lorvetec.common.model.FormModel;
import com.lorvetec.common.model.FormPage;
import com.lorvetec.common.model.RecordModel;
import com.lorvetec.common.formview.view.MzFormView;
import com.calvira.dradavo.base.MzTitleBarActivity;
import com.calvira.dradavo.base.model.AdjunctModel;
import com.calvira.dradavo.base.store.StoreJsonUtils;
import com.calvira.dradavo.common.EnvironmentStore;
import com.calvira.dradavo.common.EnvironmentVariable;
import com.calvira.dradavo.listener.ViewClickListener;
import com.calvira.dradavo.util.MapSettings;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class EnvironmentActivity extends MzTitleBarActivity implements	FormDataCallback {

	private MzFormView formView;
	private EnvironmentDataWrapper variableStore;
	// 按钮点击 listener
	private ViewClickListener itemClickListener = new ViewClickListener() {

		@Override
		public void onClick_try(View v) throws Exception {
			// The action is chosen from the button's text, so these strings must match the titles
			// given in setupButtons.
			if (v instanceof TextView) {
				String text = ((TextView) v).getText().toString();

				switch (text) {
				case "添加":
					showAddVariableDialog();
					break;
				case "删除":
					showDeleteVariablesDialog();
					break;
				}
			}
		}
	};

	private void showAddVariableDialog() {
		EnvironmentVariableDialog dialog = new EnvironmentVariableDialog(EnvironmentActivity.this);
		dialog.setListener(inputCallback);
		dialog.show();
	}

	// 单击删除
	private void showDeleteVariablesDialog() {
		DeleteFieldDialog dialog = new DeleteFieldDialog(EnvironmentActivity.this, variableStore.getVariables());
		dialog.setListener(selectionCallback);
		dialog.show();
	}

	private EnvironmentVariableDialog.VariableListener inputCallback = new EnvironmentVariableDialog.VariableListener() {

		@Override
		public boolean nameExists(String name) {
			// Lets the add dialog reject a name that is already stored.
			return variableStore.hasVariable(name);
		}

		@Override
		public void onAdd(String name, int type) {
			// A new variable gets the chosen type and name with an empty value.
			EnvironmentVariable variable = new EnvironmentVariable( //
					type, name, "");
			variableStore.addVariable(variable);
			variableStore.save();
			refreshForm();
		}

	};

	private DeleteFieldDialog.SelectionListener selectionCallback = new DeleteFieldDialog.SelectionListener() {

		@Override
		public void onConfirm(List<String> selection) {
			// An empty or null selection neither saves nor rebuilds the form.
			if (selection == null || selection.size() <= 0)
				return;

			for (String name : selection) {
				variableStore.removeVariable(name);
			}
			variableStore.save();
			refreshForm();
		}
	};

	private void setupButtons() {
		setTitle("预设值");
		addTextMenuItem("添加", itemClickListener);
		addTextMenuItem("删除", itemClickListener);
	}

	private void loadVariables() {
		MapSettings setting = MapSettings.getInstanceNoContext();
		EnvironmentStore store = setting.getSpatialReferenceManager();
		variableStore = new EnvironmentDataWrapper(store);
		refreshForm();
	}

	@Override
	protected void onCreate_try(Bundle savedInstanceState) {
		super.onCreate_try(savedInstanceState);
		setupButtons();
		setContentView(R.layout.activity_environment_variables_setting);
		formView = (MzFormView) contentView.findViewById(R.id.form_view_environment_variables_activity);
		// Passing this makes the activity the form's data source through deliver.
		formView.applyModel(this, false);
	}

	@Override
	protected void onResume_try() throws Exception {
		super.onResume_try();
		// Reloading on every resume wraps the store afresh and rebuilds the form from its current
		// variables.
		loadVariables();
	}

	private void refreshForm() {
		FormModel form = buildFormData(variableStore.getVariables());
		formView.applyForm(form, false);
		// Setting the data is posted to the UI thread, after the form layout has been applied.
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				formView.setData(variableStore);
			}
		});
	}

	@Override
	public void deliver(ResultCallback<RecordModel> callback) {
		callback.onSuccess(variableStore);
	}

	private FormModel buildFormData(List<EnvironmentVariable> variables) {
		List<FormCell> cells = new ArrayList<FormCell>();
		if (variables != null) {
			for (EnvironmentVariable variable : variables) {
				// The variable's name is passed twice, and a type 0 cell gets style 3.
				FormCell cell = new FormCell(variable.getType(), //
						variable.getName(), //
						variable.getName());
				if (cell.getType() == 0)
					cell.setStyle(3);
				cells.add(cell);
			}
		}
		FormModel formModel = new FormModel(cells);
		// 表单视图从表单所在的页取记录与样式
		new FormPage("预设值", "").addSection(formModel);
		return formModel;
	}

	/**
	 * Lets an EnvironmentStore serve as a form record by passing values, saving and variable
	 * changes through to it; the id, table id, value name and adjunct model are always null.
	 */
	protected static class EnvironmentDataWrapper implements RecordModel {

		private EnvironmentStore store;

		public EnvironmentDataWrapper(EnvironmentStore store) {
			this.store = store;
		}

		public boolean hasVariable(String name) {
			return store.hasVariable(name);
		}

		public List<EnvironmentVariable> getVariables() {
			return store.getVariables();
		}

		@Override
		public String getValue(String key) {
			return store.getValue(key);
		}

		@Override
		public boolean save() {
			return store.save();
		}

		@Override
		public boolean setValue(String key, String value) {
			return store.setValue(key, value);
		}

		public void addVariable(EnvironmentVariable variable) {
			store.addVariable(variable);
		}

		public void removeVariable(String name) {
			store.remove(name);
		}

		@Override
		public JSONObject toJson() {
			JSONObject json = StoreJsonUtils.toJson(this);
			return json;
		}

		@Override
		public String getValueName(String key) {
			return null;
		}

		@Override
		public AdjunctModel getAdjunctModel() {
			return null;
		}

		@Override
		public String getId() {
			return null;
		}

		@Override
		public String getTableId() {
			return null;
		}
	}
}
