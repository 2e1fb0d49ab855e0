/*
 * Shows the attribute form for a record that failed a check rule. readIntent takes the CheckRule
 * from the "checkRule" extra and turns its comma-separated metadata fields into trimmed,
 * lowercased field names. initForm then shows only those fields and puts the rule name in the
 * message view, so it relies on both values set in readIntent.
 */
package cn.dradavo.mapzone.common;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.widget.TextView;

import cn.dradavo.mapzone.R;
import com.draderio.datacheck.CheckRule;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 *
 *查看出错记录属性表单界面
 */

public class ShowErrorFormActivity extends CommonFormActivity {

    private CheckRule checkRule;
    private List<String> ruleKeys;
    private TextView messageView;

    @Override
    protected void readIntent(Intent intent) {
        super.readIntent(intent);
        //获取属性事件对应的校验规则信息
        Bundle data = getIntent().getExtras();
        // Missing extras or a value of another type leave checkRule null, which yields an empty
        // key list.
        Serializable serializable = data != null ? data.getSerializable("checkRule") : null;
        Serializable serializableList = data != null ? data.getSerializable("checkRuleList") : null;
        if (serializable != null) {
            if (serializable instanceof CheckRule) {
                this.checkRule = (CheckRule) serializable;
                checkRule.getObjectId();
            }
        }

        if (serializableList != null) {
            if (serializableList instanceof ArrayList) {
                ArrayList list = (ArrayList) serializableList;
            }
        }

        // Must run after checkRule is assigned, since the key list is read from it.
        this.ruleKeys = getColumnCount();
    }

    //初始化form,显示属性字段等信息
    @Override
    protected void initForm(Context context) {
        //一个规则的所有属性字段显示到form中
        super.showFormFragment(ruleKeys);

        messageView = (TextView) findViewById(R.id.tv_show_error_message_form_activity);
        // With no rule, the view keeps whatever text the layout gives it.
        if (checkRule != null) {
            messageView.setText(checkRule.getRuleName());
        }
    }

    @Override
    public int getRealScreenHeight() {
        // The returned layout must contain the message view that initForm looks up by id.
        return R.layout.activity_common_form_show_error_layout;
    }

    //获取错误规则关联的属性字段名称
    private List<String> getColumnCount() {
        // " Name, AREA " gives ["name", "area"]; "a,,b" gives an empty entry between them, while
        // trailing commas add nothing.
        List<String> ruleKeys = new ArrayList<>();
        if (checkRule != null) {
            String metadataFields = checkRule.getMetadataFields();
            if (!TextUtils.isEmpty(metadataFields)) {
                String[] split = metadataFields.split(",");
                if (split != null && split.length > 0) {
                    for (String key : split) {
                        ruleKeys.add(key.trim().toLowerCase());
                    }
                }
            }
        }
        return ruleKeys;
    }
}
