/*
 * Provides a form row for defining a new field: a name edit, a type spinner, and save and delete
 * icons. It uses its own layout, skips the base initViews, and binds its widgets in bindViews once
 * the super constructor returns. Edits are written straight into the bound cell: the name becomes
 * the title, and the spinner position is mapped to a type code stored as the state. Saving checks
 * for a non-empty, unique name and a chosen type, then asks the DynamicCellListener to create the
 * field. A non-negative result removes this entry row from the form and reloads it.
 * setDependencies must run before saving or deleting, since both use formPresenter.
 */
package com.lorvetec.common.formview.view;

import android.content.Context;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.lorvetec.common.R;
import com.lorvetec.common.query.callback.FormView;
import com.lorvetec.common.model.FormCell;
import com.calvira.dradavo.listener.ResultCallback;

/**
 * 字段新增中的结构字段输入项（只作为新增字段和删除字段的入口）
 * 
 */
public class CreateFieldCellView extends CellView {
	private EditText nameEdit;
	private Spinner typeSpinner;
	private FormView formPresenter;
	private DynamicCellListener creator;

	public CreateFieldCellView(Context context, int layoutId) {
		super(context, 1, layoutId);
		// Binding happens here rather than in initViews because clickListener is a field
		// initializer, which only runs after the super constructor returns.
		bindViews();
	}

	@Override
	public void initViews(Context context) {
	}

	@Override
	protected int getLayoutId() {
		return R.layout.view_create_field_cell_view_layout;
	}

	@Override
	public void setCell(FormCell cell) {
		super.setCell(cell);
		{
			nameEdit.setText(cell.getTitle());
			// Converts the stored type code back to a spinner row. Selecting a row can fire
			// onItemSelected, which writes the mapped code back to the cell.
			typeSpinner.setSelection(toSpinnerPosition(cell.getState()),true);
		}
	}

	/**
	 * 关联父Form
	 */
	public void setDependencies(FormView formPresenter, DynamicCellListener dynamicCreator) {
		this.formPresenter = formPresenter;
		creator = dynamicCreator;
	}

	private OnClickListener clickListener = new OnClickListener() {
		@Override
		public void onClick(View view) {
			int viewId = view.getId();
			if (viewId == R.id.im_delete_field_cell_view) {
				deleteField();
			} else if (viewId == R.id.im_save_field_icon_cell_view) {
				saveField();
			}
		}
	};

	private void deleteField() {
		InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
		// Closes the soft keyboard before the form reload removes this row.
		imm.hideSoftInputFromWindow(nameEdit.getWindowToken(), 0);
		String dataKey = cell.getDataKey();
		// The field is found by the entry cell's data key, then the whole form is reloaded to drop
		// this row.
		formPresenter.getForm().removeField(dataKey);
		// 关闭新增模式
		formPresenter.reloadForm();
	}

	private void bindViews() {
		nameEdit = (EditText) findViewById(R.id.et_field_name_cell_view);
		typeSpinner = (Spinner) findViewById(R.id.sp_field_type_cell_view);
		ImageView saveButton = (ImageView) findViewById(R.id.im_save_field_icon_cell_view);
		ImageView deleteButton = (ImageView) findViewById(R.id.im_delete_field_cell_view);
		saveButton.setOnClickListener(clickListener);
		deleteButton.setOnClickListener(clickListener);
		nameEdit.addTextChangedListener(new TextWatcher()
		{
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				String text = s.toString();
				// 设置标题
				cell.setTitle(text);
			}
		});
		typeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				int stype;
				// Maps spinner rows to type codes: 1 to 0, 2 to 3, 3 to 8, and row 0 or anything
				// else to -1. saveField reads -1 as "no type chosen".
				switch (position) {
				case 1:
					stype = 0;
					break;
				case 2:
					stype = 3;
					break;
				case 3:
					stype = 8;
					break;
				default:
					stype = -1;
					break;
				}
				cell.setState(stype);
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {

			}
		});
		this.nameEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView textViewm, int action, KeyEvent keyEvent) {
				// The keyboard's Next action saves the field, just like the save icon.
				if (action == EditorInfo.IME_ACTION_NEXT) {
					saveField();
					return true;
				}
				return false;
			}
		});
	}

	/**
	 * 保存字段
	 */
	private void saveField() {
		// Uses the title that the name watcher keeps in sync with the edit text.
		String name = cell.getTitle();// 字段名
		if (TextUtils.isEmpty(name)) {
			Toast.makeText(getContext(), "请填写字段名称", Toast.LENGTH_SHORT).show();
			return;
		} else if (isNameDuplicated(name)) {
			Toast.makeText(getContext(), "字段名称不允许重复。", Toast.LENGTH_SHORT).show();
			return;
		}
		int type = cell.getState();
		if (type < 0) {
			Toast.makeText(getContext(), "请选择字段类型", Toast.LENGTH_SHORT).show();
			return;
		}
		createField(name, type, new ResultCallback() {
			@Override
			protected void onResult(int status, String s, Object o) throws Exception {
				// A non-negative status means success, so the temporary entry row is removed and
				// the form reloaded.
				if (status >= 0) {
					// 保存成功后移除此输入项
					deleteField();
				}
			}
		});
	}

	/**
	 * 创建字段
	 * 
	 * @param name
	 *            字段名
	 * @param type
	 *            数据类型
	 * @param callback
	 *            保存结果回调
	 */
	private void createField(String name, int type, ResultCallback callback) {
		// With no creator set, nothing happens and the callback never fires.
		if (creator != null) {
			creator.validateField(getContext(), name, type,
					callback);
		}
	}

	/**
	 * 字段重复检查
	 */
	private boolean isNameDuplicated(String name) {
		for (FormCell cell : formPresenter.getForm().getFields()) {
			// Fields of type 100 are ignored in the check.
			if (100 == cell.getType()) {
				continue;
			}
			// The new name is compared to every other field's data key without regard to case, so
			// "Name" clashes with a key "name".
			if (cell.getDataKey().equalsIgnoreCase(name)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * 将属性类型转换为Spinner位置
	 * 
	 * @param state
	 *            属性类型
	 * @return spinner位置
	 */
	private int toSpinnerPosition(int state) {
		int position = 0;
		switch (state) {
		case 0:
			position = 1;
			break;
		case 3:
			position = 2;
			break;
		case 8:
			position = 3;
			break;
		default:
			position = 0;
			break;
		}
		return position;
	}

}
