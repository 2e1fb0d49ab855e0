/*
 * Builds one row of an advanced query: a field spinner, a value spinner or a min/max pair, and an
 * add/delete button. Field choices, value options and adding or removing rows come from the
 * QueryDataSource. Picking a field runs onFieldSelected, which switches the value widget by field
 * type and applies any values that applyCondition left pending. getFilter turns the row into a
 * where-clause fragment with single quotes doubled. toString gives display text that
 * applyCondition can parse back. Position 0 of the field list counts as no field chosen.
 */
package cn.dradavo.mapzone.query;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Spinner;

import cn.dradavo.mapzone.R;

import com.draderio.dictcache.DictNode;
import com.draderio.layer.config.FieldDefinition;
import com.calvira.dradavo.listener.ItemSelectedListener;
import com.calvira.dradavo.listener.ViewClickListener;

import java.math.BigDecimal;
import java.util.ArrayList;

public class AdvancedConditionView extends LinearLayout {

	/**
	 * Shared by every instance. It holds the single prompt item shown whenever the value spinner
	 * is reset, so no real value can be picked from it.
	 */
	private static final ArrayList<DictNode> defaultOptions = new ArrayList<DictNode>() {
		{
			add(new DictNode("--请选择--", "", ""));
		}
	};

	private final QueryDataSource listener;


	public RelativeLayout actionButton;
	public Spinner fieldSpinner;
	public ImageView actionIcon;
	public Spinner valueSpinner;
	private ImageView valueIcon;
	private LinearLayout valueLayout;

	// 0 默认下拉（仅提示项） 1 下拉选择取值 2 数值区间输入
	private int viewMode = 0;
	// 按钮类型：1 添加 2 删除
	private int actionType = 1;
	/**
	 * Values parsed by applyCondition that can only be applied once onFieldSelected has loaded the
	 * options or range boxes for the field; each is set to null after it is used.
	 */
	private String pendingValue;
	private String pendingMin;
	private String pendingMax;
	private EditText minEdit;
	private EditText maxEdit;
	private String fieldName;

	public ArrayList<FieldDefinition> fieldList;
	/**
	 * Kept in step with the field spinner by its selection listener; 0 means the placeholder
	 * field.
	 */
	public int selectedFieldIndex;
	/**
	 * Options for the current dictionary field: the prompt is at index 0 and the blank-value entry
	 * at index 1, matching the value spinner's positions.
	 */
	private ArrayList<DictNode> valueOptions;

	private final View rootView;

	public AdvancedConditionView(Context context, ViewGroup parent, QueryDataSource listener) {
		super(context);

		this.listener = listener;
		final float scale = context.getResources().getDisplayMetrics().density;
		// Inflated without attaching, so that addView below adds the row to this layout exactly
		// once.
		rootView = LayoutInflater.from(context).inflate(R.layout.item_select_advanced, parent, false);
		bindViews(rootView);
		setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
		addView(rootView);
	}

	/**
	 * Selects the field whose display text equals the trimmed name, so "Area " selects the entry
	 * shown as "Area". With no match the spinner keeps its current selection.
	 */
	private void setField(String field) {

		field = field.trim();
		for (int i = 0, size = fieldList.size(); i < size; i++) {
			FieldDefinition f = fieldList.get(i);

			if (f.toString().equals(field)) {
				fieldSpinner.setSelection(i);
				break;
			}
		}
	}

	public String getFieldName() {
		return fieldName;
	}


	/**
	 * Returns "" for an add-type row with no field, the incomplete marker "填写不完整" when the row
	 * cannot be used, or a clause. For example, numeric field F with min 5 and a blank max gives
	 * "F >= 5". Dictionary code O'K gives "F = 'O''K'". The blank-value entry gives a check for
	 * null or empty.
	 */
	public String getFilter() {

		// A delete-type row with no field counts as incomplete, while an add-type row with no
		// field contributes nothing.
		if (this.selectedFieldIndex == 0) {
			if (actionType != 1) {
				return "填写不完整";
			}
			return "";
		}

		FieldDefinition field = fieldList.get(this.selectedFieldIndex);

		String condition = "填写不完整";
		if (field.isNumeric()) {
			String max = maxEdit.getText().toString();
			String min = minEdit.getText().toString();
			condition = buildBetweenClause(min, max, field.fieldName);
			if (TextUtils.isEmpty(condition)) {
				condition = "填写不完整";
			}
		} else if (field.isDictionary()) {
			int selection = valueSpinner.getSelectedItemPosition();
			if (selection != 0) {
				DictNode selectedValue = valueOptions.get(selection);
				// The code "null" belongs to the "未填写" entry inserted by onFieldSelected, so it
				// tests for an unset value rather than matching a literal.
				if (selectedValue.code.equals("null")) {
					condition = "( " + field.fieldName + "  is  null  or  " + field.fieldName + " = '' )";
				} else {
					condition = field.fieldName + " = '" + quoteLiteral(selectedValue.code) + "'";
				}
			}
		} else {
			// 单值字段
			String value = valueSpinner.getSelectedItem().toString();
			if (!"--请选择--".equals(value)) {
				condition = field.fieldName + " = '" + quoteLiteral(value) + "'";
			}
		}
		if ("--请选择--".equals(condition)  && actionType == 1) {
			return "";
		}
		return condition;
	}

	/**
	 * Swaps the icon only when the type changes. onActionClicked reads actionType to decide
	 * between adding a row and removing this one.
	 */
	public void setActionType(int type) {
		if (this.actionType == type) {
			return;
		}
		this.actionType = type;
		if (type == 1) {
			actionIcon.setImageResource(R.drawable.ic_query_condition_add);
		} else {
			actionIcon.setImageResource(R.drawable.ic_query_condition_delete);
		}
	}

	/**
	 * Gives the display form that applyCondition parses back. Numeric ranges come out as "5 <= F
	 * <= 10", "F >= 5" or "F <= 10". Dictionary and plain values come out as "F = 'text'", using
	 * display names rather than codes.
	 */
	@Override
	public String toString() {
		String condition = "";

		if (this.actionType == 1 && selectedFieldIndex == 0) {
			return condition;
		}

		FieldDefinition field = fieldList.get(selectedFieldIndex);

		if (field.isNumeric()) {
			String max = maxEdit.getText().toString();
			String min = minEdit.getText().toString();
			condition = buildCondition(field, min, max);

		} else if (field.isDictionary()) {
			int selection = valueSpinner.getSelectedItemPosition();
			if (selection != 0) {
				DictNode selectedValue = valueOptions.get(selection);
				condition = field.toString() + " = '" + selectedValue.toString() + "'";
			}

		} else {
			// 单值字段
			String value = valueSpinner.getSelectedItem().toString();
			if (!"--请选择--".equals(value)) {
				condition = field.toString() + " = '" + value + "'";
			}
		}
		return condition;
	}

	/**
	 * Finds the child views, fills the field spinner from listener.getFields and wires the
	 * listeners. fieldList is assigned before the adapter is set because the selection listener
	 * indexes into it.
	 */
	private void bindViews(View view) {
		fieldSpinner = (Spinner) view.findViewById(R.id.sp_field_item_advanced_select);
		fieldList = listener.getFields();
		ArrayAdapter fieldAdapter = new ArrayAdapter<FieldDefinition>(getContext(), R.layout.item_spinner_query, fieldList);
		fieldAdapter.setDropDownViewResource(R.layout.item_spinner_query);
		fieldSpinner.setAdapter(fieldAdapter);
		fieldSpinner.setOnItemSelectedListener(new ItemSelectedListener() {
			@Override
			public void onItemSelectedTry(AdapterView<?> adapterView, View view, int position, long l) {
				selectedFieldIndex = position;

				if (position == 0) {
					// 未选择字段，恢复默认下拉
					setViewMode(0);

				} else {
					// 字段列表，重新加载内容
					onFieldSelected(position);
				}
			}

			@Override
			public void onNothingSelectedTry(AdapterView<?> adapterView) {
			}
		});

		actionButton = (RelativeLayout) view.findViewById(R.id.rl_action_item_advanced_select);
		actionIcon = (ImageView) view.findViewById(R.id.im_action_item_advanced_select);
		actionButton.setOnClickListener(new ViewClickListener() {
			@Override
			public void onClick_try(View v) throws Exception {
				onActionClicked();
			}
		});

		valueSpinner = (Spinner) view.findViewById(R.id.sp_value_item_advanced_select);
		valueIcon = (ImageView) view.findViewById(R.id.iv_item_advanced_select);
		resetValueSpinner();
		valueLayout = (LinearLayout) view.findViewById(R.id.ll_value_item_advanced_select);
		minEdit = (EditText) valueLayout.findViewById(R.id.et_min_value_item_advanced_select);
		maxEdit = (EditText) valueLayout.findViewById(R.id.et_max_value_item_advanced_select);

		valueSpinner.setOnItemSelectedListener(new ItemSelectedListener() {
			@Override
			public void onItemSelectedTry(AdapterView<?> parent, View view, int position, long id) {
				// Only dictionary entries with a non-empty code are reported, so prompt items and
				// plain string values never reach setFieldValue.
				Object item = parent.getItemAtPosition(position);
				if (item instanceof DictNode) {
					DictNode o = (DictNode) item;

					if (TextUtils.isEmpty(o.code)) {
						return;
					}
					if (listener != null) {
						listener.setFieldValue(fieldList.get(selectedFieldIndex), o.code);
					}
				}
			}

			@Override
			public void onNothingSelectedTry(AdapterView<?> adapterView) {
			}
		});
	}

	/**
	 * Returns whatever the data source reports for removing this row or appending a new one.
	 */
	private boolean onActionClicked() {
		if (this.actionType == 2) {
			return listener.removeConditionView(this);
		}
		return listener.addNextCondition();

	}

	/**
	 * Returns false and does nothing when the mode is unchanged. Mode 2 shows the min/max boxes.
	 * Modes 0 and 1 show the spinner, and mode 0 also resets it to the prompt only.
	 */
	public boolean setViewMode(int type) {
		if (viewMode == type) {
			return false;
		}

		viewMode = type;
		if (type == 2) {
			// 区间输入模式
			valueLayout.setVisibility(View.VISIBLE);
			valueSpinner.setVisibility(View.GONE);
			valueIcon.setVisibility(View.GONE);

		} else {
			// 下拉选择模式
			if (type == 0) {
				resetValueSpinner();
			}
			valueLayout.setVisibility(View.GONE);
			valueSpinner.setVisibility(View.VISIBLE);
			valueIcon.setVisibility(View.VISIBLE);
		}
		return true;
	}

	private void resetValueSpinner() {
		ArrayAdapter valueAdapter = new ArrayAdapter<DictNode>(getContext(), R.layout.item_spinner_query, defaultOptions);
		valueAdapter.setDropDownViewResource(R.layout.item_spinner_query);
		valueSpinner.setAdapter(valueAdapter);
	}

	/*
	 * 切换字段的时候变化
	 */
	public void onFieldSelected(int position) {

		// Numeric fields switch to range input and copy any pending min and max into the boxes.
		// Other fields get a spinner: dictionary fields get code-based options, plain fields get
		// value names. A pending value is then selected by display text or by code.
		FieldDefinition field = fieldList.get(position);

		this.fieldName = field.fieldName;

		int viewMode = 0;
		if (field.isNumeric()) {
			viewMode = 2;

			setViewMode(viewMode);
			if (!TextUtils.isEmpty(pendingMax + pendingMin)) {
				minEdit.setText(pendingMin);
				maxEdit.setText(pendingMax);
				pendingMin = null;
				pendingMax = null;
			}
			return;
		} else {
			viewMode = 1;
		}
		setViewMode(viewMode);

		// 根据字段类型切换
		if (field.isDictionary()) {
			// 字典字段，加载全部选项
			valueOptions = listener.getOptions(field);

			// The prompt goes at index 0 and the blank-value entry at index 1, which is why
			// getFilter treats position 0 as unselected and code "null" specially. These inserts
			// change the list the data source returned.
			valueOptions.add(0, new DictNode("--请选择--", "", "--请选择--"));
			valueOptions.add(1, new DictNode("未填写", "null", "未填写"));

			ArrayAdapter adapter = new ArrayAdapter<DictNode>(getContext(), R.layout.item_spinner_query, valueOptions);
			adapter.setDropDownViewResource(R.layout.item_spinner_query);
			valueSpinner.setAdapter(adapter);
			if (!TextUtils.isEmpty(pendingValue)) {

				for (int i = 0, size = valueOptions.size(); i < size; i++) {
					DictNode n = valueOptions.get(i);
					if (n.toString().equals(pendingValue) || n.code.equals(pendingValue)) {
						valueSpinner.setSelection(i, true);
						break;
					}
				}
				pendingValue = null;
			}

		} else {
			// 非字典字段，加载该字段的取值列表
			ArrayList<String> options = listener.getValueNames(field);
			options.add(0, "--请选择--");

			ArrayAdapter adapter = new ArrayAdapter<String>(getContext(), R.layout.item_spinner_query, options);
			adapter.setDropDownViewResource(R.layout.item_spinner_query);
			valueSpinner.setAdapter(adapter);

			if (!TextUtils.isEmpty(pendingValue)) {
				for (int i = 0, size = options.size(); i < size; i++) {
					String val = options.get(i);
					if (val.equals(pendingValue)) {
						valueSpinner.setSelection(i);
						break;
					}
				}
				pendingValue = null;
			}
		}
	}

	/**
	 * Parses the text made by toString. "5 <= F <= 10" splits on "=" into three parts, giving
	 * field F, pending min 5 and pending max 10. "F = 'A'" splits into two parts, giving field F
	 * and pending value A. "F >= 5" also splits into two, but its left side holds ">", so only the
	 * field is chosen. Empty input does nothing.
	 */
	public void applyCondition(String str) {
		if (TextUtils.isEmpty(str)) {
			return;
		}

		// 字段与值在等号的两边
		String[] splitArr = str.split("=");
		if (splitArr.length == 3) {
			// 数值字段 查询区间范围
			setField(splitArr[1].trim().replace("<", "").trim());
			pendingMin = splitArr[0].trim().replace("<", "").trim();
			pendingMax = splitArr[2].trim();
		} else if (splitArr.length == 2) {
			// 字典字段，或单值字段
			String left = splitArr[0].trim();
			if (left.contains("<")) {
				setField(left.split("<")[0]);

			} else if (left.contains(">")) {
				setField(left.split(">")[0]);

			} else {
				setField(left);

				// 要等下字段改变之后加载了值的选项才能设置
				pendingValue = splitArr[1].trim().replace("'", "").trim();
			}

		}
	}

	/**
	 * rangeMode picks the clause. Any filled bound that BigDecimal cannot parse yields "", as with
	 * min "abc". Both bounds blank gives a null-or-empty check rather than no condition.
	 */
	private String buildBetweenClause(String min, String max, String fieldName) {
		int mode = rangeMode(min, max);
		String condition = "";
		if (((mode & 1) != 0 && !isNumber(min)) || ((mode & 2) != 0 && !isNumber(max))) {
			return condition;
		}
		switch (mode) {
			case 1:
				condition = fieldName + " >= " + min;
				break;
			case 2:
				condition = fieldName + " <= " + max;
				break;
			case 3:
				condition = fieldName + " between " + min + " and " + max;
				break;
			case 0:

				condition = "(  " + fieldName + " is null or " + fieldName + " =  '' )";
				break;
		}
		return condition;
	}

	/**
	 * Accepts anything BigDecimal parses after trimming, including "-1.5" and "1e3"; callers pass
	 * only non-empty text.
	 */
	private static boolean isNumber(String s) {
		try {
			new BigDecimal(s.trim());
			return true;
		} catch (NumberFormatException e) {
			return false;
		}
	}

	/**
	 * Doubles single quotes so a value stays inside its SQL string literal: it's becomes it''s.
	 */
	private static String quoteLiteral(String s) {
		return s == null ? null : s.replace("'", "''");
	}

	/**
	 * Adds 1 for a filled min and 2 for a filled max, so min "5" with a blank max gives 1 and both
	 * filled gives 3.
	 */
	private int rangeMode(String min, String max) {
		int mode = 0;
		if (!TextUtils.isEmpty(min)) {
			mode += 1;
		}
		if (!TextUtils.isEmpty(max)) {
			mode += 2;
		}
		return mode;
	}

	/**
	 * Produces display text only, without checking the bounds; both bounds blank leaves just the
	 * field name.
	 */
	private String buildCondition(FieldDefinition field, String min, String max) {
		String condition = field.toString();

		int mode = rangeMode(min, max);
		switch (mode) {
			case 0:
				// 查询整个区间
				break;
			case 1:
				condition += " >= " + min;
				break;
			case 2:
				condition += " <= " + max;
				break;
			case 3:
				condition = min + " <= " + condition + " <= " + max;
				break;
		}
		return condition;
	}
}
