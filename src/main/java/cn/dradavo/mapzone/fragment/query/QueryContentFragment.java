/*
 * Shows the query results for one table in a list with up to four column titles, and offers two
 * actions: swapping in a field-settings screen inside the shared query container, or starting
 * grouping statistics with the table's saved filter. createView inflates the layout, then
 * bindViews wires the click handlers, attaches the list adapter and records the four title view
 * ids, and only then can fillTitles run, because it reads both rootView and titleViewIds. The
 * table name comes from newInstance and is also kept in the arguments Bundle, so onCreateTry can
 * restore it. The static QueryFragment.mode is shared with the other query screens, and this class
 * both sets it and resets it.
 */
package cn.dradavo.mapzone.fragment.query;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.FragmentTransaction;

import cn.dradavo.mapzone.R;
import cn.dradavo.mapzone.adapter.QueryResultListAdapter;
import cn.dradavo.mapzone.groupingstatistics.GroupingStatisticsActivity;

import com.draderio.layer.config.DataManager;
import com.draderio.layer.config.FieldDefinition;
import com.draderio.layer.config.TableDefinition;
import com.calvira.dradavo.base.BaseFragment;
import com.calvira.dradavo.listener.ViewClickListener;
import com.calvira.dradavo.util.MapSettings;
import com.calvira.dradavo.util.MzLog;

import java.util.ArrayList;

@SuppressLint("ValidFragment")
public class QueryContentFragment extends BaseFragment {

	/** 数据表名 */
	private String tableName;
	private String[] fieldNames;
	private ArrayList<Integer> titleViewIds;
	private ArrayList<FieldDefinition> fieldValues;

	/** 查询结果列表 */
	protected ListView listView;
	protected View rootView;

	/**
	 * Sets the table name both directly and in the arguments Bundle, so a fragment the system
	 * re-creates through the no-argument constructor can still recover it in onCreateTry.
	 */
	public static QueryContentFragment newInstance(String tableName) {
		QueryContentFragment f = new QueryContentFragment();
		f.setTableName(tableName);
		Bundle args = new Bundle();
		args.putString("tableName", tableName);
		f.setArguments(args);
		return f;
	}

	@Override
	public void onCreateTry(Bundle savedInstanceState) {
		super.onCreateTry(savedInstanceState);
		// A name already given through setTableName wins, and the argument is read only when the
		// field is still null.
		if (tableName == null && getArguments() != null) {
			tableName = getArguments().getString("tableName");
		}
	}

	public void setTableName(String tableName) {
		this.tableName = tableName;
	}

	@Override
	public void onDestroyTry() throws Exception {
		super.onDestroyTry();
		// Leaving the results list resets the shared query mode to 1, unless the settings screen replaced it.
		if (QueryFragment.mode != 8) {
			QueryFragment.mode = 1;
		}
	}

	// 点击监听
	ViewClickListener clickListener = new ViewClickListener() {
		@Override
		public void onClick_try(View v) throws Exception {
			int id = v.getId();
			// FragmentTransaction.commit is applied asynchronously, so mode is already 8 when this
			// fragment's onDestroyTry runs after the replace, and the reset to 1 is skipped.
			if (id == R.id.query_content_fragment_setting) {

				QueryResultFieldsFragment resultFieldFragment = QueryResultFieldsFragment.newInstance(tableName);
				FragmentTransaction transaction = QueryFragment.getSupportFragmentManagerOf(getActivity()).beginTransaction();
				transaction.replace(R.id.query_fragment_content_fl, resultFieldFragment);
				transaction.commit();
				QueryFragment.mode = 8;
				QueryFragment.modeChangeListener.onStatusUpdate(8, "");

			} else if (id == R.id.query_content_fragment_tongji) {
				// The filter SQL and the date string are read from MapSettings under keys prefixed
				// with the table name, and each is an empty string when nothing was saved for that
				// table.
				String sqlStr = MapSettings.getInstanceNoContext()
						.getStringOrDefault(tableName + QueryFilterFragment.FILTER_STR_KEY, "");
				String dateStr = MapSettings.getInstanceNoContext().getStringOrDefault(tableName + QueryFilterFragment.DATE_KEY, "");
				Intent intent = new Intent(getContext(), GroupingStatisticsActivity.class);
				intent.putExtra("grouping_statistics_table_name", tableName);
				intent.putExtra("QUERYFILTERSQL", sqlStr);
				intent.putExtra("QUERYFILTERSTR", dateStr);
				startActivity(intent);

			}

		}
	};

	/**
	 * Run after bindViews. Titles come from the table's comma-separated display-field setting, or
	 * from the table's first fields when that setting is empty.
	 */
	public void fillTitles() {
		TableDefinition tempLayer = DataManager.getInstance().getLayerByName(tableName);
		fieldValues = tempLayer.getFields();

		String displayFields = tempLayer.getTableInfo().getDisplayFieldDef();
		if (!TextUtils.isEmpty(displayFields)) {
			fieldNames = displayFields.split(",");
		}

		if (fieldNames == null || fieldNames.length == 0) {

			// 取图层，前4个字段
			for (int index = 0; index < titleViewIds.size(); index++) {
				int titleId = titleViewIds.get(index);

				TextView titleView = (TextView) rootView.findViewById(titleId);
				if (fieldValues.size() > index) {
					titleView.setText(fieldValues.get(index).aliasName);
					titleView.setVisibility(View.VISIBLE);
				}

			}
		}

		else {
			// Only four title views exist, so at most four display fields are shown; a configured
			// name that is not in the table is shown as its raw name.
			int size = fieldNames.length <= 4 ? fieldNames.length : 4;
			for (int index = 0; index < size; index++) {
				// 设置标题
				FieldDefinition field = tempLayer.getField(fieldNames[index].trim());
				String title = field != null ? field.aliasName : fieldNames[index].trim();
				int titleId = titleViewIds.get(index);
				TextView titleView = (TextView) rootView.findViewById(titleId);
				titleView.setVisibility(View.VISIBLE);
				titleView.setText(title);
			}

		}
	}

	/**
	 * 初始化界面控件及标题控件ID
	 */
	@SuppressLint("NewApi")
	@TargetApi(19)
	public void bindViews() {

		// Both the settings area and the statistics label share clickListener, which tells them
		// apart by view id.
		LinearLayout settingView = (LinearLayout) rootView.findViewById(R.id.query_content_fragment_setting);

		TextView tongjiView = (TextView) rootView.findViewById(R.id.query_content_fragment_tongji);
		settingView.setOnClickListener(clickListener);
		tongjiView.setOnClickListener(clickListener);
		listView = (ListView) rootView.findViewById(R.id.query_fg_content_lv);
		// Called as soon as listView is assigned, because setupAdapter dereferences it.
		setupAdapter();

		LinearLayout titleLayout = (LinearLayout) rootView.findViewById(R.id.query_content_lv_title_ll);
		titleLayout.setBackgroundColor(getResources().getColor(R.color.line_backgraound));
		// The order of these ids sets the column order that fillTitles uses, and there are exactly
		// four of them, which is the cap of four titles.
		titleViewIds = new ArrayList<Integer>();
		titleViewIds.add(R.id.query_content_lv_title_tv1);
		titleViewIds.add(R.id.query_content_lv_title_tv2);
		titleViewIds.add(R.id.query_content_lv_title_tv3);
		titleViewIds.add(R.id.query_content_lv_title_tv4);
	}

	/**
	 * Gives the adapter the table name and this fragment. It depends on listView already having
	 * been found in bindViews.
	 */
	protected void setupAdapter() {
		QueryResultListAdapter adapter2 = new QueryResultListAdapter(getActivity(), tableName, this);
		listView.setAdapter(adapter2);
	}

	@SuppressLint("NewApi")
	@TargetApi(19)
	@Override
	public View createView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// The order matters: bindViews fills titleViewIds before fillTitles reads it.
		rootView = inflater.inflate(R.layout.liebiao_query__content_fg, container, false);
		MzLog.logDebug("QueryContentFragment，执行查询结果界面");
		bindViews();
		fillTitles();
		return rootView;
	}

}
