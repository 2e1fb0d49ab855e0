/*
 * Wraps CompoundButton check changes so that a repeat from the same button within
 * DelayConfig.defaultDelay ms is dropped. Exceptions from onCheckedChangedTry go first to onError,
 * and to defErrorHandle if onError returns false.
 */
package com.calvira.dradavo.listener;

import android.widget.CompoundButton;

import com.calvira.dradavo.common.DelayConfig;
import com.calvira.dradavo.error.ErrorAwareBase;

/**
 * 在{@link CompoundButton.OnCheckedChangeListener}基础上加了防重复触发和异常捕获<br>
 */
abstract public class CheckedChangeListener extends ErrorAwareBase implements CompoundButton.OnCheckedChangeListener {
    private CompoundButton lastCompoundButton;
    private long lastClickTime = 0;

    @Deprecated
    @Override
    public final void onCheckedChanged(CompoundButton compoundButton, boolean b) {
        long now = System.currentTimeMillis();
        // The button is compared by reference and the new checked state is ignored. Toggling one
        // button back within the delay is dropped, while a different button always passes.
        if (lastCompoundButton == compoundButton) {
            if (now - lastClickTime < DelayConfig.defaultDelay) {
                return;
            }
        }
        try {
            lastCompoundButton = compoundButton;
            lastClickTime = now;
            onCheckedChangedTry(compoundButton, b);
        } catch (Exception e) {
            e.printStackTrace();
            if (!onError(e, compoundButton.getContext(), compoundButton)) {
                defErrorHandle(e, compoundButton.getContext(), compoundButton);
            }
        }
    }

    public abstract void onCheckedChangedTry(CompoundButton compoundButton, boolean b) throws Exception;
}
