/*
 * Shows, in a sidebar panel, the child records of one table that match a parent's key values, and
 * opens a form fragment for the record tapped or newly added. The key names and values arrive as
 * parallel comma-separated strings through newInstance and setters. getQueryFilter turns them into
 * a WHERE filter, which drives both the first query in initView and each reload in refreshRecords
 * on resume. Adding a record builds a row, fills in its keys, max-derived values, rules and
 * auto-fill fields, saves it, then opens its form. Forms stack across three containers (form,
 * child, third). Closing this list removes the deeper containers' fragments and trims the
 * activity's parent-table list.
 */
package cn.dradavo.mapzone.fragment;

import android.content.Context;
import android.database.DatabaseUtils;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import cn.dradavo.mapzone.R;
import cn.dradavo.mapzone.activity.DetailsActivity;
import cn.dradavo.mapzone.adapter.ChildListAdapter;
import cn.dradavo.mapzone.application.MapzoneApplication;
import cn.dradavo.mapzone.bean.ParentTableBean;
import cn.dradavo.mapzone.helper.FragmentRouter;
import cn.dradavo.mapzone.ui.FileActionListener;
import cn.dradavo.mapzone.helper2.RecordManager;
import cn.dradavo.mapzone.callback.RuleChecker;

import com.draderio.rules.model.ValueGroup;
import com.draderio.layer.config.DataManager;
import com.draderio.layer.config.DataRow;
import com.draderio.layer.config.DataRowSet;
import com.draderio.layer.config.FieldDefinition;
import com.draderio.layer.config.TableDefinition;
import com.draderio.panel.PanelManager;
import com.calvira.dradavo.base.BaseFragment;
import com.calvira.dradavo.error.ImmediateTask;
import com.calvira.dradavo.listener.ItemClickListener;
import com.calvira.dradavo.listener.ViewClickListener;
import com.calvira.dradavo.util.MzLog;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import main.cn.dradavo.mapzone.map_controls.mapcontrol.views.MapControl;
import app.attribute.autofill.AttributeAutoFiller;
import app.attribute.autofill.CalculatedFieldFiller;
import app.attribute.autofill.IncreaseFieldFill;

/**
 * 侧栏的子记录列表。
 */
public class SidebarChildListFragment extends BaseFragment implements ChildListAdapter.PositionListener {
	private TextView titleView;
	private ListView listView;
	private DetailsActivity detailsActivity;

	/**
	 * Table whose rows are listed; it must be set through setTables before the view is created,
	 * since initView and getQueryFilter read it.
	 */
	private String tableName;

	private String tableTitle;
	private String parentTableName;
	/**
	 * Comma-separated key field names, paired by index with primaryKeyValues; both must split into
	 * the same number of parts, e.g. "A,B" with "1,2".
	 */
	private String primaryKeyNames;
	private String primaryKeyValues;

	private ChildListAdapter recordAdapter;

	private AttributeAutoFiller uidFiller;
	private CalculatedFieldFiller relationFiller;

	/**
	 * 所在容器的布局id
	 */
	private int containerId;

	private IncreaseFieldFill sequenceFiller;

	// 侧栏列表默认展示4个属性字段
	private int maxTitleColumns = 4;

	/**
	 * Index into the adapter's records of the row whose form is open, or -1 before any selection;
	 * the adapter reads it through getPosition, and updateFieldValue uses it to find the row to
	 * patch.
	 */
	private int selectedPosition = -1;

	/**
	 * Passed, inverted, as the read-only flag of each form opened by createChildFragment.
	 */
	private boolean childEditable = true;

	/**
	 * Upper-cased names of the fields shown as list columns; updateFieldValue upper-cases its
	 * field name before looking it up here.
	 */
	private ArrayList<String> titleFieldNames;

	/**
	 * Binds the header and buttons, picks up to four column fields, queries the matching child
	 * rows and wires up the list; tableName and both key strings must already be set.
	 */
	private void initView(View v) {

		titleView = (TextView) v.findViewById(R.id.tv_title_sidebar_list);
		v.findViewById(R.id.fl_button_back_sidebar_form).setOnClickListener(clickListener);

		// 无编辑权限时隐藏添加按钮
		if (!isTableEditable(tableName)) {
			v.findViewById(R.id.fl_button_sidebar_add).setVisibility(View.GONE);
		}

		v.findViewById(R.id.fl_button_sidebar_add).setOnClickListener(clickListener);

		titleView.setText(tableTitle);

		TableDefinition table = DataManager.getInstance().getLayerByName(tableName);
		List<FieldDefinition> columns = loadTitleFields(table);

		titleFieldNames = new ArrayList<String>();
		// There are four header slots, so maxTitleColumns must not exceed four or the loop below
		// would index past this array.
		int[] fl_sidebar_treeview_title_idList = { R.id.fl_sidebar_listview_title_v1, R.id.fl_sidebar_listview_title_v2,
				R.id.fl_sidebar_listview_title_v3, R.id.fl_sidebar_listview_title_v4 };
		// Makes visible only as many headers as there are column fields; the other headers are
		// left as the layout defines them.
		for (int i = 0, ii = Math.min(maxTitleColumns, columns.size()); i < ii; i++) {
			TextView tv = (TextView) v.findViewById(fl_sidebar_treeview_title_idList[i]);
			tv.setVisibility(View.VISIBLE);
			titleFieldNames.add(columns.get(i).fieldName.toUpperCase());
			tv.setText(columns.get(i).toString());
		}

		String query = getQueryFilter();

		ArrayList<DataRow> adapterRecords = table.queryWhere("*", query).getRows();
		// Editability is passed separately so the adapter reflects the same permission that hid
		// the add button.
		recordAdapter = new ChildListAdapter(getActivity(), adapterRecords, table, isTableEditable(tableName));

		recordAdapter.setColumns(columns);
		recordAdapter.setPositionListener(this);

		listView = (ListView) v.findViewById(R.id.fl_sidebar_listview);
		listView.setAdapter(recordAdapter);

		// 子项点击事件，可展示详细信息
		listView.setOnItemClickListener(new ItemClickListener() {

			@Override
			public void onItemClickTry(AdapterView<?> arg0, View arg1, int arg2, long arg3) {

				onRecordClicked(arg0, arg1, arg2, arg3);
			}

		});
	}

	/**
	 * Back closes this list and the panels above it. For add, the app's map store gets the tap
	 * first, and interceptAdd returning true skips the built-in addRecord.
	 */
	private ViewClickListener clickListener = new ViewClickListener() {

		@Override
		public void onClick_try(View v) throws Exception {
			switch (v.getId()) {
			case R.id.fl_button_back_sidebar_form:
				// 关闭列表时，同时关闭其上层打开的Fragment。
				closeChildFragments();
				break;
			case R.id.fl_button_sidebar_add:// 记录添加就是新增形式表单

				FileActionListener mapStore = MapzoneApplication.getInstance().getMapStore();
				if (mapStore != null) {
					if (mapStore.interceptAdd(getActivity(), tableName, primaryKeyNames, primaryKeyValues)) {
						return;
					}
				}

				addRecord();

			default:
				break;
			}

		}
	};

	// 将Panel关闭所涉及到的动作提炼入该方法内
	private void closeChildFragments() {
		// Which fragments are removed depends on this list's depth: in the form container both the
		// child and third containers are cleared, in the child container only the third. The
		// activity's parent-table list is then cut at the first entry whose parent table is this
		// table, e.g. [A, B, C] with B matching leaves [A]; with no match every entry is kept.
		// This fragment removes itself last, after the panel is closed.
		List<ParentTableBean> beanList = new ArrayList<ParentTableBean>();
		Fragment fragment = detailsActivity.getSupportFragmentManager().findFragmentById(R.id.fl_layout_sidebar_form_child);
		Fragment thirdFragment = detailsActivity.getSupportFragmentManager().findFragmentById(R.id.fl_layout_sidebar_form_third);
		if (containerId == R.id.fl_layout_sidebar_form) {
			if (fragment != null) {
				FragmentTransaction fragmentTransaction = detailsActivity.getSupportFragmentManager().beginTransaction();
				fragmentTransaction.remove(fragment);
				fragmentTransaction.commit();
			}

			if (thirdFragment != null) {
				FragmentTransaction fragmentTransaction = detailsActivity.getSupportFragmentManager().beginTransaction();
				fragmentTransaction.remove(thirdFragment);
				fragmentTransaction.commit();
			}
		} else if (containerId == R.id.fl_layout_sidebar_form_child) {
			if (thirdFragment != null) {
				FragmentTransaction fragmentTransaction = detailsActivity.getSupportFragmentManager().beginTransaction();
				fragmentTransaction.remove(thirdFragment);
				fragmentTransaction.commit();
			}
		}

		// 在detailsActivity的集合中，删除参数。
		for (ParentTableBean parentTableBean : detailsActivity.getTableDefinition()) {
			if (parentTableBean.getParentTableName().equals(tableName)) {
				break;
			}

			beanList.add(parentTableBean);
		}

		detailsActivity.getTableDefinition().clear();
		detailsActivity.getTableDefinition().addAll(beanList);

		PanelManager.closePanel();

		// 最后删除自己
		FragmentTransaction fragmentTransaction1 = getActivity().getSupportFragmentManager().beginTransaction();
		fragmentTransaction1.remove(this);
		fragmentTransaction1.commit();
	}

	/**
	 * Joins each key name to its SQL-escaped value with " and ", e.g. names "A,B" and values "1,x"
	 * give A='1' and B='x'. A value must not contain a comma, since the split would shift the
	 * pairing.
	 */
	private String getQueryFilter() {

		MzLog.logDebug("DeailsSidebarChildListFragment，执行getQueryFilter primaryKeyFieldName ："
				+ primaryKeyNames + " primaryKeyValue: " + primaryKeyValues);

		String[] primaryKeyNameStrings = primaryKeyNames.split(",");
		String[] primaryKeyValueStrings = primaryKeyValues.split(",");

		String whereFilter = "";
		for (int i = 0; i < primaryKeyNameStrings.length; i++) {
			if (i == primaryKeyNameStrings.length - 1) {
				whereFilter += primaryKeyNameStrings[i] + "=" + DatabaseUtils.sqlEscapeString(primaryKeyValueStrings[i]);
			} else {
				whereFilter += primaryKeyNameStrings[i] + "=" + DatabaseUtils.sqlEscapeString(primaryKeyValueStrings[i]) + " and ";
			}
		}

		return whereFilter;
	}

	@Override
	public int getPosition() {
		return selectedPosition;
	}


	@Override
	public void onResumeTry() throws Exception {
		super.onResumeTry();


		// Reloads from the table on every resume, so changes saved in an opened form appear on
		// return.
		refreshRecords();
	}


	/**
	 * Builds and saves a new child row, in this order. A fresh mzguid is set only when the table
	 * has that field. The parent key values follow, then the values copied by fillMaxValue. Next
	 * the rule checker and map store see the row, and last the three fillers run in turn.
	 * createView must have run first, since the fillers are created there. On a failed save
	 * nothing is added and no form opens.
	 */
	public void addRecord() {
		// 新增一个属性记录。
		DataRow row = new DataRow(tableName);

		TableDefinition table = DataManager.getInstance().getLayerByName(tableName);

		if(DataManager.getInstance().getLayerByName(tableName).getField("mzguid") != null) {
			row.setValue("mzguid", UUID.randomUUID().toString());
		}

		String[] primaryKeyNameStrings = this.primaryKeyNames.split(",");
		String[] primaryKeyValueStrings = this.primaryKeyValues.split(",");
		for (int i = 0; i < primaryKeyNameStrings.length; i++) {
			row.setValue(primaryKeyNameStrings[i], primaryKeyValueStrings[i]);
		}

		ValueGroup valueGroup = table.getTableInfo().getParentConfig();
		if (!valueGroup.isEmpty()) {
			fillMaxValue(row, valueGroup);
		}

		RuleChecker ruleChecker = RecordManager.getInstance().getRuleChecker();
		if (ruleChecker != null) {
			ruleChecker.applyRule(row);
		}

		FileActionListener mapStore = MapzoneApplication.getInstance().getMapStore();
		if (mapStore != null) {
			mapStore.setTargetData(tableName, row);
		}

		List<DataRow> rowList = new ArrayList<DataRow>();
		rowList.add(row);

		// 依次执行各类字段的自动填充
		MapControl mapControl = MapzoneApplication.getInstance().getMapControl();
		uidFiller.autoFill(mapControl, table, rowList);
		relationFiller.autoFill(mapControl, table, rowList);
		sequenceFiller.fillIncrease(mapControl, table, rowList);

		if (rowList.get(0).save()) {

			recordAdapter.getRecords().add(rowList.get(0));
			// Selects the appended row so that the form opened next, and later updateFieldValue
			// calls, refer to it.
			selectedPosition = recordAdapter.getRecords().size() - 1;

			// The new row's form opens one level deeper; the row's own key value is appended to
			// the parent values and PK_UID to the names.
			if (containerId == R.id.fl_layout_sidebar_form_child) {
				FragmentTransaction fragmentTransaction = detailsActivity.getSupportFragmentManager().beginTransaction();
				// 在detailsActivity中，添加新的Fragment。
				fragmentTransaction.replace(R.id.fl_layout_sidebar_form_third, createChildFragment(parentTableName,
						row.getTableName(), primaryKeyValues + "," + row.getPrimaryKeyValue(),
						primaryKeyNames + "," + "PK_UID", R.id.fl_layout_sidebar_form_third));
				fragmentTransaction.commitAllowingStateLoss();
			} else if (containerId == R.id.fl_layout_sidebar_form) {

				Fragment fragment = detailsActivity.getSupportFragmentManager().findFragmentById(R.id.fl_layout_sidebar_form_third);

				// At the top level the third container is cleared first, so an old grandchild form
				// does not stay beside the new form.
				if (fragment != null) {
					FragmentTransaction fragmentTransaction = detailsActivity.getSupportFragmentManager().beginTransaction();
					fragmentTransaction.remove(fragment);

					fragmentTransaction.commit();
				}

				FragmentTransaction fragmentTransaction = detailsActivity.getSupportFragmentManager().beginTransaction();
				// 在detailsActivity中，添加新的Fragment。
				fragmentTransaction.replace(R.id.fl_layout_sidebar_form_child, createChildFragment(parentTableName,
						row.getTableName(), primaryKeyValues + "," + row.getPrimaryKeyValue(),
						primaryKeyNames + "," + "PK_UID", R.id.fl_layout_sidebar_form_child));
				fragmentTransaction.commitAllowingStateLoss();
			}

			recordAdapter.notifyDataSetChanged();
		}

	}

	/**
	 * Does nothing before the view exists, since recordAdapter is created in initView; otherwise
	 * it re-runs the same key filter and swaps in the fresh rows.
	 */
	public void refreshRecords() {
		if (recordAdapter != null) {
			TableDefinition table = DataManager.getInstance().getLayerByName(tableName);

			String query = getQueryFilter();

			ArrayList<DataRow> adapterRecords = table.queryWhere("*", query).getRows();

			recordAdapter.getRecords().clear();
			recordAdapter.setRecords(adapterRecords);

			recordAdapter.notifyDataSetChanged();
		}
	}

	/**
	 * 使用Fragment的工厂方法模式，创建自己
	 */
	public static SidebarChildListFragment newInstance(String parentTableName, String tableName,
			String primaryKeyNames, String primaryKeyValues, int containerId) {
		// The key strings and container are set here because createView builds the list from them.
		SidebarChildListFragment fragment = new SidebarChildListFragment();
		// 设置图层。
		fragment.setTables(parentTableName, tableName);
		fragment.setPrimaryKeyValues(primaryKeyValues);
		fragment.setPrimaryKeyNames(primaryKeyNames);
		fragment.setContainerId(containerId);
		return fragment;
	}

	private DetailsSidebarFormFragment createChildFragment(String parentTableName2, String tableName2,
			String primaryKeyNames2, String primaryKeyValues2, int container) {

		FragmentRouter routerInstance = FragmentRouter.getInstance();
		DetailsSidebarFormFragment listFragment = routerInstance.createFeatureFragmentWithTitle(parentTableName2, tableName2, primaryKeyNames2, primaryKeyValues2, container);
		listFragment.setReadOnly(!this.childEditable);

		return listFragment;
	}

	/**
	 * Defaults to editable when the application has no permission checker registered.
	 */
	private boolean isTableEditable(String tableName) {
		SidebarFormChildListFragment.VisibilityFilter permissionChecker = MapzoneApplication.getInstance().getFragmentListener();
		if (permissionChecker != null) {
			return permissionChecker.isEditable(tableName);
		}

		return true;
	}

	/**
	 * The title falls back to the raw table name when findLayer returns no definition.
	 */
	public void setTables(String parentTableName, String tableName) {
		this.parentTableName = parentTableName;
		this.tableName = tableName;

		this.tableTitle = tableName;
		TableDefinition tableDefinition = DataManager.getInstance().findLayer(tableName);
		if (tableDefinition != null) {
			this.tableTitle = tableDefinition.toString();
		}
	}

	/**
	 * Runs the same teardown as closeChildFragments (deeper containers, parent-table list, panel)
	 * inside an ImmediateTask, but leaves this fragment in place.
	 */
	@Override
	public void refresh() {
		new ImmediateTask(detailsActivity) {

			@Override
			public void performTask(Context context) throws Exception {
				setActionInfo("关闭子Fragment");

				List<ParentTableBean> beanList = new ArrayList<ParentTableBean>();
				Fragment fragment = detailsActivity.getSupportFragmentManager().findFragmentById(R.id.fl_layout_sidebar_form_child);
				Fragment thirdFragment = detailsActivity.getSupportFragmentManager().findFragmentById(R.id.fl_layout_sidebar_form_third);
				if (containerId == R.id.fl_layout_sidebar_form) {
					if (fragment != null) {
						FragmentTransaction fragmentTransaction = detailsActivity.getSupportFragmentManager().beginTransaction();
						fragmentTransaction.remove(fragment);
						fragmentTransaction.commit();
					}

					if (thirdFragment != null) {
						FragmentTransaction fragmentTransaction = detailsActivity.getSupportFragmentManager().beginTransaction();
						fragmentTransaction.remove(thirdFragment);
						fragmentTransaction.commit();
					}
				} else if (containerId == R.id.fl_layout_sidebar_form_child) {
					if (thirdFragment != null) {
						FragmentTransaction fragmentTransaction = detailsActivity.getSupportFragmentManager().beginTransaction();
						fragmentTransaction.remove(thirdFragment);
						fragmentTransaction.commit();
					}
				}

				// 在detailsActivity的集合中，删除参数。
				for (ParentTableBean parentTableBean : detailsActivity.getTableDefinition()) {
					if (parentTableBean.getParentTableName().equals(tableName)) {
						break;
					}

					beanList.add(parentTableBean);
				}

				detailsActivity.getTableDefinition().clear();
				detailsActivity.getTableDefinition().addAll(beanList);

				PanelManager.closePanel();

			}

		};
	}

	public void setPrimaryKeyNames(String primaryKeyFieldNames) {
		this.primaryKeyNames = primaryKeyFieldNames;
	}

	public void setPrimaryKeyValues(String primaryKeyValues) {
		this.primaryKeyValues = primaryKeyValues;
	}

	/**
	 * 执行最大值填充
	 */
	private void fillMaxValue(DataRow currentFeatureRecord, ValueGroup valueGroup) {
		// The ValueGroup supplies three things. getKey is the field whose integer max is taken,
		// and getName is an optional field whose value in the new row limits the search. getValues
		// lists the fields copied from the result into the new row. E.g. key NO and name AREA with
		// AREA='5' give SELECT max(CAST(NO AS INTEGER)), * FROM t WHERE AREA='5'; SQLite returns
		// the other columns from the row holding that max.
		String tableName = currentFeatureRecord.getTableName();

		String fillField = valueGroup.getKey();
		String maxColumn = "max(CAST(" + fillField + " AS INTEGER))";
		String sql = "SELECT " + maxColumn + ", *  FROM " + tableName;

		String wherecase = valueGroup.getName();
		if (!TextUtils.isEmpty(wherecase)) {
			sql += " WHERE " + wherecase + "="
					+ DatabaseUtils.sqlEscapeString(String.valueOf(currentFeatureRecord.getString(wherecase)));
		}

		TableDefinition layerByName = DataManager.getInstance().getLayerByName(tableName);
		DataRowSet maxRecordSet = layerByName.getProviderForTable().queryTableInfo(sql);
		// Any result other than exactly one row, or an empty max, leaves the new row untouched.
		if (maxRecordSet.getRowCount() != 1) {
			return;
		}

		DataRow maxRecord = maxRecordSet.getRow(0);
		String maxValue = maxRecord.getString(maxColumn);
		if (TextUtils.isEmpty(maxValue)) {
			return;
		}

		for (String value : valueGroup.getValues()) {
			// Listed fields that the table lacks are skipped.
			if (layerByName.getField(value) == null) {
				continue;
			}

			currentFeatureRecord.setValue(value, maxRecord.getString(value));
		}
	}

	@Override
	public void onDestroyTry() throws Exception {
		// Pairs with the setPayload call in createView.
		MapzoneApplication.getInstance().applyPayload(this);

		super.onDestroyTry();
	}

	/**
	 * Changes the selected row's value only when the field is one of the list columns;
	 * selectedPosition is expected to point at a row in the adapter.
	 */
	public void updateFieldValue(final String fieldName, final String value) {
		new ImmediateTask(detailsActivity) {
			@Override
			public void performTask(Context context) throws Exception {
				setActionInfo("更加字段名刷新");
				// 刷新当前字段名称与fieldName匹配的展示项。
				if (!titleFieldNames.contains(fieldName.toUpperCase())) {
					return;
				}
				recordAdapter.getRecords().get(selectedPosition).setValue(fieldName, value);

				recordAdapter.notifyDataSetChanged();
			}
		};
	}

	public void setContainerId(int containerId) {
		this.containerId = containerId;
	}

	@Override
	public void setPosition(int position) {
		this.selectedPosition = position;
	}

	public void setChildEditable(boolean editable) {
		this.childEditable = editable;
	}

	/**
	 * Inflates the layout and builds the list, then registers this fragment with the application.
	 * It also creates, with state 0, the three fillers that addRecord uses.
	 */
	@Override
	public View createView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.fragment_sidebar_list_layout, container, false);
		detailsActivity = (DetailsActivity) getActivity();
		initView(v);

		MapzoneApplication.getInstance().setPayload(this);

		uidFiller = new AttributeAutoFiller();
		uidFiller.onStatusChanged(0);

		this.relationFiller = new CalculatedFieldFiller();
		this.relationFiller.onStatusChanged(0);

		sequenceFiller = new IncreaseFieldFill();
		sequenceFiller.setIndex(0);


		MzLog.logDebug("DeailsSidebarChildListFragment，执行侧栏列表");
		return v;
	}

	/**
	 * Stores the tapped index as the selection, then opens that row's form one container deeper,
	 * as addRecord does for new rows. commitAllowingStateLoss lets the swap go ahead even after
	 * state has been saved.
	 */
	public void onRecordClicked(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
		DataRow row = recordAdapter.getRecords().get(arg2);
		selectedPosition = arg2;
		if (containerId == R.id.fl_layout_sidebar_form_child) {
			// 在detailsActivity中，修改第二弹列表值。

			FragmentTransaction fragmentTransaction = detailsActivity.getSupportFragmentManager().beginTransaction();
			// 在detailsActivity中，添加新的Fragment。
			fragmentTransaction.replace(R.id.fl_layout_sidebar_form_third, createChildFragment(parentTableName,
					row.getTableName(), primaryKeyValues + "," + row.getPrimaryKeyValue(),
					primaryKeyNames + "," + "PK_UID", R.id.fl_layout_sidebar_form_third));
			fragmentTransaction.commitAllowingStateLoss();
		} else if (containerId == R.id.fl_layout_sidebar_form) {
			// 在detailsActivity中，修改第二弹列表值。

			Fragment fragment = detailsActivity.getSupportFragmentManager().findFragmentById(R.id.fl_layout_sidebar_form_third);

			if (fragment != null) {
				FragmentTransaction fragmentTransaction = detailsActivity.getSupportFragmentManager().beginTransaction();
				fragmentTransaction.remove(fragment);

				fragmentTransaction.commit();
			}

			FragmentTransaction fragmentTransaction = detailsActivity.getSupportFragmentManager().beginTransaction();
			// 在detailsActivity中，添加新的Fragment。
			fragmentTransaction.replace(R.id.fl_layout_sidebar_form_child, createChildFragment(parentTableName,
					row.getTableName(), primaryKeyValues + "," + row.getPrimaryKeyValue(),
					primaryKeyNames + "," + "PK_UID", R.id.fl_layout_sidebar_form_child));
			fragmentTransaction.commitAllowingStateLoss();
		}
		recordAdapter.notifyDataSetChanged();
	}

	/**
	 * A position equal to the record count marks a new row, which is appended and selected; any
	 * other position only moves the selection, since that row is already listed.
	 */
	public void onRecordSaved(final int position, final DataRow row) {
		new ImmediateTask(detailsActivity) {

			@Override
			public void performTask(Context context) throws Exception {

				setActionInfo("新增或更新list记录");
				if (position == recordAdapter.getRecords().size()) {
					recordAdapter.getRecords().add(row);
					selectedPosition = recordAdapter.getRecords().size() - 1;
				} else {
					selectedPosition = position;
				}

				recordAdapter.notifyDataSetChanged();
			}
		};
	}

	/**
	 * Prefers the table's display-field setting, upper-cased and split on commas, keeping names
	 * the table knows, up to maxTitleColumns of them. Only when none match does it take the first
	 * visible fields. It lowers maxTitleColumns when fewer exist, e.g. two visible fields set it
	 * to 2 for the rest of this fragment's life.
	 */
	private List<FieldDefinition> loadTitleFields(TableDefinition table) {
		String fieldNames = table.getTableInfo().getDisplayFieldDef();
		List<FieldDefinition> list = new ArrayList<>();
		if (!TextUtils.isEmpty(fieldNames)) {
			String[] fieldNameList = fieldNames.toUpperCase().split(",");
			if (fieldNameList != null && fieldNameList.length > 0) {
				for (String fieldName : fieldNameList) {
					FieldDefinition field = table.getField(fieldName);
					if (field != null) {
						list.add(field);
						if (list.size() == maxTitleColumns) {
							break;
						}
					}
				}
			}
		}

		if (list.size() <= 0) {
			ArrayList<FieldDefinition> visibleFields = table.getVisibleFields();
			if (visibleFields.size() < maxTitleColumns) {
				maxTitleColumns = visibleFields.size();
			}

			for (int i = 0; i < maxTitleColumns; i++) {
				list.add(visibleFields.get(i));
			}
		}

		return list;
	}
}
