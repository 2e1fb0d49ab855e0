/*
 * Lets the user pick grouping and statistics fields for one table, then loads grouped statistics
 * into a GroupingStatisticsView. The shared state is a GroupingSqlBuilder that initData builds
 * from the intent's table name and optional filter SQL. Tapping either field label opens
 * GroupingStatisticsSettingActivity with the builder as a serializable extra. That screen
 * broadcasts an edited builder back, the receiver replaces groupingInfo, and onResume shows its
 * field names. The menu item loads statistics only when both field labels show text.
 */
package cn.dradavo.mapzone.groupingstatistics;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.PersistableBundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.dradavo.mapzone.R;

import com.draderio.dictcache.DictNode;
import com.draderio.dictcache.DictTree;
import com.draderio.layer.config.DataManager;
import com.draderio.layer.config.FieldDefinition;
import com.draderio.layer.config.TableDefinition;
import com.draderio.layer.config.TableInfo;
import com.calvira.dradavo.base.MzTitleBarActivity;
import com.calvira.dradavo.listener.ViewClickListener;
import com.calvira.dradavo.util.MzLog;

import java.io.Serializable;
import java.util.ArrayList;

public class GroupingStatisticsActivity extends MzTitleBarActivity {
	private String tableName;
	private GroupingStatisticsView statisticsView;
	/**
	 * Both field labels share this listener: the statistics label asks for setting type 2 and any
	 * other view for type 1. The receiver is registered before the setting screen starts, so its
	 * result broadcast has a listener.
	 */
	private ViewClickListener fieldClickListener = new ViewClickListener() {
		@Override
		public void onClick_try(View v) throws Exception {
			registerResultReceiver();
			// 1: 分组字段, 2: 统计字段
			int settingType;
			if (v.getId() == R.id.tv_statistics_field_grouping_statistics)
				settingType = 2;
			else
				settingType = 1;
			Intent intent = new Intent(context, GroupingStatisticsSettingActivity.class);
			intent.putExtra("SETTING_TYPE", settingType);
			intent.putExtra("grouping_info", groupingInfo);
			startActivity(intent);

		}
	};

	/**
	 * Reads the table name and optional filter SQL from the launching intent; the builder gets
	 * setUseUnion(true) and keeps a where clause only when it is non-empty.
	 */
	private void initData() {
		tableName = getIntent().getStringExtra("grouping_statistics_table_name");
		String where = getIntent().getStringExtra("QUERYFILTERSQL");
		groupingInfo = new GroupingSqlBuilder(tableName);
		groupingInfo.setUseUnion(true);
		if (!TextUtils.isEmpty(where))
			groupingInfo.setWhereClause(where);

		statisticsView = new GroupingStatisticsView((ViewGroup) findViewById(R.id.layout_grouping_statistics_view_activity));

	}

	/**
	 * Each side needs at least one field, and an empty label shows a long toast and blocks
	 * loading. The check reads the displayed text, which showGroupingInfo fills from groupingInfo.
	 */
	private boolean checkFieldsChosen() {
		MzLog.logDebug("");
		if (TextUtils.isEmpty(groupingFieldView.getText())) {
			Toast.makeText(this, "\u8bf7\u9009\u62e9\u5206\u7ec4\u5b57\u6bb5", Toast.LENGTH_LONG).show();
			return false;
		}
		if (TextUtils.isEmpty(statisticsFieldView.getText())) {
			Toast.makeText(getBaseContext(), "\u8bf7\u9009\u62e9\u7edf\u8ba1\u5b57\u6bb5", Toast.LENGTH_LONG).show();
			return false;
		}
		return true;
	}

	private void loadStatistics() {
		statisticsView.loadData(groupingInfo);
	}

	private TextView groupingFieldView;
	private TextView statisticsFieldView;
	/**
	 * Current grouping setup; the receiver and restored state replace it as a whole, and the
	 * loader and onResume read it.
	 */
	private GroupingSqlBuilder groupingInfo;

	/**
	 * initData must run first, because the filter panel below reads groupingInfo and tableName.
	 */
	private void initViews() {
		initData();
		groupingFieldView = findViewById(R.id.tv_grouping_field_grouping_statistics);
		statisticsFieldView = findViewById(R.id.tv_statistics_field_grouping_statistics);
		groupingFieldView.setOnClickListener(fieldClickListener);
		statisticsFieldView.setOnClickListener(fieldClickListener);
		// The filter panel appears only when a where clause was given, and its text comes from
		// QUERYFILTERSTR rather than from the SQL.
		if (!TextUtils.isEmpty(groupingInfo.getWhereClause())) {
			LinearLayout layout = findViewById(R.id.tv_statistics_field_grouping_filter_ll);
			TextView filterTv = findViewById(R.id.tv_statistics_field_grouping_filter);
			layout.setVisibility(View.VISIBLE);
			String filter = getIntent().getStringExtra("QUERYFILTERSTR");
			if (!TextUtils.isEmpty(filter)) {
				// Entries are separated by ';' and each must contain ':', with the value split
				// only at its first ':'. Dictionary fields have their comma-separated keys
				// replaced by node names, and unknown keys are kept. For example, "F:1,9" where
				// key 1 maps to node A gives "<alias> : A,9". Entries are joined with newlines.
				String[] fieldArray = filter.split(";");
				String value = "";

				for (String str : fieldArray) {
					String fieldName = str.split(":")[0];
					String fieldValue = str.split(":", 2)[1];
					FieldDefinition field = DataManager.getInstance().getLayerByName(tableName).getField(fieldName);
					String showFieldName = field.aliasName;
					if (field.isDictionary()) {
						DictTree dictTree = DataManager.getInstance().getFieldCatalog(field);
						String[] valueArray = fieldValue.split(",");
						String valueNames = "";
						for (String valueItem : valueArray) {
							DictNode dictNode = dictTree.getNodeByKey(valueItem);
							if (dictNode == null)
								valueNames = valueNames + "," + valueItem;
							else
								valueNames = valueNames + "," + dictNode.name;
						}
						// Every name was prefixed with a comma, so removing the first comma leaves
						// a plain comma-separated list.
						fieldValue = valueNames.replaceFirst(",", "");
					}
					if (TextUtils.isEmpty(value))
						value = showFieldName + " : " + fieldValue;
					else
						value += "\n" + showFieldName + " : " + fieldValue;
				}

				filterTv.setText(value);
			}
		}
	}

	private MBroadcastReceiver resultReceiver;

	/**
	 * Registers at most once per activity; repeated field clicks reuse the same receiver, and
	 * onDestroy_try unregisters it.
	 */
	private void registerResultReceiver() {
		if (resultReceiver == null) {
			resultReceiver = new MBroadcastReceiver();
			IntentFilter mFilter = new IntentFilter();
			mFilter.addAction("grouping_statistics_setting_result");
			registerReceiver(resultReceiver, mFilter);
		}
	}

	@Override
	protected void onCreate_try(Bundle savedInstanceState) {
		super.onCreate_try(savedInstanceState);
		setContentView(R.layout.activity_grouping_statistics);
		setTitle("\u5206\u7ec4\u7edf\u8ba1");
		addTextMenuItem("\u7edf\u8ba1", new ViewClickListener() {
			@Override
			public void onClick_try(View v) throws Exception {
				if (checkFieldsChosen()) {
					loadStatistics();
				}
			}
		});
		initViews();
	}

	@Override
	protected void onDestroy_try() throws Exception {
		super.onDestroy_try();
		if (resultReceiver != null)
			unregisterReceiver(resultReceiver);

	}


	/**
	 * Replaces groupingInfo with the builder from the setting screen's broadcast; the labels are
	 * updated in onResume when this activity returns to the foreground.
	 */
	public class MBroadcastReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			GroupingSqlBuilder builder = (GroupingSqlBuilder) intent.getSerializableExtra("grouping_info");
			groupingInfo = builder;
		}
	}

	@Override
	protected boolean keycodeBack() {
		return false;
	}

	/**
	 * Saves groupingInfo under the same key that onRestoreInstanceState reads, so field choices
	 * survive recreation.
	 */
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		if (groupingInfo != null)
			outState.putSerializable("groupingInfo", groupingInfo);
	}

	@Override
	public void onSaveInstanceState(Bundle outState, PersistableBundle outPersistentState) {
		Log.i("TAG", "onSaveInstanceState");
		super.onSaveInstanceState(outState, outPersistentState);
		if (groupingInfo != null) {
			outState.putSerializable("groupingInfo", groupingInfo);
			Log.i("TAG", "put info = " + groupingInfo);
		}
	}

	/**
	 * Only a GroupingSqlBuilder under that key replaces groupingInfo. This runs after onCreate, so
	 * a restored builder overrides the one initData built from the intent.
	 */
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		Log.i("TAG", "onRestoreInstanceState");
		super.onRestoreInstanceState(savedInstanceState);
		Serializable serializable = savedInstanceState.getSerializable("groupingInfo");
		if (serializable != null && serializable instanceof GroupingSqlBuilder) {
			groupingInfo = (GroupingSqlBuilder) serializable;
			Log.i("TAG", "get info = " + groupingInfo);
		}
	}

	@Override
	protected void onResume_try() throws Exception {
		super.onResume_try();
		if (groupingInfo != null)
			showGroupingInfo(groupingInfo);

	}


	/**
	 * Returns null for an empty name or an unknown layer, and callers then show raw field names.
	 */
	private TableInfo getTableInfo(String tableName) {
		if (TextUtils.isEmpty(tableName))
			return null;
		TableDefinition table = DataManager.getInstance().findLayer(tableName);
		if (table != null)
			return table.getTableInfo();
		return null;

	}

	private void showGroupingInfo(GroupingSqlBuilder info) {
		MzLog.logDebug("");
		TableInfo tableInfo = getTableInfo(info.getTableName());
		groupingFieldView.setText(joinFieldNames(info.getGroupFields(), tableInfo));
		statisticsFieldView.setText(joinFieldNames(info.getSumFields(), tableInfo));

	}

	/**
	 * Shows each name as its resolved field's text, or the raw name when it does not resolve,
	 * joined by commas. For example, [A, B] with only A resolved gives "<field A>,B", and an empty
	 * list gives "".
	 */
	private String joinFieldNames(ArrayList<String> names, TableInfo tableInfo) {
		MzLog.logDebug("");
		StringBuffer sb = new StringBuffer();
		int size = names.size();
		for (int i = 0; i < size; i++) {
			String c = names.get(i);
			if (tableInfo != null) {
				FieldDefinition field = tableInfo.applyMultiSelect(c);
				if (field != null)
					c = field.toString();
			}
			sb.append(c);
			if (i != size - 1)
				sb.append(",");

		}
		return sb.toString();
	}
}
