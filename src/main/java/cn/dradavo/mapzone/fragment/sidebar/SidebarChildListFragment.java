/*
 * Lists the child-table rows that belong to one parent record and lets the user open a row's
 * detail form or add a new linked row. The parent link is given as parallel comma-separated lists
 * of key field names and values. The same lists build the query filter in buildQueryFilter and
 * seed each new record in createRecord. createView builds the auto-fill helpers before initView
 * and registers this fragment with the application, and onResumeTry re-queries the rows each time
 * the fragment returns to the foreground. The selected row index is shared with the adapter
 * through the PositionListener methods getPosition and setPosition.
 */
package cn.dradavo.mapzone.fragment.sidebar;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import cn.dradavo.mapzone.R;
import cn.dradavo.mapzone.adapter.ChildListAdapter;
import cn.dradavo.mapzone.application.MapzoneApplication;
import cn.dradavo.mapzone.common.CommonFormActivity;
import cn.dradavo.mapzone.config.APPConfiguration;
import cn.dradavo.mapzone.fragment.SidebarFormChildListFragment;
import cn.dradavo.mapzone.ui.FileActionListener;

import com.draderio.layer.config.DataManager;
import com.draderio.layer.config.DataRow;
import com.draderio.layer.config.DataRowSet;
import com.draderio.layer.config.FieldDefinition;
import com.draderio.layer.config.TableDefinition;
import com.calvira.dradavo.base.BaseFragment;
import com.calvira.dradavo.listener.ItemClickListener;
import com.calvira.dradavo.listener.ViewClickListener;
import com.calvira.dradavo.util.MzLog;

import app.attribute.autofill.AttributeAutoFiller;
import app.attribute.autofill.CalculatedFieldFiller;
import app.attribute.autofill.IncreaseFieldFill;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import main.cn.dradavo.mapzone.map_controls.mapcontrol.views.MapControl;

public class SidebarChildListFragment extends BaseFragment implements ChildListAdapter.PositionListener {
	private ChildListAdapter adapter;
	private ListView listView;
	private ArrayList<String> titleList;
	/**
	 * Column cap, starting at four to match the four title views. pickDisplayFields lowers it when
	 * the table has fewer visible fields, and the lowered value stays for later calls.
	 */
	private int visibleTitleCount = 4;
	private String tableName;
	private String primaryKeyFieldName;
	private String primaryKeyValue;

	// 自动赋值帮助类
	private AttributeAutoFiller sortHelper;
	/**
	 * Together with sortHelper, these stay null until initHelpers runs in createView, and
	 * createRecord uses all three.
	 */
	private CalculatedFieldFiller filterHelper;
	private IncreaseFieldFill statHelper;

	/**
	 * While either of these is empty, createRecord skips the parent-row lookup and uses the plain
	 * calculated fill.
	 */
	private String pkUid = "";
	private String pkTableName = "";

	/**
	 * -1 means no row is selected. The adapter reads this value through getPosition.
	 */
	private int position = -1;

	private void initView(View view) {

		// The add button stays at its layout default unless the registered visibility filter
		// allows this table, or no filter is registered.
		if (canAddRecord(tableName)) {
			view.findViewById(R.id.fl_button_sidebar_add).setVisibility(View.VISIBLE);
			view.findViewById(R.id.fl_button_sidebar_add).setOnClickListener(clickListener);
		}

		TableDefinition table = DataManager.getInstance().getLayerByName(tableName);
		// Without a table definition the adapter is never created, and reloadList returns early
		// for the same reason.
		if (table == null) {
			return;
		}

		List<FieldDefinition> titles = pickDisplayFields(table);

		bindTitles(view, titles);

		adapter = new ChildListAdapter(SidebarChildListFragment.this.getActivity(), table);

		adapter.setColumns(titles);
		adapter.setPositionListener(this);
		listView = (ListView) view.findViewById(R.id.fl_sidebar_listview);
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(itemClickListener);
	}

	/**
	 * Returns true when the application has no visibility filter registered.
	 */
	private boolean canAddRecord(String sonTableOfParent) {

		SidebarFormChildListFragment.VisibilityFilter temp = MapzoneApplication.getInstance().getFragmentListener();

		if (temp != null) {
			return temp.isVisible(sonTableOfParent);
		}

		return true;
	}

	private ViewClickListener clickListener = new ViewClickListener() {

		@Override
		public void onClick_try(View v) throws Exception {

			if (v.getId() == R.id.fl_button_sidebar_add) {
				FileActionListener operator = MapzoneApplication.getInstance().getMapStore();
				if (operator != null) {
					// A true result means the map store handled the add itself, so no default
					// record is created.
					if (operator.exportFile(SidebarChildListFragment.this.getActivity(), tableName,
							primaryKeyFieldName, primaryKeyValue)) {
						return;
					}
				}

				addNewRecord();

			}
		}
	};

	private ItemClickListener itemClickListener = new ItemClickListener() {

		@Override
		public void onItemClickTry(AdapterView<?> parent, View view, int thisPosition, long id) {

			DataRow row = adapter.getRecords().get(thisPosition);

			// The selected index is stored before notifyDataSetChanged, so the redraw reads the
			// new position.
			position = thisPosition;
			adapter.notifyDataSetChanged();

			openDetail(row);

		}
	};

	/**
	 * The record joins the list and opens only if save reports success. It then becomes the
	 * selected row at the last index: with three rows already shown, position becomes 3.
	 */
	private void addNewRecord() {
		DataRow record = createRecord();
		if (record.save()) {
			adapter.getRecords().add(record);
			position = adapter.getRecords().size() - 1;
			adapter.notifyDataSetChanged();
			openDetail(record);
		}
	}

	private DataRow createRecord() {
		DataRow record = new DataRow(tableName);

		// The i-th key name takes the i-th value. For example, "A,B" with "1,2" sets A=1 and B=2.
		// The value list needs at least as many entries as the name list.
		String[] fieldNames = primaryKeyFieldName.split(",");
		String[] values = primaryKeyValue.split(",");
		for (int i = 0; i < fieldNames.length; i++) {
			record.setValue(fieldNames[i], values[i]);
		}

		TableDefinition table = DataManager.getInstance().getLayerByName(tableName);
		// A fresh random UUID is written only when the table defines a mzguid field.
		if (table.getField("mzguid") != null) {
			record.setValue("mzguid", UUID.randomUUID().toString());
		}

		FileActionListener operator = MapzoneApplication.getInstance().getMapStore();
		if (operator != null) {
			operator.setTargetData(tableName, record);
		}

		List<DataRow> records = new ArrayList<DataRow>();
		records.add(record);

		MapControl control = MapzoneApplication.getInstance().getMapControl();
		// 自动赋值
		table = DataManager.getInstance().getLayerByName(tableName);
		sortHelper.autoFill(control, table, records);

		if (!TextUtils.isEmpty(pkUid) && !TextUtils.isEmpty(pkTableName)) {

			// Single quotes in the parent id are doubled for the SQL literal, and only the first
			// matching parent row is used.
			DataRowSet parents = DataManager.getInstance().getLayerByName(pkTableName)
					.queryWhere("*", "PK_UID = '" + pkUid.replace("'", "''") + "'");

			if (parents != null && parents.getRows().size() > 0) {
				DataRow parent = parents.getRows().get(0);
				filterHelper.autoFillWithParent(control, table, records, parent);
			}
		} else {
			filterHelper.autoFill(control, table, records);
		}

		statHelper.fillIncrease(control, table, records);

		return record;
	}

	/**
	 * Each helper is built new per view creation and given an initial state of 0.
	 */
	private void initHelpers() {
		sortHelper = new AttributeAutoFiller();
		sortHelper.onStatusChanged(0);

		filterHelper = new CalculatedFieldFiller();
		filterHelper.onStatusChanged(0);
		statHelper = new IncreaseFieldFill();
		statHelper.setIndex(0);
	}

	/**
	 * Runs on each resume and replaces the adapter's rows with a fresh query result, so records
	 * saved in the detail screen appear on return.
	 */
	private void reloadList() {
		TableDefinition table = DataManager.getInstance().getLayerByName(tableName);
		if (table == null) {
			return;
		}
		DataRowSet rows = table.queryWhere("*", buildQueryFilter());
		ArrayList<DataRow> current = rows.getRows();
		adapter.setRecords(current);
		adapter.notifyDataSetChanged();
	}

	/**
	 * @Description: (设置父记录的PK_UID)
	 * @param uid
	 * @return void
	 */
	public void setPkUid(String uid) {
		this.pkUid = uid;
	}

	@Override
	public int getPosition() {

		return position;
	}

	/**
	 * @Description: (设置父表表名)
	 * @param tableName
	 * @return void
	 */
	public void setPkTableName(String tableName) {
		this.pkTableName = tableName;
	}

	/**
	 * @Description: (设置主键字段名称)
	 * @param primaryKeyName
	 * @return void
	 */
	public void setPrimaryKeyFieldName(String primaryKeyName) {
		this.primaryKeyFieldName = primaryKeyName;
	}

	/**
	 * @Description: (设置主键的值)
	 * @param keyFieldValue
	 * @return void
	 */
	public void setPrimaryKeyValue(String keyFieldValue) {
		this.primaryKeyValue = keyFieldValue;
	}

	/**
	 * @Description: (设置表名)
	 * @param tableName
	 * @return void
	 */
	public void setTableName(String tableName) {
		this.tableName = tableName;

	}

	@Override
	public void refresh() {
	}

	@Override
	public void setPosition(int tempPostion) {
		this.position = tempPostion;
	}

	@Override
	public void onDestroyTry() throws Exception {
		// Hands this fragment back to the application before the base teardown, matching the
		// setPayload call in createView.
		MapzoneApplication.getInstance().applyPayload(this);
		super.onDestroyTry();
	}

	@Override
	public void onResumeTry() throws Exception {
		super.onResumeTry();
		reloadList();
	}

	/**
	 * Uses the detail activity configured for this table, or CommonFormActivity when none is
	 * configured, and passes the table name and the row's primary key value.
	 */
	private void openDetail(DataRow row) {

		Class<?> activityClass = APPConfiguration.DetailSettings.getActivityClass(tableName);

		if (activityClass == null) {
			activityClass = CommonFormActivity.class;
		}

		Intent intent = new Intent(getActivity(), activityClass);
		intent.putExtra("tableName", tableName);
		intent.putExtra("PRIMARY_KEY", row.getPrimaryKeyValue());
		startActivity(intent);
	}

	/**
	 * The parent uid and parent table name are not set here, and callers pass them through
	 * setPkUid and setPkTableName.
	 */
	public static SidebarChildListFragment newInstance(String tableName, String primaryKeyFieldName,
			String primaryKeyValue) {
		SidebarChildListFragment fragment = new SidebarChildListFragment();

		fragment.setTableName(tableName);

		fragment.setPrimaryKeyValue(primaryKeyValue);
		fragment.setPrimaryKeyFieldName(primaryKeyFieldName);
		return fragment;
	}

	@Override
	public View createView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_child_table_list_layout, container, false);
		initHelpers();
		initView(view);
		MapzoneApplication.getInstance().setPayload(this);
		return view;
	}

	/**
	 * Joins one equality per key with " and ", doubling single quotes in each value. For example,
	 * names "A,B" with values "1,O'K" give A='1' and B='O''K'.
	 */
	private String buildQueryFilter() {
		MzLog.logDebug("DeailsSidebarChildListFragment，执行getQueryFilter primaryKeyFieldName ：" + primaryKeyFieldName + " primaryKeyValue: "
				+ primaryKeyValue);

		String[] filterNames = primaryKeyFieldName.split(",");
		String[] filterValues = primaryKeyValue.split(",");
		String filterStr = "";
		for (int i = 0; i < filterNames.length; i++) {
			String value = filterValues[i].replace("'", "''");
			if (i == filterNames.length - 1) {
				filterStr += filterNames[i] + "='" + value + "'";
			} else {
				filterStr += filterNames[i] + "='" + value + "'" + " and ";
			}
		}
		return filterStr;

	}

	/**
	 * The titles show the FieldDefinition toString text, while titleList keeps the upper-cased
	 * field names in the same order.
	 */
	private void bindTitles(View view, List<FieldDefinition> titles) {

		titleList = new ArrayList<String>();

		int[] fieldId = new int[] { R.id.fl_sidebar_listview_title_v1, R.id.fl_sidebar_listview_title_v2,
				R.id.fl_sidebar_listview_title_v3, R.id.fl_sidebar_listview_title_v4 };

		int temp = Math.min(visibleTitleCount, titles.size());
		for (int i = 0; i < temp; i++) {
			TextView view2 = (TextView) view.findViewById(fieldId[i]);
			view2.setVisibility(View.VISIBLE);
			titleList.add(titles.get(i).fieldName.toUpperCase());
			view2.setText(titles.get(i).toString());
		}
	}

	/**
	 * Configured names are upper-cased before lookup, unknown names are skipped, and collection
	 * stops at visibleTitleCount. If none match, the first visible fields are used. For example,
	 * with no setting and two visible fields, visibleTitleCount drops to 2 and both fields are
	 * returned.
	 */
	private List<FieldDefinition> pickDisplayFields(TableDefinition table) {
		String displayFields = table.getTableInfo().getDisplayFieldDef();

		List<FieldDefinition> results = new ArrayList<FieldDefinition>();
		if (!TextUtils.isEmpty(displayFields)) {
			String[] filedArray = displayFields.toUpperCase().split(",");
			if (filedArray != null && filedArray.length > 0) {
				for (String name : filedArray) {
					FieldDefinition temp = table.getField(name);

					if (temp != null) {
						results.add(temp);
					}
					if (results.size() == visibleTitleCount) {
						break;
					}
				}
			}
		}
		if (results.size() <= 0) {
			ArrayList<FieldDefinition> fields = table.getVisibleFields();
			if (fields.size() < visibleTitleCount) {
				visibleTitleCount = fields.size();

			}
			for (int i = 0; i < visibleTitleCount; i++) {

				results.add(fields.get(i));
			}
		}
		return results;
	}

}
