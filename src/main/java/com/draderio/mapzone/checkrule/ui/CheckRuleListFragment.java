/*
 * Lists the rules that failed the check, taken from the hosting CheckDataResultActivity, which
 * must be the fragment's activity. A row click is first offered to the RuleClickInterceptor with
 * type 0, then to handleRuleClick. handleRuleClick tries the router, then chooses a screen by the
 * number of result keys. The menu button opens a three-entry popup. Its selection is resolved
 * against selectedPosition, which is stored when the popup opens.
 */
package com.draderio.mapzone.checkrule.ui;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import com.draderio.R;
import com.draderio.datacheck.CheckRule;
import com.draderio.datacheck.CheckRuleRouter;
import com.draderio.datacheck.DataCheckLogic;
import com.draderio.layer.config.DataManager;
import com.calvira.dradavo.base.BaseFragment;
import com.calvira.dradavo.listener.ItemClickListener;
import com.calvira.dradavo.listener.ViewClickListener;
import cn.dradavo.mapzone.view.BasePopup;

import java.util.ArrayList;

public class CheckRuleListFragment extends BaseFragment {
	/**
	 * Written by showMenuForPosition and read later by menuItemSelectListener, so it always refers
	 * to the row whose menu was opened last.
	 */
	private int selectedPosition;
	private int clickedPosition;
	private CheckRuleAdapter adapter;
	private CheckDataResultActivity resultActivity;
	/**
	 * Only takes effect if set before createView, where it is handed to the adapter.
	 */
	private int menuMode;
	private String recordGuid;
	private String tableName;
	private String filter;

	private ViewClickListener menuClickListener = new ViewClickListener() {
		@Override
		public void onClick_try(View v) {
			// The cast relies on the adapter having stored the row position as an Integer in the
			// button's plain tag.
			int position = (Integer) v.getTag();
			showMenuForPosition(v, position);
		}
	};

	private ItemClickListener menuItemSelectListener = new ItemClickListener() {
		@Override
		public void onItemClickTry(AdapterView<?> parent, View view, int position, long id) {
			CheckRule item = adapter.getItem(selectedPosition);
			// Indices follow the order of menuList in showMenuForPosition: 0 rule info, 1 ignore
			// in the current record, 2 ignore in all records.
			if (position == 0) {
				Intent intent = new Intent(getActivity(), CheckRuleInfoActivity.class);
				intent.putExtra("checkRule_info", item);
				startActivity(intent);
			} else if (position == 1) {
				if (!TextUtils.isEmpty(recordGuid)) {
					// Ignoring for the current record needs the record guid, so an empty guid only
					// shows a toast.
					resultActivity.updateRuleResult(1, selectedPosition,recordGuid);
				}else{
					Toast.makeText(getContext(), "没有获取到当期记录的MZGUID，此功能无法使用。", Toast.LENGTH_LONG).show();
				}
			} else if (position == 2) {
				// An empty key marks the ignore for all records rather than one record.
				resultActivity.updateRuleResult(1, selectedPosition,"");
			}
		}
	};

	private ViewClickListener itemClickListener = new ViewClickListener() {
		@Override
		public void onClick_try(View v) {
			// Reads the keyed tag, not the plain tag, because the plain tag holds the ViewHolder
			// cache.
			Object tag = v.getTag(CheckRuleAdapter.POSITION_TAG_KEY);
			int position = (Integer) tag;
			clickedPosition = position;// 当前被点击的规则位置
			CheckRule item = adapter.getItem(position);
			RuleClickInterceptor ruleClickInterceptor = DataManager.getInstance().getCheckRuleView();
			if (ruleClickInterceptor != null) {
				// Type 0 tells the interceptor the click came from the failed list;
				// PassRulesFragment uses 1 and IgnoreRulesFragment uses 2 and 3.
				if (ruleClickInterceptor.shouldIntercept(0, v.getContext(), item)) {
					return;
				}
			}
			// Stores the row's list position in the rule before it is passed to the router or
			// DataCheckLogic.
			item.setObjectId(position);
			handleRuleClick(v, item);
		}
	};

	@Override
	public void onResumeTry() throws Exception {
		super.onResumeTry();
		// Re-reads the failed list on each resume, so changes made on other screens show when the
		// user returns.
		refreshData();
	}

	public void refreshData() {
		ArrayList<CheckRule> failedList = resultActivity.getFailedList();
		adapter.setItems(failedList);
		adapter.notifyDataSetChanged();
	}

	public void setMenuMode(int menuMode) {
		this.menuMode = menuMode;
	}

	@Override
	public View createView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.fragment_pass_rules, null);

		ListView rootListView = (ListView) rootView.findViewById(R.id.elv_check_data_resut_activity);
		// Caches the record guid, table name and filter once, at view creation; later changes in
		// the activity are not seen here.
		resultActivity = (CheckDataResultActivity) getActivity();
		recordGuid = resultActivity.getPkUid();
		tableName = resultActivity.getMainTableName();
		filter = resultActivity.getFilter();
		adapter = new CheckRuleAdapter(resultActivity, itemClickListener, menuClickListener);
		adapter.setMenuMode(menuMode);
		ArrayList<CheckRule> failedList = resultActivity.getFailedList();
		adapter.setItems(failedList);
		rootListView.setAdapter(adapter);
		refreshData();
		return rootView;
	}

	private void showMenuForPosition(View v, int position) {
		this.selectedPosition = position;
		ArrayList<String> menuList = new ArrayList<String>();
		menuList.add("数据检查规则");
		menuList.add("在当前记录中忽略此规则");
		menuList.add("在所有记录中忽略此规则");

		new BasePopup(getActivity(), v, null, menuList, true, menuItemSelectListener);
	}

	/**
	 * 对规则进行处理
	 */
	private void handleRuleClick(View v, CheckRule item) {
		// 先交给外部路由处理，已处理则不再继续
		CheckRuleRouter router = DataCheckLogic.getInstance().getRouter();
		if (router != null) {
			// An external router gets the first chance; if it returns true, nothing else runs.
			boolean isHandle = router.onRuleOpen(getActivity(), item, item.getTableName(), item.getResultKeys());
			if (isHandle) {
				return;
			}
		}
		ArrayList<String> resultKeys = item.getResultKeys();
		int size = resultKeys.size();
		// A rule with no result keys does nothing on click.
		if (size == 0) {
		} else if (size == 1) {
			// 只有一条结果时直接打开该记录
			DataCheckLogic logic = DataCheckLogic.getInstance();
			// With exactly one result key, the single failing record is shown directly using that
			// key.
			logic.showRuleError(getActivity(), resultActivity.getFailedList(), item, item.getTableName(), resultKeys.get(0),resultActivity.getShowErrorType());
		} else {
			DataCheckLogic logic = DataCheckLogic.getInstance();
			boolean isOpened = logic.openRule(getActivity(), item);
			// With two or more keys, DataCheckLogic.openRule is tried first, and false falls back
			// to the error list screen.
			if (!isOpened) {
				//接口没有实现，则默认一种方式
				Intent intent = new Intent(resultActivity, CheckRuleErrorListActivity.class);
				intent.putExtra("checkRule", item);
				// Unlike the other branches, this passes the activity's main table name rather
				// than item.getTableName().
				intent.putExtra("tableName", tableName);
				intent.putExtra("showErrorType",resultActivity.getShowErrorType());
				intent.putExtra("filter",filter);
				resultActivity.startActivity(intent);
			}
		}
	}
}
