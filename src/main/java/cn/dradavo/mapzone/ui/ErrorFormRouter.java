/*
 * Supplies error screens to the data-check library. Level 0 maps to the class held in
 * activityClass, and any other level maps to ShowErrorFormActivity. Both rule hooks return false
 * without doing anything.
 */
package cn.dradavo.mapzone.ui;

import android.app.Activity;

import cn.dradavo.mapzone.activity.CheckRuleShowErrorActivity;
import cn.dradavo.mapzone.common.ShowErrorFormActivity;
import com.draderio.datacheck.CheckRule;
import com.draderio.datacheck.CheckRuleRouter;

import java.util.List;

/**
 * ErrorFormRouter：错误表单跳转界面。
 */
public class ErrorFormRouter implements CheckRuleRouter {
    private Class<?> activityClass = CheckRuleShowErrorActivity.class;

    @Override
    public Class<?> getErrorActivity() {
        return getErrorActivityFor(0);
    }

    @Override
    public Class<?> getErrorActivityFor(int level) {
        // getErrorActivity delegates here with level 0, so both lookups read the same
        // activityClass field.
        if (level == 0) return activityClass;
        return ShowErrorFormActivity.class;
    }

    @Override
    public boolean onRuleOpen(Activity context, CheckRule rule, String ruleId, List<String> fieldNames) {
        return false;
    }

    @Override
    public boolean onRuleError(CheckRule rule, String msg, String ruleId) {
        return false;
    }
}
