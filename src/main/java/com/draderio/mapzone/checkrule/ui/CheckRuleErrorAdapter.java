/*
 * Adapter that lays out each error row of one check rule as a horizontal strip of equal-width text
 * cells, one cell per display field name. getView creates the cells only when it inflates a new
 * row view. On every call it fills those cells with the row's values, formatted through an empty
 * DataRow of the rule's table. setRows only swaps the list reference, so the caller must call
 * notifyDataSetChanged afterwards.
 */
package com.draderio.mapzone.checkrule.ui;

import android.content.Context;
import android.graphics.Color;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.draderio.R;
import com.draderio.datacheck.CheckRule;
import com.draderio.layer.config.DataRow;

import java.util.ArrayList;

public class CheckRuleErrorAdapter extends BaseAdapter {
	private Context context;
	/**
	 * Width 0 with weight 1 gives every cell an equal share of the row, matching the header built
	 * the same way in CheckRuleErrorListActivity.
	 */
	private LinearLayout.LayoutParams rowParams;

	private String tableName;
	/**
	 * Empty row of the rule's table, used only to format raw values by field name.
	 */
	private DataRow templateRow;

	private ArrayList<DataRow> rows = new ArrayList<>();
	private String[] fieldNames = new String[0];

	public CheckRuleErrorAdapter(Context context, CheckRule checkRule) {
		this.context = context;

		tableName = checkRule.getTableName();
		templateRow = new DataRow(tableName);

		rowParams = new LinearLayout.LayoutParams(0,
				LinearLayout.LayoutParams.MATCH_PARENT);
		rowParams.weight = 1;// 设置权重，使其自适应
	}

	@Override
	public int getCount() {
		return rows.size();
	}

	@Override
	public Object getItem(int position) {
		return rows.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = LayoutInflater.from(context).inflate(
					R.layout.item_listview_check_rule_error_list, parent,
					false);
			
			// Cells are added only to freshly inflated views, using the field count at that
			// moment; recycled views keep the cells they already have.
			addCellViews((LinearLayout) convertView.findViewById(R.id.ll_fields_check_error_item));
		}

		DataRow row = rows.get(position);
		//使用显示字段的值填充单元格TextView
		bindCells((LinearLayout) convertView.findViewById(R.id.ll_fields_check_error_item), row);
		return convertView;
	}

	private void addCellViews(LinearLayout convertView) {
		for (int i = 0; i < fieldNames.length; i++) {
			View rowHolder = createCell();
			convertView.addView(rowHolder, rowParams);
		}
	}

	private void bindCells(LinearLayout container, DataRow row) { //根据显示字段数量，对上述空的布局内填充内容

		// Taking the smaller count keeps a view with fewer cells than field names in range; with 4
		// cells and 5 names, only the first 4 are bound.
		int cellCount = Math.min(fieldNames.length, container.getChildCount());
		for (int i = 0; i < cellCount; i++) {
			TextView tv = (TextView) container.getChildAt(i);
			String value = row.getString(fieldNames[i]);
			value = templateRow.formatValue(value, fieldNames[i]);
			tv.setText(value);
		}
	}

	private View createCell() {
		// 创建单元格
		TextView tv = new TextView(context);
		tv.setTextSize(android.util.TypedValue.COMPLEX_UNIT_SP, 14);
		tv.setTextColor(Color.BLACK);
		tv.setMaxLines(1);
		tv.setEllipsize(TextUtils.TruncateAt.END);
		tv.setGravity(Gravity.CENTER);
		return tv;
	}

	public void setRows(ArrayList<DataRow> rows) {
		this.rows = rows;
	}

	/**
	 * Must be set before the first getView, since each inflated view gets its cells only once.
	 */
	public void setFieldNames(String[] fieldNames) {
		this.fieldNames = fieldNames;
	}
}
