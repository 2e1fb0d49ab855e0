/*
 * Shows one check rule's table name, rule name, display fields, logic condition and logic result,
 * one text view each, all read from the checkRule_info extra.
 */
package com.draderio.mapzone.checkrule.ui;

import android.content.Intent;
import android.os.Bundle;
import android.widget.TextView;

import com.draderio.R;
import com.draderio.datacheck.CheckRule;
import com.calvira.dradavo.base.MzTitleBarActivity;

/**
 * 展示质检规则信息的Activity
 *
 */
public class CheckRuleInfoActivity extends MzTitleBarActivity {

    /**
     * Casts the found view to TextView, so each id must name a TextView in the content view set
     * before these calls.
     */
    private void setTextById(int viewId, String text) {
        TextView textView = (TextView) findViewById(viewId);
        textView.setText(text);
    }

    @Override
    protected boolean keycodeBack() {
        return false;
    }

    @Override
    protected void onCreate_try(final Bundle savedInstanceState) {
        super.onCreate_try(savedInstanceState);

        setTitle("数据检查规则");

        setContentView(R.layout.activity_check_rule_info);
        Intent intent = getIntent();
        // setContentView has already run, so setTextById can find the views; the extra must be
        // present, as its getters are called directly.
        CheckRule checkRule = (CheckRule) intent.getSerializableExtra("checkRule_info");
        // 设置图层名称
        setTextById(R.id.tv_tablename_check_rule_info, checkRule.getTableName());
        // 设置检查内容
        setTextById(R.id.tv_check_content_check_rule_info, checkRule.getRuleName());
        // 设置显示字段
        setTextById(R.id.tv_field_check_rule_info, checkRule.getMetadataFields());
        // SQL条件
        setTextById(R.id.tv_sql_condition_check_rule_info, checkRule.getLogicCondition());
        // SQL结果
        setTextById(R.id.tv_sql_result_check_rule_info, checkRule.getLogicResult());
    }

}
