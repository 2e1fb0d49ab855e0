/*
 * Guards AdapterView selection callbacks. onItemSelected drops a repeat of the same position
 * within DelayConfig.defaultDelay ms, while onNothingSelected is never debounced. Both route
 * exceptions to onError, then to defErrorHandle if onError returns false.
 */
package com.calvira.dradavo.listener;

import android.view.View;
import android.widget.AdapterView;

import com.calvira.dradavo.common.DelayConfig;
import com.calvira.dradavo.error.ErrorAwareBase;

/**
 * 在{@link AdapterView.OnItemSelectedListener}基础上加了防重复触发和异常捕获<br>
 */
abstract public class ItemSelectedListener extends ErrorAwareBase implements AdapterView.OnItemSelectedListener {
    /**
     * Starts at -1 so the first selection always reaches onItemSelectedTry.
     */
    private int lastPosition = -1;
    private long lastClickTime = 0;

    @Deprecated
    @Override
    public final void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        long now = System.currentTimeMillis();
        if (position == lastPosition) {
            if (now - lastClickTime < DelayConfig.defaultDelay) {
                return;
            }
        }
        try {
            lastPosition = position;
            lastClickTime = now;
            onItemSelectedTry(parent, view, position, id);
        } catch (Exception e) {
            e.printStackTrace();
            if (!onError(e, parent.getContext(), view)) {
                defErrorHandle(e, parent.getContext(), view);
            }
        }
    }

    @Deprecated
    @Override
    public final void onNothingSelected(AdapterView<?> parent) {
        // This path leaves lastPosition and lastClickTime untouched, so selecting the previous
        // position again right after it can still be dropped.
        try {
            onNothingSelectedTry(parent);
        } catch (Exception e) {
            e.printStackTrace();
            if (!onError(e, parent.getContext(), null)) {
                defErrorHandle(e, parent.getContext(), null);
            }
        }
    }

    public abstract void onNothingSelectedTry(AdapterView<?> parent) throws Exception;

    public abstract void onItemSelectedTry(AdapterView<?> parent, View view, int position, long id) throws Exception;
}
