/*
 * Lets the user choose grouping fields (type 1, at most 4) or statistics fields (type 2, at most
 * 2) for the table named in the received GroupingSqlBuilder. initData reads the type and builder
 * from the intent, builds the list through initView, preselects fields already stored in the
 * builder, and adds a confirm menu item. Confirming writes the chosen field names into the
 * builder, broadcasts it under the grouping_statistics_setting_result action, and finishes.
 */
package cn.dradavo.mapzone.groupingstatistics;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import cn.dradavo.mapzone.R;

import com.draderio.layer.config.DataManager;
import com.draderio.layer.config.FieldDefinition;
import com.draderio.layer.config.TableDefinition;
import com.draderio.layer.config.TableInfo;
import com.calvira.dradavo.base.MzTitleBarActivity;
import com.calvira.dradavo.listener.ItemClickListener;
import com.calvira.dradavo.listener.ViewClickListener;
import com.calvira.dradavo.util.MzLog;

import java.util.ArrayList;

public class GroupingStatisticsSettingActivity extends MzTitleBarActivity {
	// 1: 分组字段, 2: 统计字段
	private int settingType;
	private TextView selectedFieldsView;
	private Button clearButton;
	private ListView fieldListView;
	private FieldSelectAdapter fieldAdapter;

	private GroupingSqlBuilder groupingInfo;
	/**
	 * The layer found by the builder's table name; null when it is unknown, which leaves the field
	 * list and the preselection empty.
	 */
	private TableDefinition tableInfo = null;

	/**
	 * initView must run after groupingInfo and tableInfo are set, because it fills the adapter
	 * from them. When the layer exists, tableName switches to the layer's toString for the title.
	 */
	private void initData() {
		Intent intent = getIntent();
		settingType = intent.getIntExtra("SETTING_TYPE", 1);
		groupingInfo = (GroupingSqlBuilder) intent.getSerializableExtra("grouping_info");
		// A missing grouping_info extra leaves groupingInfo null, and this call throws.
		String tableName = groupingInfo.getTableName();
		tableInfo = DataManager.getInstance().getLayerByName(tableName);
		initView();
		TableInfo table = null;
		if (tableInfo != null) {
			table = tableInfo.getTableInfo();
			tableName = tableInfo.toString();
		}
		TextView tipTextView = (TextView) findViewById(R.id.tv_info_grouping_statistics_setting);
		if (settingType == 1) {
			setTitle("\u9009\u62e9\u5206\u7ec4\u5b57\u6bb5(" + tableName + ")");
			tipTextView.setText("\u5206\u7ec4\u5b57\u6bb5\u6700\u591a\u5141\u8bb8\u9009\u62e94\u4e2a");
			fieldAdapter.setSelectedItems(toFieldList(groupingInfo.getGroupFields(), table));
			fieldAdapter.setMaxSelection(4);
		} else {
			setTitle("\u9009\u62e9\u7edf\u8ba1\u5b57\u6bb5(" + tableName + ")");
			tipTextView.setText("\u7edf\u8ba1\u5b57\u6bb5\u6700\u591a\u5141\u8bb8\u9009\u62e92\u4e2a");
			fieldAdapter.setSelectedItems(toFieldList(groupingInfo.getSumFields(), table));
			fieldAdapter.setMaxSelection(2);
		}
		showSelectedFields();
		// Confirming replaces only the list for the current type and leaves the other list in the
		// builder untouched.
		addTextMenuItem("\u786e\u5b9a", new ViewClickListener() {
			@Override
			public void onClick_try(View v) throws Exception {
				ArrayList<FieldDefinition> list = fieldAdapter.getSelectedItems();
				ArrayList<String> fieldList = extractFieldNames(list);
				if (1 == settingType)
					groupingInfo.setGroupFields(fieldList);
				else
					groupingInfo.setSumFields(fieldList);
				// GroupingStatisticsActivity's receiver listens for this action and takes the
				// builder as its new groupingInfo.
				sendResultBroadcast(groupingInfo);
				finish();
			}
		});


	}

	private void initView() {
		selectedFieldsView = findViewById(R.id.tv_select_field_grouping_statistics_setting);
		clearButton = findViewById(R.id.btn_clear_grouping_statistics_setting);
		fieldListView = findViewById(R.id.lv_field_list_grouping_statistics_setting);
		clearButton.setOnClickListener(new ViewClickListener() {
			@Override
			public void onClick_try(View v) throws Exception {
				clearSelectedFields();
			}
		});
		fieldAdapter = new FieldSelectAdapter(getBaseContext());
		fieldListView.setAdapter(fieldAdapter);
		fieldListView.setOnItemClickListener(itemClickListener);
		fieldAdapter.setItems(getAvailableFields(groupingInfo.getTableName()));

	}

	private ItemClickListener itemClickListener = new ItemClickListener() {

		@Override
		public void onItemClickTry(AdapterView<?> parent, View view,
								   int position, long id) {
			onItemToggled(position);
		}
	};

	/**
	 * Clears the label and the adapter's selection, but the builder keeps its fields until
	 * confirm.
	 */
	private void clearSelectedFields() {
		selectedFieldsView.setText("");
		fieldAdapter.clearSelection();
	}


	private void showSelectedFields() {
		selectedFieldsView.setText(buildFieldText(fieldAdapter.getSelectedItems()));
	}

	@Override
	protected void onCreate_try(Bundle savedInstanceState) {
		super.onCreate_try(savedInstanceState);
		setContentView(R.layout.activity_grouping_statistics_setting);
		initData();
	}


	private ArrayList<String> extractFieldNames(ArrayList<FieldDefinition> fields) {
		ArrayList<String> fieldNames = new ArrayList<String>();
		for (FieldDefinition field : fields) {
			fieldNames.add(field.fieldName);
		}
		return fieldNames;
	}


	private void onItemToggled(int position) {
		if (fieldAdapter.toggleSelection(position)) {
			showSelectedFields();
		}
	}

	/**
	 * Grouping offers every field of the layer, while statistics offers only numeric fields and
	 * excludes PK_UID in any letter case.
	 */
	private ArrayList<FieldDefinition> getAvailableFields(String tableName) {
		ArrayList<FieldDefinition> result = new ArrayList<>();
		if (tableInfo == null)
			return result;
		ArrayList<FieldDefinition> fields = tableInfo.getFields();
		if (settingType == 1)
			return fields;
		for (FieldDefinition fd : fields) {
			if (fd.isNumeric() && !fd.fieldName.toUpperCase().equals("PK_UID"))
				result.add(fd);
		}
		return result;
	}

	/**
	 * Joins the fields' display text with commas and no trailing separator; an empty selection
	 * gives "".
	 */
	private String buildFieldText(ArrayList<FieldDefinition> selectedFields) {
		MzLog.logDebug("");
		StringBuffer sb = new StringBuffer();
		int size = selectedFields.size();
		for (int i = 0; i < size; i++) {
			FieldDefinition field = selectedFields.get(i);
			sb.append(field.toString());
			if (i != size - 1)
				sb.append(",");

		}
		return sb.toString();
	}


	/**
	 * Turns stored names back into fields for preselection. Names that applyMultiSelect cannot
	 * resolve are dropped, and a null table gives an empty list.
	 */
	private ArrayList<FieldDefinition> toFieldList(ArrayList<String> names, TableInfo tableInfo) {
		ArrayList<FieldDefinition> result = new ArrayList<FieldDefinition>();
		if (tableInfo == null)
			return result;
		for (String name : names) {
			FieldDefinition field = tableInfo.applyMultiSelect(name);
			if (field != null)
				result.add(field);
		}
		return result;

	}

	private void sendResultBroadcast(GroupingSqlBuilder info) {
		Intent intent = new Intent();
		intent.setAction("grouping_statistics_setting_result");
		intent.putExtra("grouping_info", info);
		sendBroadcast(intent);

	}

	@Override
	protected boolean keycodeBack() {
		return false;
	}
}
