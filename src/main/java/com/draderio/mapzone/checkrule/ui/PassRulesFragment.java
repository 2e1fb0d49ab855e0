/*
 * Lists the rules that passed the check, taken from the hosting CheckDataResultActivity. A row
 * click is offered to the RuleClickInterceptor with type 1 and otherwise opens the rule info
 * screen. The menu button opens a popup whose choices show the info or ignore the rule for the
 * current record or all records. These go through updateRuleResult with 0 as the first argument,
 * where the failed list passes 1.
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
import cn.dradavo.mapzone.view.BasePopup;
import com.draderio.layer.config.DataManager;
import com.calvira.dradavo.base.BaseFragment;
import com.calvira.dradavo.listener.ItemClickListener;
import com.calvira.dradavo.listener.ViewClickListener;

import java.util.ArrayList;

public class PassRulesFragment extends BaseFragment {
	/**
	 * Set when a menu opens and read when one of its entries is chosen.
	 */
	private int selectedPosition;
	private CheckRuleAdapter adapter;
	private CheckDataResultActivity resultActivity;
	private String recordGuid;

	private ViewClickListener menuClickListener = new ViewClickListener() {
		@Override
		public void onClick_try(View v) {
			// The position comes from the Integer the adapter stored in the button's plain tag.
			int position = (Integer) v.getTag();
			showMenuForPosition(v, position);
		}
	};

	private ItemClickListener menuItemSelectListener = new ItemClickListener() {
		@Override
		public void onItemClickTry(AdapterView<?> parent, View view, int position, long id) {
			CheckRule item = adapter.getItem(selectedPosition);
			// Indices match the menuList order built in showMenuForPosition.
			if (position == 0) {
				Intent intent = new Intent(getActivity(), CheckRuleInfoActivity.class);
				intent.putExtra("checkRule_info", item);
				startActivity(intent);
			} else if (position == 1) {
				if (!TextUtils.isEmpty(recordGuid)) {
					// Ignoring in the current record needs the record guid; without it only a
					// toast is shown.
					resultActivity.updateRuleResult(0, selectedPosition, recordGuid);
				}else{
					Toast.makeText(getContext(), "没有获取到当期记录的MZGUID，此功能无法使用。", Toast.LENGTH_LONG).show();
				}
			} else if (position == 2) {
				// An empty key applies the ignore to all records.
				resultActivity.updateRuleResult(0, selectedPosition, "");
			}
		}
	};

	private ViewClickListener itemClickListener = new ViewClickListener() {
		@Override
		public void onClick_try(View v) {
			Object tag = v.getTag(CheckRuleAdapter.POSITION_TAG_KEY);
			int position = (Integer) tag;
			CheckRule item = adapter.getItem(position);
			RuleClickInterceptor ruleClickInterceptor = DataManager.getInstance().getCheckRuleView();
			// Type 1 tells the interceptor the click came from the passed list; true cancels
			// opening the info screen.
			if (ruleClickInterceptor != null && ruleClickInterceptor.shouldIntercept(1, v.getContext(), item)) {
				return;
			}
			openRuleInfo(v, item);
		}
	};

	@Override
	public void onResumeTry() {
		// Reloads the passed list on each resume, so rules moved by other screens appear.
		refreshData();
	}

	public void refreshData() {
		ArrayList<CheckRule> passedList = resultActivity.getPassedList();
		adapter.setItems(passedList);
		adapter.notifyDataSetChanged();
	}

	@Override
	public View createView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.fragment_pass_rules, null);
		ListView rootListView = (ListView) rootView.findViewById(R.id.elv_check_data_resut_activity);
		resultActivity = (CheckDataResultActivity) getActivity();
		// The guid is read once here, and later changes in the activity are not picked up.
		recordGuid = resultActivity.getPkUid();
		adapter = new CheckRuleAdapter(resultActivity, itemClickListener, menuClickListener);
		ArrayList<CheckRule> passedList = resultActivity.getPassedList();
		adapter.setItems(passedList);
		rootListView.setAdapter(adapter);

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

	private void openRuleInfo(View v, CheckRule item) {
		Intent intent = new Intent(getActivity(), CheckRuleInfoActivity.class);
		intent.putExtra("checkRule_info", item);
		startActivity(intent);
	}
}
