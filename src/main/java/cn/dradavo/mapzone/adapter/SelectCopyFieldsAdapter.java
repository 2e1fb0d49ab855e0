/*
 * Lists a table's field definitions, each with a checkbox, its label and its formatted value from
 * one DataRow, so the caller can pick which fields to copy. Checked state lives in a map keyed by
 * field name, not by position, so it stays correct when row views are reused. Every field starts
 * unchecked. Row clicks, toggleAll, checkAll and checkKeys change the map, and getCheckedKeys
 * reads it back.
 */
package cn.dradavo.mapzone.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.TextView;

import cn.dradavo.mapzone.R;

import com.draderio.layer.config.DataRow;
import com.draderio.layer.config.FieldDefinition;
import com.calvira.dradavo.listener.ViewClickListener;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class SelectCopyFieldsAdapter extends BaseAdapter {

	private List<FieldDefinition> items;
	/**
	 * Keyed by FieldDefinition.fieldName, so two definitions with the same name share one entry.
	 */
	private HashMap<String, Boolean> checkedStates;
	private Context context;
	private DataRow dataSource;

	public SelectCopyFieldsAdapter(Context context,
			List<FieldDefinition> tableFields, DataRow dataSource) {
		this.context = context;
		this.items = tableFields;
		this.dataSource = dataSource;

		checkedStates = new HashMap<String, Boolean>();
		// Seeds an explicit false for every field so later lookups find an entry for each listed
		// name.
		for (FieldDefinition tableField : tableFields) {
			// 初始状态未选中
			checkedStates.put(tableField.fieldName, false);
		}
	}

	private boolean isChecked(String fieldName) {
		// Unboxes the stored Boolean, so it expects a name that the constructor seeded.
		return checkedStates.get(fieldName);
	}

	/** 切换选中状态 */
	public void toggleAll() {
		// Inverts each entry on its own rather than setting all to one value, e.g. {a:true,
		// b:false} becomes {a:false, b:true}.
		for (String fieldName : checkedStates.keySet()) {
			boolean value = checkedStates.get(fieldName);
			checkedStates.put(fieldName, !value);
		}

		notifyDataSetChanged();

	}

	@Override
	public int getCount() {
		return items.size();
	}

	@Override
	public FieldDefinition getItem(int position) {
		return items.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		CopyFieldViewHolder holder;

		if (convertView == null) {

			LayoutInflater inflater = LayoutInflater.from(context);
			convertView = inflater.inflate(
					R.layout.item_list_select_copy_fields_layout, parent, false);

			holder = new CopyFieldViewHolder();

			holder.checkBox = (CheckBox) convertView
					.findViewById(R.id.cb_select_select_copy_fields_list);
			holder.nameView = (TextView) convertView
					.findViewById(R.id.tv_field_name_select_copy_fields_list);
			holder.valueView = (TextView) convertView
					.findViewById(R.id.tv_field_value_select_copy_fields_list);

			// The click listener is attached once at inflation; it finds the current row through
			// the holder's position, which is rewritten on every bind.
			convertView.setOnClickListener(clickListener);
			convertView.setTag(holder);
		} else {
			holder = (CopyFieldViewHolder) convertView.getTag();
		}

		FieldDefinition fieldDefinition = getItem(position);

		String fieldName = fieldDefinition.fieldName;

		holder.checkBox.setChecked(isChecked(fieldName));
		holder.nameView.setText(fieldDefinition.toString());
		holder.valueView.setText(getFieldDisplayName(fieldName));
		// Kept current so the shared clickListener toggles the field now shown in this recycled
		// view.
		holder.position = position;

		// Alternating backgrounds: even positions use selector1, odd positions use selector2.
		if (position % 2 == 0) {
			convertView.setBackgroundResource(R.drawable.query_result_selector1);
		} else {
			convertView.setBackgroundResource(R.drawable.query_result_selector2);
		}

		return convertView;
	}

	private class CopyFieldViewHolder {
		public TextView valueView;
		public TextView nameView;
		public CheckBox checkBox;
		public int position;
	}

	private ViewClickListener clickListener = new ViewClickListener() {

		@Override
		public void onClick_try(View view) throws Exception {
			CopyFieldViewHolder holder = (CopyFieldViewHolder) view.getTag();
			FieldDefinition fieldDefinition = getItem(holder.position);

			boolean checked = !isChecked(fieldDefinition.fieldName);
			checkedStates.put(fieldDefinition.fieldName, checked);
			// Updates the visible checkbox directly instead of calling notifyDataSetChanged, so
			// only the clicked row changes.
			holder.checkBox.setChecked(checked);
		}
	};

	/** 获取选中的字段名称 */
	public List<String> getCheckedKeys() {
		List<String> list = new ArrayList<String>();
		// Names come out in HashMap iteration order, not in list order.
		for (String key : checkedStates.keySet()) {
			if (checkedStates.get(key)) {
				list.add(key);
			}
		}

		return list;
	}

	/** 获取字段的显示值 */
	private String getFieldDisplayName(String fieldName) {
		String value = dataSource.getFormattedValue(fieldName);
		return value;
	}

	/** 选中所有项 */
	public void checkAll() {
		for (String key : checkedStates.keySet()) {
			checkedStates.put(key, true);
		}

		notifyDataSetChanged();
	}

	/** 选中指定keys的项 */
	public void checkKeys(List<String> keys) {
		for (String key : keys) {
			// Names not among the adapter's fields are skipped. There is no notifyDataSetChanged
			// here, so visible checkboxes show the change on their next bind.
			if (checkedStates.containsKey(key)) {
				checkedStates.put(key, true);
			}
		}
	}
}
