/*
 * Shows the rules the hosting CheckDataResultActivity reports as ignored, split into two lists by
 * CheckRule.isIgnored(). Rules where it is false go to the current list and rules where it is true
 * go to the all list. Each list has its own adapter and listeners. The two menu listeners record
 * which list was clicked in listType, so the shared menuItemSelectListener can look up
 * selectedPosition in the right adapter through getRuleAt. Row clicks are offered to the
 * interceptor with type 3 (current) or 2 (all) before opening the rule info.
 */
package com.draderio.mapzone.checkrule.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.draderio.R;
import com.draderio.datacheck.CheckRule;
import cn.dradavo.mapzone.view.BasePopup;
import com.draderio.layer.config.DataManager;
import com.calvira.dradavo.base.BaseFragment;
import com.calvira.dradavo.listener.ItemClickListener;
import com.calvira.dradavo.listener.ViewClickListener;

import java.util.ArrayList;

public class IgnoreRulesFragment extends BaseFragment {
	private View rootView;
	/**
	 * Row position of the last opened menu, meaningful only together with listType.
	 */
	private int selectedPosition;
	private CheckRuleAdapter currentAdapter;
	private CheckRuleAdapter allAdapter;
	private CheckDataResultActivity resultActivity;
	private int listType = 1; // 1-本期忽略规则，2-所有忽略规则

	private ViewClickListener currentMenuClickListener = new ViewClickListener() {
		@Override
		public void onClick_try(View v) {
			int position = (Integer) v.getTag();
			// listType must be set before the popup opens, because the later selection reads it
			// through getRuleAt.
			listType = 1;
			showMenuForPosition(v, position);
		}
	};

	private ViewClickListener allMenuClickListener = new ViewClickListener() {
		@Override
		public void onClick_try(View v) {
			int position = (Integer) v.getTag();
			listType = 2;
			showMenuForPosition(v, position);
		}
	};

	private ItemClickListener menuItemSelectListener = new ItemClickListener() {
		@Override
		public void onItemClickTry(AdapterView<?> parent, View view, int position, long id) {
			// Resolved from the adapter chosen by listType at the time the menu was opened.
			CheckRule item = getRuleAt(selectedPosition);
			if (position == 0) {
				Intent intent = new Intent(getActivity(), CheckRuleInfoActivity.class);
				intent.putExtra("checkRule_info", item);

				startActivity(intent);
			} else if (position == 1) {
				String ignoreKey = resultActivity.getPkUid();
				if (listType == 2) {
					// Rules from the all list are handled with an empty key instead of the record
					// guid.
					ignoreKey = "";
				}
				resultActivity.markRuleHandled(item, ignoreKey);
			}
		}
	};

	private ViewClickListener currentItemClickListener = new ViewClickListener() {
		@Override
		public void onClick_try(View v) {
			Object tag = v.getTag(CheckRuleAdapter.POSITION_TAG_KEY);
			int position = (Integer) tag;
			CheckRule item = currentAdapter.getItem(position);
			RuleClickInterceptor ruleClickInterceptor = DataManager.getInstance().getCheckRuleView();
			// Type 3 identifies the current-ignored list to the interceptor.
			if (ruleClickInterceptor != null && ruleClickInterceptor.shouldIntercept(3, v.getContext(), item)) {
				return;
			}
			openRuleInfo(v, item);
		}
	};

	private ViewClickListener allItemClickListener = new ViewClickListener() {
		@Override
		public void onClick_try(View v) {
			Object tag = v.getTag(CheckRuleAdapter.POSITION_TAG_KEY);
			int position = (Integer) tag;
			CheckRule item = allAdapter.getItem(position);
			RuleClickInterceptor ruleClickInterceptor = DataManager.getInstance().getCheckRuleView();
			// Type 2 identifies the all-ignored list to the interceptor.
			if (ruleClickInterceptor != null && ruleClickInterceptor.shouldIntercept(2, v.getContext(), item)) {
				return;
			}
			openRuleInfo(v, item);
		}
	};

	private void initView(View rootView) {
		ListView currentListView = (ListView) rootView.findViewById(R.id.elv_current_data_ignore_resut_activity);
		currentListView.setVisibility(View.VISIBLE);
		currentAdapter = new CheckRuleAdapter(resultActivity, currentItemClickListener, currentMenuClickListener);
		currentListView.setAdapter(currentAdapter);

		ListView allListView = (ListView) rootView.findViewById(R.id.elv_all_data_ignore_resut_activity);
		allAdapter = new CheckRuleAdapter(resultActivity, allItemClickListener, allMenuClickListener);
		allListView.setAdapter(allAdapter);

		// Needs both adapters already created, since refreshLists writes into them.
		refreshLists();
	}
	
	@Override
	public void onResumeTry() throws Exception {
		super.onResumeTry();
		// Rebuilds both lists on every resume from the activity's current ignored list.
		refreshLists();
	}

	public void refreshLists() {
		ArrayList<CheckRule> ignoredList = resultActivity.getIgnoredList();
		ArrayList<CheckRule> currentList = new ArrayList<CheckRule>();
		ArrayList<CheckRule> allList = new ArrayList<CheckRule>();
		// Each rule goes into exactly one list; for example, three ignored rules with isIgnored
		// true, false, true give one current row and two all rows.
		for (CheckRule checkRule : ignoredList) {
			if (checkRule.isIgnored()) {
				allList.add(checkRule);
			} else {
				currentList.add(checkRule);
			}
		}
		// Fresh lists are built on each call, so the adapters never share the activity's own list.
		currentAdapter.setItems(currentList);
		currentAdapter.notifyDataSetChanged();
		allAdapter.setItems(allList);
		allAdapter.notifyDataSetChanged();
	}

	private CheckRule getRuleAt(int position) {
		if (listType == 1) {
			return currentAdapter.getItem(position);
		}
		return allAdapter.getItem(position);
	}

	@Override
	public View createView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		rootView = inflater.inflate(R.layout.fragment_ignore_rules, null);
		// resultActivity must be assigned before initView, because the adapters use it as their
		// context and refreshLists reads from it.
		resultActivity = (CheckDataResultActivity) getActivity();
		initView(rootView);
		return rootView;
	}

	private void showMenuForPosition(View v, int position) {
		this.selectedPosition = position;
		ArrayList<String> menuList = new ArrayList<String>();
		menuList.add("数据检查规则");
		menuList.add("从列表中移除此忽略规则");

		new BasePopup(getActivity(), v, null, menuList, true, menuItemSelectListener);
	}

	private void openRuleInfo(View v, CheckRule item) {
		Intent intent = new Intent(getActivity(), CheckRuleInfoActivity.class);
		intent.putExtra("checkRule_info", item);

		startActivity(intent);
	}
}
