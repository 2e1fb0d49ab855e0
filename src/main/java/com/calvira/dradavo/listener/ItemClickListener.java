/*
 * Debounces adapter item clicks by position. Exceptions from onItemClickTry go to onError, falling
 * back to defErrorHandle when onError returns false; both receive the clicked view and its
 * context.
 */
package com.calvira.dradavo.listener;

import android.view.View;
import android.widget.AdapterView;

import com.calvira.dradavo.common.DelayConfig;
import com.calvira.dradavo.error.ErrorAwareBase;

/**
 * 在{@link AdapterView.OnItemClickListener}基础上加了防重复点击和异常捕获<br>
 */
abstract public class ItemClickListener extends ErrorAwareBase implements AdapterView.OnItemClickListener {
    /**
     * -1 matches no real position, so the first click always passes. With a delay of D ms,
     * position 3 tapped twice within D runs once, while 3 then 4 runs both.
     */
    private int lastPosition = -1;
    private long lastClickTime = 0;

    @Deprecated
    @Override
    public final void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        long now = System.currentTimeMillis();
        if (lastPosition == position) {
            if (now - lastClickTime < DelayConfig.defaultDelay) {
                return;
            }
        }
        try {
            lastPosition = position;
            lastClickTime = now;
            onItemClickTry(parent, view, position, id);
        } catch (Exception e) {
            e.printStackTrace();
            if (!onError(e, view.getContext(), view)) {
                defErrorHandle(e, view.getContext(), view);
            }
        }
    }

    public abstract void onItemClickTry(AdapterView<?> adapterView, View view, int position, long id) throws Exception;
}
