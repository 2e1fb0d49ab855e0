/*
 * Lists the rows of one named table in a ListView, showing up to four field values per row, with a
 * delete control and a row tap that opens a detail screen. reloadFields must run before the list
 * is drawn. It rebuilds the TextView id list, reads the table's fields, and queries rows with the
 * current filter into records, using either the configured display fields or the first four
 * fields. getView reads records, fieldList, fieldNames and viewIds, and setFilter stores new
 * filter text and re-queries. Clicks go to RecordClickHolder, which either deletes a row after
 * confirmation and re-queries through an OperationTask, or marks the row selected and starts the
 * detail activity with the row's primary key.
 */
package cn.dradavo.mapzone.adapter;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Point;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.dradavo.mapzone.R;
import cn.dradavo.mapzone.config.APPConfiguration;
import cn.dradavo.mapzone.constants.MapSourceConfig;

import com.draderio.layer.config.DataManager;
import com.draderio.layer.config.DataRow;
import com.draderio.layer.config.DataRowSet;
import com.draderio.layer.config.FieldDefinition;
import com.draderio.layer.config.LayerConfig;
import com.draderio.layer.config.TableDefinition;
import com.calvira.dradavo.listener.ViewClickListener;
import com.calvira.dradavo.task.OperationCallback;
import com.calvira.dradavo.task.OperationTask;
import com.calvira.dradavo.view.DialogUtils;

import java.util.ArrayList;

/**
 * 属性查询页面适配器
 */
public class AttributeRecordAdapter extends BaseAdapter {

	/**
	 * All field definitions of the table, set by reloadFields. getView's fallback mode reads its
	 * first four entries.
	 */
	private ArrayList<FieldDefinition> fieldList;
	/**
	 * Result of the last query. It is null until reloadFields runs, and getCount treats that as an
	 * empty list.
	 */
	private DataRowSet records;
	private TableDefinition table;

	private Activity activity;
	private String tableName;

	/**
	 * Recomputed in every getView call as the smaller of fieldNames.length and 4, so six display
	 * fields give 4.
	 */
	private int columnCount = 0; // 每一行默认显示字段的个数

	/**
	 * Assigned only when the table defines display fields. While it is null or empty, getView uses
	 * the fallback mode.
	 */
	private String[] fieldNames;

	/**
	 * Passed as the condition to queryWhere. It starts empty.
	 */
	private String filterText = "";

	/**
	 * Index i holds the TextView id for the i-th display field, so the order tv1 to tv5 must match
	 * the column order.
	 */
	private ArrayList<Integer> viewIds; // 装着每行要显示要的视图

	public AttributeRecordAdapter(Activity activity, String tableName) {
		this.activity = activity;
		this.tableName = tableName;
	}

	/**
	 * Position of the last tapped row. The large start value leaves every row unmarked until a row
	 * is tapped, because it lies above any position a list of ordinary size reaches.
	 */
	private int selectedPosition = 10000000;

	@Override
	public int getCount() {
		if (records == null) {
			return 0;
		}
		return records.getRowCount();
	}

	@Override
	public Object getItem(int position) {
		return records.getRow(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@SuppressLint("ClickableViewAccessibility")
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// A fresh view is inflated on every call and convertView is ignored. Each row therefore
		// starts from the layout defaults, and views hidden for one row never leak into another.
		View view = View.inflate(activity, R.layout.attribute_record_lv_item, null);

		TextView tv1 = view.findViewById(R.id.query_content_lv_tv1);
		TextView tv2 = view.findViewById(R.id.query_content_lv_tv2);
		TextView tv3 = view.findViewById(R.id.query_content_lv_tv3);
		TextView tv4 = view.findViewById(R.id.query_content_lv_tv4);
		TextView tv5 = view.findViewById(R.id.query_content_lv_tv5);

		View view2 = view.findViewById(R.id.query_content_lv_space);

		LinearLayout layout = view.findViewById(R.id.query_content_lv_ll);// 显示的看每行的布局

		LinearLayout detail = view.findViewById(R.id.query_content_details_ll);// 点开那个记录展示详情的布局

		// Forces the row layout to the full screen width in pixels, so a 1080-pixel-wide display
		// gives a width of 1080.
		LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) layout.getLayoutParams();
		Display defaultDisplay = activity.getWindowManager().getDefaultDisplay();
		Point point = new Point();
		defaultDisplay.getSize(point);
		layoutParams.width = point.x;
		layout.setLayoutParams(layoutParams);

		// Fallback mode reads fieldList.get(0) to get(3) directly, each only when the table has
		// that many fields. With fewer fields, the remaining TextViews keep their defaults.
		if (fieldNames == null || fieldNames.length == 0) {// 如果字段名是空的，就用下面的旧的对应关系（重要字段按照顺序显示）
			DataRow row = records.getRow(position);
			if (fieldList.size() > 0) {
				tv1.setText(row.getFormattedValue(fieldList.get(0).fieldName));
				tv1.setVisibility(View.VISIBLE);
			}
			if (fieldList.size() > 1) {
				tv2.setText(row.getFormattedValue(fieldList.get(1).fieldName));
				tv2.setVisibility(View.VISIBLE);
			}
			if (fieldList.size() > 2) {
				tv3.setText(row.getFormattedValue(fieldList.get(2).fieldName));
				tv3.setVisibility(View.VISIBLE);
			}
			if (fieldList.size() > 3) {
				tv4.setText(row.getFormattedValue(fieldList.get(3).fieldName));
				tv4.setVisibility(View.VISIBLE);
			}
		} else {// 说明字段名不为空

			// 找出每行最多显示四个字段,及四个TextView的id,先放到ArrayList<Integer> 里，方便作对应
			// 然后判断哪一个字段需要显示在哪一个TextView里

			if (fieldNames.length > 4) {
				// Caps the shown columns at four, for example seven display fields show only the
				// first four.
				columnCount = 4;
			} else {
				columnCount = fieldNames.length;
			}

			for (int i = 0; i < columnCount; i++) {// 每行最多显示四个字段
				String fieldName = fieldNames[i];
				// The row is looked up again for each column, and the value is formatted by field
				// name from the queried columns.
				String value = records.getRow(position).getFormattedValue(fieldName);
				// With i below 4 this only ever picks tv1 to tv4, so tv5 stays the delete control.
				TextView tv = view.findViewById(viewIds.get(i));// 找到具体的TextView
				tv.setVisibility(View.VISIBLE);
				tv.setText(value);
			}

		}

		// The position is stored as a tag because the shared click handler reads it back with
		// getTag to know which row was clicked.
		tv5.setTag(position);
		layout.setTag(position);
		tv5.setOnClickListener(new RecordClickHolder().getClickListener());
		layout.setOnClickListener(new RecordClickHolder().getClickListener());

		// Only the selected row shows the spacer. Other rows keep the layout default because each
		// view is freshly inflated.
		if (selectedPosition == position) {
			view2.setVisibility(View.VISIBLE);
		}

		// Rows alternate backgrounds: positions 0, 2, 4 get selector1 and white details, and odd
		// positions get selector2.
		if (position % 2 == 0) {
			layout.setBackgroundResource(R.drawable.query_result_selector1);
			detail.setBackgroundColor(activity.getResources().getColor(R.color.white));
		} else {
			layout.setBackgroundResource(R.drawable.query_result_selector2);
			detail.setBackgroundColor(activity.getResources().getColor(R.color.item_backgraound));
		}

		return view;
	}

	private class RecordClickHolder {
		// 下面是点击删除按钮和唯一标识的监听事件
		ViewClickListener clickListener = new ViewClickListener() {

			@Override
			public void onClick_try(final View v) throws Exception {
				final int recordKey, id = v.getId();
				if (id == R.id.query_content_lv_tv5) {
					// Deletion is refused when the layer's table info has a data lock value of
					// "1", and the user is told to change the lock in settings.
					LayerConfig config = DataManager.getInstance().findLayer(tableName).getTableInfo();
					if (!TextUtils.isEmpty(config.getDataLock()) && config.getDataLock().equals("1")) {
						DialogUtils.showDefaultMessageDialog(activity, "删除失败：属性表被锁定，若需要修改请到设置中修改锁定状态。");
					} else {
						DialogUtils.getInstance();
						// The callback runs for both dialog buttons. It dismisses first and
						// returns early on cancel, so only the confirm button deletes.
						DialogUtils.showMessageDialogWithCallback(activity, MapSourceConfig.appName, "是否删除选择的记录?",
								new DialogUtils.ClickHandler() {

									@Override
									public void onClickListener_try(View view, Dialog dialog) throws Exception {
										dialog.dismiss();
										if (view.getId() == R.id.dialog_cancel) {
											return;
										}
										// v is the clicked tv5, whose tag holds the row position
										// set in getView.
										final int recordKey = (Integer) v.getTag();
										// The row is deleted before the task runs. doingOperate
										// then re-runs reloadFields so records no longer holds it,
										// and resultOperate calls notifyDataSetChanged so getView
										// sees the new rows.
										records.getRow(recordKey).delete();
										OperationTask operationTask = new OperationTask(activity, "请稍等……",
												new OperationCallback() {

													@Override
													public Object doingOperate() {// 删除后重新查询记录
														reloadFields();
														return null;
													}

													@Override
													public boolean resultOperate(Context context, Object obj) {// 查询结束后更新界面，记录顺便更新
														notifyDataSetChanged();
														return false;
													}

													@Override
													public void resultCancel(Context context) {
													}
												});
										operationTask.execute();
									}
								});
					}
				}
				// 点击记录行时打开详情页面
				else if (id == R.id.query_content_lv_ll) {
					recordKey = (Integer) v.getTag();
					// Stores the tapped position and refreshes the list so getView moves the
					// spacer marker to this row.
					selectedPosition = recordKey;
					notifyDataSetChanged();// 刷新选中标记，见getView 方法

					// 根据要素的行号找到record
					DataRow row = records.getRow(recordKey);

					// The detail activity class is chosen per table. It receives the table name
					// and the row's primary key, which is why every query adds PK_UID.
					Intent intent = new Intent(activity,
							APPConfiguration.DetailSettings.getActivityClass(tableName));
					Bundle bundle = new Bundle();
					bundle.putString("tableName", tableName);
					bundle.putString("PRIMARY_KEY", row.getPrimaryKeyValue());
					intent.putExtras(bundle);
					activity.startActivity(intent);
				}
			}
		};

		public ViewClickListener getClickListener() {
			return clickListener;
		}
	}

	/**
	 * Re-queries at once with the new filter but does not notify the list, so the shown rows
	 * change only after a later notifyDataSetChanged.
	 */
	public void setFilter(String value) {

		// 设置了过滤条件
		filterText = value;

		reloadFields();
	}

	public void reloadFields() {
		// Rebuilt on each reload, in the order that getView's display-field mode indexes by
		// column.
		viewIds = new ArrayList<>();

		viewIds.add(R.id.query_content_lv_tv1);
		viewIds.add(R.id.query_content_lv_tv2);
		viewIds.add(R.id.query_content_lv_tv3);
		viewIds.add(R.id.query_content_lv_tv4);
		viewIds.add(R.id.query_content_lv_tv5);

		// The table is looked up by the name given to the constructor.
		table = DataManager.getInstance().getLayerByName(tableName);
		fieldList = table.getFields();

		String displayFields = table.getTableInfo().getDisplayFieldDef();
		if (!TextUtils.isEmpty(displayFields)) {
			// A display definition "A,B" gives fieldNames ["A","B"] and the query columns
			// "A,B,PK_UID".
			fieldNames = displayFields.split(",");// 字段名为展示的字段
			records = table.queryWhere(displayFields + ",PK_UID", filterText);

		} else {

			// Fallback mode: the names of the first four fields, with an empty string for each
			// field the table lacks.
			String fieldName1, fieldName2, fieldName3, fieldName4;
			int size = fieldList.size();
			if (size > 0) {
				fieldName1 = fieldList.get(0).fieldName;
			} else {
				fieldName1 = "";
			}
			if (fieldList.size() > 1) {
				fieldName2 = fieldList.get(1).fieldName;
			} else {
				fieldName2 = "";
			}
			if (fieldList.size() > 2) {
				fieldName3 = fieldList.get(2).fieldName;
			} else {
				fieldName3 = "";
			}
			if (fieldList.size() > 3) {
				fieldName4 = fieldList.get(3).fieldName;
			} else {
				fieldName4 = "";
			}

			// The list is built from the highest non-empty name. Three fields X, Y, Z give
			// "X,Y,Z,PK_UID", and a table with no fields leaves names empty.
			String names = "";
			if (!TextUtils.isEmpty(fieldName4)) {
				names = fieldName1 + "," + fieldName2 + "," + fieldName3 + "," + fieldName4 + ",PK_UID";
			} else if (!TextUtils.isEmpty(fieldName3)) {
				names = fieldName1 + "," + fieldName2 + "," + fieldName3 + ",PK_UID";
			} else if (!TextUtils.isEmpty(fieldName2)) {
				names = fieldName1 + "," + fieldName2 + ",PK_UID";
			} else if (!TextUtils.isEmpty(fieldName1)) {
				names = fieldName1 + ",PK_UID";
			}

			records = table.queryWhere(names, filterText);

		}
	}

}
