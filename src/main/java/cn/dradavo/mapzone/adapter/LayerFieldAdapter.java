/*
 * Lists a layer table's field definitions as rows showing name, type label, length and code
 * filter. The user can open a field's detail screen, tick rows in select mode, or drag a row to a
 * new place. Row clicks and selection toggles find their field through the position stored as each
 * view's tag. A drag reorders the in-memory field list and the table's auto-fill array, then
 * rewrites the stored I_FIELDID values of the affected metadata rows in one CASE update.
 */
package cn.dradavo.mapzone.adapter;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import cn.dradavo.mapzone.R;
import cn.dradavo.mapzone.activity.StructFieldActivity;
import cn.dradavo.mapzone.wiget.ListItemListener;

import com.draderio.layer.config.DataManager;
import com.draderio.layer.config.DataRowSet;
import com.draderio.layer.config.DataRowTypes;
import com.draderio.layer.config.FieldDefinition;
import com.draderio.layer.config.TableDefinition;
import com.draderio.rules.model.TableMetadata;
import com.draderio.mapzone.data.provider.DataProvider;
import com.calvira.dradavo.error.ImmediateTask;
import com.calvira.dradavo.listener.ViewClickListener;

import java.util.ArrayList;

public class LayerFieldAdapter extends BaseAdapter implements ListItemListener  {
	class FieldViewHolder {
		TextView nameView;
		TextView typeView;
		TextView lengthView;
		TextView dictionaryView;
		ImageView selectedView;
		LinearLayout leftImageLayout;
		LinearLayout rightFieldLayout;
		LinearLayout leftSelectedLayout;
	}

	/**
	 * A fresh factory is created on every bind in select mode. Its listener reads the row position
	 * from the clicked view's tag, so it acts on whichever row the recycled view now shows.
	 */
	class SelectListenerFactory {

		ViewClickListener clickListener = new ViewClickListener() {
			@Override
			public void onClick_try(View v) throws Exception {
				int pos = (Integer) v.getTag();
				// Positions are stored as strings, e.g. 3 as "3", so remove(strPos) removes by
				// value rather than by list index.
				String strPos = "" + pos;
				if (selectedPositions.contains(strPos)) {
					selectedPositions.remove(strPos);
				} else {
					selectedPositions.add(strPos);
				}
				LayerFieldAdapter.this.notifyDataSetChanged();
			}

		};

		public ViewClickListener getListener() {
			return clickListener;
		}
	}

	private ArrayList<FieldDefinition> fields;
	private boolean selectMode = false;
	/**
	 * Holds the row positions ticked in select mode, as strings. They refer to positions, not
	 * fields, so they no longer match the same fields once the list is reordered or replaced.
	 */
	private ArrayList<String> selectedPositions = new ArrayList<String>();
	private TableDefinition table;
	private Context context;

	public LayerFieldAdapter(Context context, ArrayList<FieldDefinition> fields, String tableName) {
		this.context = context;
		this.fields = fields;
		// The table is looked up once by name; the drag handler uses it for the auto-fill array,
		// the data provider and the table id.
		this.table = DataManager.getInstance().getLayerByName(tableName);
	}

	@Override
	public int getCount() {
		return fields.size();
	}

	@Override
	public Object getItem(int arg0) {
		return fields.get(arg0);
	}

	ViewClickListener fieldClickListener = new ViewClickListener() {
		@Override
		public void onClick_try(View v) throws Exception {
			// Only clicks on the right-hand field area act; the field is found through the
			// position tag set in getView.
			if (v.getId() == R.id.right_field_ll) {
				int pos = (Integer) v.getTag();
				FieldDefinition fieldDefinition = fields.get(pos);
				Intent intent = new Intent(context, StructFieldActivity.class);
				intent.putExtra("openStatus", 2);
				intent.putExtra("tableName", fieldDefinition.tableName);
				intent.putExtra("fieldName", fieldDefinition.fieldName);
				context.startActivity(intent);
			}

		}
	};

	@Override
	public View getView(int pos, View convertView, ViewGroup arg2) {
		FieldViewHolder holder;
		if (convertView == null) {
			convertView = View.inflate(context, R.layout.layer_filed_item, null);
			holder = new FieldViewHolder();
			holder.nameView = (TextView) convertView.findViewById(R.id.field_name);
			holder.typeView = (TextView) convertView.findViewById(R.id.field_type);
			holder.lengthView = (TextView) convertView.findViewById(R.id.field_length);
			holder.dictionaryView = (TextView) convertView.findViewById(R.id.field_dictionary);
			holder.selectedView = (ImageView) convertView.findViewById(R.id.field_selected);
			ImageView moveView = (ImageView) convertView.findViewById(R.id.field_move);
			holder.rightFieldLayout = (LinearLayout) convertView.findViewById(R.id.right_field_ll);
			holder.leftImageLayout = (LinearLayout) convertView.findViewById(R.id.left_image_ll);
			holder.leftSelectedLayout = (LinearLayout) convertView.findViewById(R.id.left_imageselected_ll);

			convertView.setTag(holder);

		} else {
			holder = (FieldViewHolder) convertView.getTag();
		}
		FieldDefinition fieldDefinition = fields.get(pos);
		// Tags are rewritten on each bind because a recycled row may have held another position.
		holder.rightFieldLayout.setTag(pos);
		holder.rightFieldLayout.setOnClickListener(fieldClickListener);

		// Select mode swaps the left image area for the tick area and draws the tick from
		// selectedPositions. Outside select mode the tick area is only hidden.
		if (selectMode) {
			holder.leftSelectedLayout.setOnClickListener(new SelectListenerFactory().getListener());
			holder.leftSelectedLayout.setVisibility(View.VISIBLE);
			holder.leftImageLayout.setVisibility(View.GONE);
			holder.leftSelectedLayout.setTag(pos);
			if (selectedPositions.contains("" + pos)) {
				holder.selectedView.setBackgroundResource(R.drawable.btn_shortcut_item_selected);
			} else {
				holder.selectedView.setBackgroundResource(R.drawable.btn_shortcut_item_normal);
			}
		} else {
			holder.leftImageLayout.setVisibility(View.VISIBLE);
			holder.leftSelectedLayout.setVisibility(View.GONE);
		}

		bindRow(holder, fieldDefinition);
		return convertView;
	}

	/**
	 * 更新数据
	 * 
	 * @param fields
	 */
	public void setFields(ArrayList<FieldDefinition> fields) {
		// Only replaces the list; the caller has to call notifyDataSetChanged for the rows to
		// redraw.
		this.fields = fields;
	}

	public ArrayList<String> getSelectedPositions() {
		return selectedPositions;
	}

	public void clearSelectedPositions() {
		// A new list is assigned, so a list obtained earlier from getSelectedPositions keeps its
		// old entries.
		selectedPositions = new ArrayList<String>();
	}

	@Override
	public long getItemId(int pos) {
		return pos;
	}

	private void bindRow(FieldViewHolder holder, FieldDefinition fieldDefinition) {
		holder.nameView.setText(fieldDefinition.toString());

		holder.typeView.setText(fieldDefinition.dbTypeLabel());

		if (DataRowTypes.DbFieldType.DB_FIELDTYPE_DOUBLE == fieldDefinition.dbType) {
			// Double fields show total length and decimal digits, e.g. maxLength 10 and
			// decimalDigits 2 give "(10 , 2)"; all other types show the length alone.
			holder.lengthView.setText("(" + fieldDefinition.maxLength + " , " + fieldDefinition.decimalDigits + ")");
		} else {
			holder.lengthView.setText("" + fieldDefinition.maxLength);
		}
		holder.dictionaryView.setText(fieldDefinition.getCodeFilter());
	}

	@Override
	public void onItemClickAt(ListView l, View view, final int fromPosition, final int toPosition, long id) {

		// 数据list顺序不一样早的i_fieldid也要规整成对应的
		new ImmediateTask(context) {
			@Override
			public void performTask(Context context) throws Exception {
				String sql = "";
				setActionInfo("");
				// The target field is read before the list moves, so its index in the auto-fill
				// array gives the slot the moved field takes.
				FieldDefinition toFieldDefinition = fields.get(toPosition);

				FieldDefinition fFieldDefinition = fields.remove(fromPosition);
				fields.add(toPosition, fFieldDefinition);

				int toFieldId = table.getTableInfo().buildAutoFillArray().indexOf(toFieldDefinition);
				table.getTableInfo().buildAutoFillArray().remove(fFieldDefinition);
				table.getTableInfo().buildAutoFillArray().add(toFieldId, fFieldDefinition);

				// 修改fieldid和修改field的列表顺序一样

				DataProvider dataProvider = table.getProviderForTable();

				// Rows come back ordered by I_FIELDID, without the four system fields. The code
				// relies on row i of this result matching list position i.
				String querySql = "SELECT *  FROM  " + TableMetadata.TABLE_NAME
						+ "  WHERE S_TABLEID = '" + table.source.tableId + "'  and S_FIELDNAME != 'PK_UID' and S_FIELDNAME != 'MZAREA' "
						+ " and S_FIELDNAME != 'MZLENGTH' and S_FIELDNAME != 'MZGUID' order " + " by i_fieldid";
				DataRowSet rows = dataProvider.queryTableInfo(querySql);

				// An empty or missing result leaves the database unchanged, although the in-memory
				// lists have already moved. When the two positions are equal, neither branch runs.
				if (rows != null && rows.getRowCount() > 0) {
					// Downward move: the rows after the source, up to and including the target,
					// each get their I_FIELDID lowered by one, and the source row takes the
					// target's id. For ids 1,2,3,4 and a move from 1 to 3, the CASE maps 3 to 2, 4
					// to 3 and 2 to 4.
					if (fromPosition < toPosition) {// 从上到下
						int from = fromPosition + 1;
						int end = toPosition + 1;
						for (int i = from; i < end; i++) {
							int fieldId = Integer.parseInt(rows.getRow(i).getString("I_FIELDID"));

							if (TextUtils.isEmpty(sql)) {
								// The postfix decrement puts the old id in WHEN and the lowered id
								// in THEN.
								sql = " WHEN I_FIELDID = '" + fieldId-- + "' " + "THEN" + " '" + fieldId + "'";
							} else {
								sql += " WHEN I_FIELDID = '" + fieldId-- + "' " + "THEN" + " '" + fieldId + "'";
							}

						}
						String f = rows.getRow(fromPosition).getString("I_FIELDID");
						String t = rows.getRow(toPosition).getString("I_FIELDID");
						if (!TextUtils.isEmpty(sql)) {
							// The CASE compares each row's original I_FIELDID, so the chained
							// mappings do not cascade into each other.
							sql = "UPDATE " + TableMetadata.TABLE_NAME + "  SET " + " I_FIELDID " + " =  "
									+ "CASE " + " " + sql + "" + "  " + "WHEN I_FIELDID = '" + f + "'" + " THEN "
									+ " '" + t + "'" + "" + " ELSE " + " I_FIELDID" + " END" + " " + "WHERE"
									+ " S_TABLEID" + " =  '" + table.source.tableId + "'";
						}
						// The built UPDATE statement is handed to the provider's dropTable call.
						dataProvider.dropTable(sql);

					} else if (fromPosition > toPosition) {// 从下到上
						// Upward move: the rows from the target up to just before the source each
						// get their I_FIELDID raised by one, and the source row takes the target's
						// id. For ids 1,2,3,4 and a move from 3 to 1, the CASE maps 2 to 3, 3 to 4
						// and 4 to 2.
						int from = toPosition;
						int end = fromPosition;
						for (int i = from; i < end; i++) {
							int fieldId = Integer.parseInt(rows.getRow(i).getString("I_FIELDID"));

							if (TextUtils.isEmpty(sql)) {
								sql = " WHEN I_FIELDID = '" + fieldId++ + "' " + "THEN" + " '" + fieldId + "'";
							} else {
								sql += " WHEN I_FIELDID = '" + fieldId++ + "' " + "THEN" + " '" + fieldId + "'";
							}

						}
						String f = rows.getRow(fromPosition).getString("I_FIELDID");
						String t = rows.getRow(toPosition).getString("I_FIELDID");
						if (!TextUtils.isEmpty(sql)) {
							sql = "UPDATE " + TableMetadata.TABLE_NAME + "  SET " + " I_FIELDID " + " =  "
									+ "CASE " + " " + sql + "" + "  " + "WHEN I_FIELDID = '" + f + "'" + " THEN "
									+ " '" + t + "'" + "" + " ELSE " + " I_FIELDID" + " END" + " " + "WHERE"
									+ " S_TABLEID" + " =  '" + table.source.tableId + "'";
						}
						dataProvider.dropTable(sql);
					}
				}
			}
		};

	}

	@Override
	public int getViewType() {
		return R.id.left_image_ll;
	}

	@Override
	public void onItemClick(ListView parent, View view, int position, long id) {

	}

	public void setSelectMode(boolean isSelectMode) {
		// Does not redraw; call notifyDataSetChanged after switching the mode.
		selectMode = isSelectMode;
	}

}
