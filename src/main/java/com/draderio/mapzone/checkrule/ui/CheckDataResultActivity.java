/*
 * Shows the outcome of data-check rules in three tabs: failed, passed and ignored. The intent's
 * map of rule lists is flattened into allRules and split by classifyRules into ignoredList,
 * failedList and passedList, and the tab fragments are refreshed against these lists through
 * refreshFragment. The check is run again on a background OperationTask when the user taps the
 * re-check menu item, and on every resume after the first; the new results replace the lists.
 * updateRuleResult and markRuleHandled move single rules between the lists when their ignore state
 * changes, and re-query a rule to decide between passed and failed.
 */
package com.draderio.mapzone.checkrule.ui;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.draderio.R;
import com.draderio.datacheck.CheckRule;
import com.draderio.datacheck.CheckRuleList;
import com.draderio.datacheck.DataCheckLogic;
import com.draderio.layer.config.DataManager;
import com.draderio.layer.config.TableDefinition;
import com.draderio.screen.DisplayUtil;
import com.calvira.dradavo.base.MzTitleBarActivity;
import com.calvira.dradavo.listener.ViewClickListener;
import com.calvira.dradavo.task.OperationTask;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * 数据检查结果展示
 *
 */
public class CheckDataResultActivity extends MzTitleBarActivity {
    private TextView notPassTab;
    private TextView passTab;
    private TextView ignoreTab;
    /**
     * The fragment now shown. The tab listener sets it, and refreshFragment uses it to pick which
     * refresh method to call; initView's simulated tap on the failed tab sets it during onCreate.
     */
    private Fragment currentFragment;

    /**
     * 不合格检查结果
     */
    private CheckRuleListFragment notPassFragment;

    /**
     * 合格检查结果
     */
    private PassRulesFragment passFragment;
    /**
     * 忽略检查结果
     */
    private IgnoreRulesFragment ignoreFragment;

    /**
     * 主显示表名称
     */
    private String mainTableName;
    private String tableName;
    /**
     * Copied from DisplayUtil.reserved in loadIntent. When it is 0 the tab bar is visible, and it
     * is handed to the failed-results fragment as its menu mode.
     */
    private int checkType;
    /**
     * Union of every rule list from the intent or from the latest check run. It is cleared and
     * refilled each time, so it holds no rules from earlier runs.
     */
    private CheckRuleList allRules = new CheckRuleList();
    private ArrayList<CheckRule> passedList = new ArrayList<>();
    private ArrayList<CheckRule> failedList = new ArrayList<>();
    private ArrayList<CheckRule> ignoredList = new ArrayList<>();
    private String pkUid;
    private String filter;
    /**
     * Lets the first onResume, which directly follows onCreate, skip the check, because loadIntent
     * has already classified the rules passed in.
     */
    private boolean firstResume = true;
    private int showErrorType = 0;
    private HashMap<String, List<CheckRule>> checkRules;
    /**
     * Whether child tables are included when the check is run again; defaults to true when the
     * intent omits it.
     */
    private boolean checkChildTable = true;

    @Override
    protected boolean keycodeBack() {
        return false;
    }

    @Override
    protected void onCreate_try(Bundle savedInstanceState) {
        super.onCreate_try(savedInstanceState);
        setContentView(R.layout.activity_check_data_result);
        setTitle("数据检查");

        loadIntent(getIntent());

        initView();
    }

    @Override
    protected void onNewIntent_try(Intent intent) {
        loadIntent(intent);

        refreshFragment();
    }

    @Override
    protected void onResume_try() {
        // Every later resume runs the check again, so returning to this screen shows results
        // against the current data.
        if (!firstResume) {
            runCheck();
        } else {
            firstResume = false;
        }
    }

    /**
     * The getters return the live lists, not copies, so any change made through them is seen by
     * classifyRules and updateRuleResult.
     */
    public ArrayList<CheckRule> getIgnoredList() {
        return ignoredList;
    }

    public String getMainTableName() {
        return mainTableName;
    }

    public ArrayList<CheckRule> getPassedList() {
        return passedList;
    }

    public int getShowErrorType() {
        return showErrorType;
    }

    public ArrayList<CheckRule> getFailedList() {
        return failedList;
    }

    public String getPkUid() {
        return pkUid;
    }

    public String getFilter() {
        return filter;
    }

    @SuppressWarnings("unchecked")
    private void loadIntent(Intent intent) {
        // getExtras() is dereferenced directly. mainTableName falls back to tableName when
        // main_tableName is absent.
        Bundle bundle = intent.getExtras();
        checkChildTable = bundle.getBoolean("isCheckChildTable", true);
        tableName = bundle.getString("tableName");
        pkUid = bundle.getString("pk_uid");
        showErrorType = bundle.getInt("showErrorType", 0);
        mainTableName = bundle.getString("main_tableName", tableName);
        filter = bundle.getString("filter");
        checkRules = (HashMap<String, List<CheckRule>>) bundle
            .getSerializable("checkRules");
        // Cleared first so that a new intent replaces the previous rules instead of adding to
        // them; a null or empty map leaves all three lists empty.
        allRules.clear();
        if (checkRules != null
                && checkRules.size() > 0) {
            for (List<CheckRule> list : checkRules.values()) {
                allRules.addAll(list);
            }
        }

        classifyRules(allRules);
        checkType = DisplayUtil.reserved;
    }

    /**
     * Rebuilds the three lists from scratch, and being ignored by the current pkUid wins over
     * results. A rule ignored for pkUid with 3 result rows goes to ignoredList, the same rule not
     * ignored goes to failedList, and one with 0 rows goes to passedList.
     */
    public void classifyRules(ArrayList<CheckRule> list) {
        ignoredList.clear();
        failedList.clear();
        passedList.clear();

        for (CheckRule rule : list) {
            if (rule.isIgnoredBy(pkUid)) {
                ignoredList.add(rule);
            } else if (rule.getResultCount() > 0) {
                failedList.add(rule);
            } else {
                passedList.add(rule);
            }
        }
    }

    private void runCheck() {
        OperationTask task = new OperationTask(
                context, "") {

            @Override
            protected boolean handleResult(Context context,
                                           Object data) throws Exception {
                // Receives the list returned by runOperation, which is allRules itself, so the
                // classification uses the freshly filled rules.
                classifyRules((ArrayList<CheckRule>) data);
                refreshFragment();

                return false;
            }

            @Override
            protected ArrayList<CheckRule> runOperation() throws Exception {

                // This local map shadows the checkRules field, which keeps holding the rules from
                // the intent.
                HashMap<String, List<CheckRule>> checkRules = DataCheckLogic.getInstance().runChecksWithChildren(
                        mainTableName, filter, tableName, checkChildTable);
                // allRules is refilled in place and returned, so handleResult gets this same
                // object.
                allRules.clear();

                for (List<CheckRule> list : checkRules.values()) {
                    allRules.addAll(list);
                }
                return allRules;
            }
        };
        task.execute();
    }

    /**
     * Dispatches on the type of the shown fragment; anything that is neither a passed nor a failed
     * fragment is treated as the ignored fragment.
     */
    private void refreshFragment() {

        if (currentFragment instanceof PassRulesFragment) {
            ((PassRulesFragment) currentFragment).refreshData();
        } else if (currentFragment instanceof CheckRuleListFragment) {
            ((CheckRuleListFragment) currentFragment).refreshData();
        } else {
            ((IgnoreRulesFragment) currentFragment).refreshLists();
        }
    }

    /**
     * 初始化视图
     */
    private void initView() {
        // The tab bar is hidden unless checkType is 0, but the listeners below are attached either
        // way.
        findViewById(R.id.ll_rg_check_type).setVisibility(checkType == 0 ? View.VISIBLE : View.GONE);
        addTextMenuItem("重新检查", new ViewClickListener() {

            @Override
            public void onClick_try(View v) {
                runCheck();
            }
        });

        setContainerId(R.id.frame_check_data_activity);

        LinearLayout llRgCheckType = (LinearLayout) findViewById(R.id.ll_rg_check_type);

        notPassTab = (TextView) findViewById(R.id.rb_not_pass_checked);
        passTab = (TextView) findViewById(R.id.rb_pass_checked);
        ignoreTab = (TextView) findViewById(R.id.rb_ignor_checked);

        // The container shares the listener. Its id matches none of the tabs, so a click on it
        // skips every branch and only shows the current fragment again.
        llRgCheckType.setOnClickListener(tabClickListener);
        notPassTab.setOnClickListener(tabClickListener);
        passTab.setOnClickListener(tabClickListener);
        ignoreTab.setOnClickListener(tabClickListener);

        // Simulates a tap on the failed tab so that the failed results are the first fragment
        // shown.
        notPassTab.performClick();
    }

    ViewClickListener tabClickListener = new ViewClickListener() {

        @Override
        public void onClick_try(View v) throws Exception {

            if (v.getId() == R.id.rb_not_pass_checked) {
                notPassTab.setBackgroundResource(R.color.gps_blue);
                passTab.setBackgroundResource(R.color.white);
                ignoreTab.setBackgroundResource(R.color.white);

                // Each fragment is created on its first selection and then reused, so the same
                // instance is kept across tab switches.
                if (notPassFragment == null) {
                    notPassFragment = new CheckRuleListFragment();
                }

                // Selecting the tab already shown only repaints the tab backgrounds and does not
                // call showFragment.
                if (currentFragment == notPassFragment) {
                    return;
                }

                // Only the failed-results fragment receives checkType, and it receives it each
                // time that fragment becomes the shown one.
                notPassFragment.setMenuMode(checkType);
                currentFragment = notPassFragment;

            } else if (v.getId() == R.id.rb_pass_checked) {

                notPassTab.setBackgroundResource(R.color.white);
                passTab.setBackgroundResource(R.color.gps_blue);
                ignoreTab.setBackgroundResource(R.color.white);

                if (passFragment == null) {
                    passFragment = new PassRulesFragment();
                }

                if (currentFragment == passFragment) {
                    return;
                }

                currentFragment = passFragment;

            } else if (v.getId() == R.id.rb_ignor_checked) {

                notPassTab.setBackgroundResource(R.color.white);
                passTab.setBackgroundResource(R.color.white);
                ignoreTab.setBackgroundResource(R.color.gps_blue);

                if (ignoreFragment == null) {
                    ignoreFragment = new IgnoreRulesFragment();
                }

                if (currentFragment == ignoreFragment) {
                    return;
                }
                currentFragment = ignoreFragment;
            }
            showFragment(currentFragment);

        }
    };

    /**
     * tabType 0 takes the rule at pos from passedList and 1 takes it from failedList; both move it
     * to ignoredList. tabType 2 takes it from ignoredList and sends it to passedList or failedList
     * after a new query. pos must be a valid index in the chosen list. Any other tabType changes
     * nothing but still refreshes.
     */
    public void updateRuleResult(int tabType, int pos, String pk) {
        switch (tabType) {
            case 0:
            case 1:
                CheckRule rule = null;
                if (tabType == 0) { // 合格
                    rule = passedList.remove(pos);
                } else if (tabType == 1) { // 不合格
                    rule = failedList.remove(pos);
                }
                // An empty or null pk applies to the whole rule through setIgnored(false);
                // otherwise only that one key is recorded with setIgnoreData.
                if (TextUtils.isEmpty(pk)) { // 忽略全部
                    rule.setIgnored(false);
                } else { // 忽略其中的某一项
                    rule.setIgnoreData(pk);
                }

                ignoredList.add(rule);
                break;
            case 2:
                rule = ignoredList.remove(pos);

                if (TextUtils.isEmpty(pk)) { // 全部取消忽略
                    rule.setIgnored(true);
                } else { // 取消忽略的某一项
                    rule.removeIgnoreData(pk);
                }

                // isPassed queries the rule's rows again, so the destination reflects the current
                // data rather than the count from the last check.
                if (isPassed(rule)) { // 没有结果了,应该移动到合格里面
                    passedList.add(rule);
                } else { // 不合格, 显示不合格的对象
                    failedList.add(rule);
                }

                break;
        }
        refreshFragment();
    }

    /**
     * Same move as tabType 2 of updateRuleResult, but the rule is found by equality instead of by
     * position. If it is not in ignoredList, the removal does nothing and the rule is still added
     * to passedList or failedList.
     */
    public void markRuleHandled(CheckRule rule, String pk) {
        ignoredList.remove(rule);

        if (TextUtils.isEmpty(pk)) { // 全部取消忽略
            rule.setIgnored(true);
        } else { // 取消忽略的某一项
            rule.removeIgnoreData(pk);
        }

        if (isPassed(rule)) { // 没有结果了,应该移动到合格里面
            passedList.add(rule);
        } else { // 不合格, 显示不合格的对象
            failedList.add(rule);
        }
        refreshFragment();
    }

    /**
     * Queries the rule's result rows again through its table's provider, narrowed by mainTableName
     * and filter, and treats 0 or fewer rows as passed. If no layer matches the rule's table, the
     * query is skipped and the earlier count decides.
     */
    private boolean isPassed(CheckRule rule) {
        TableDefinition layerCfg = DataManager.getInstance().findLayer(
                rule.getTableName());
        if (layerCfg != null) {
            rule.queryRows(layerCfg.getProviderForTable(), mainTableName, filter);
        }
        return rule.getResultCount() <= 0;
    }
}
