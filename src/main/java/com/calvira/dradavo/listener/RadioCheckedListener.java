/*
 * Forwards RadioGroup check changes to onCheckedChangedTry after a time-only debounce. Exceptions
 * go to onError, then to defErrorHandle if onError returns false.
 */
package com.calvira.dradavo.listener;

import android.widget.RadioGroup;

import com.calvira.dradavo.common.DelayConfig;
import com.calvira.dradavo.error.ErrorAwareBase;

/**
 * 在{@link RadioGroup.OnCheckedChangeListener}基础上加了防重复触发和异常捕获<br>
 */
abstract public class RadioCheckedListener extends ErrorAwareBase implements RadioGroup.OnCheckedChangeListener {
    // 防止快速连点
    private long lastClickTime = 0;

    @Deprecated
    @Override
    public final void onCheckedChanged(RadioGroup group, int checkedId) {
        long now = System.currentTimeMillis();
        // Neither the group nor the id is compared, so any change within DelayConfig.defaultDelay
        // ms of the last accepted one is dropped, even for a different button.
        if (now - lastClickTime < DelayConfig.defaultDelay) {
            return;
        }
        try {
            lastClickTime = now;
            onCheckedChangedTry(group, checkedId);
        } catch (Exception e) {
            e.printStackTrace();
            if (!onError(e, group.getContext(), group)) {
                defErrorHandle(e, group.getContext(), group);
            }
        }
    }

    public abstract void onCheckedChangedTry(RadioGroup group, int checkedId) throws Exception;


}
