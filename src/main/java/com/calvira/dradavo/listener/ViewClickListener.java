/*
 * Drops a second click on the same View within DelayConfig.defaultDelay ms. Exceptions from
 * onClick_try go to onError, then to defErrorHandle if onError returns false.
 */
package com.calvira.dradavo.listener;

import android.view.View;

import com.calvira.dradavo.common.DelayConfig;
import com.calvira.dradavo.error.ErrorAwareBase;

/**
 * 在{@link View.OnClickListener}基础上加了防重复点击和异常捕获<br>
 */
abstract public class ViewClickListener extends ErrorAwareBase implements View.OnClickListener {
    // 防止快速连点
    private View click_view;
    private long click_time = 0;

    @Deprecated
    @Override
    public final void onClick(View view) {
        long now = System.currentTimeMillis();
        // Views are compared by reference, so quick taps on two different views run both handlers.
        if (view == click_view) {
            if (now - click_time < DelayConfig.defaultDelay) {
                return;
            }
        }
        try {
            click_view = view;
            click_time = now;
            onClick_try(view);
        } catch (Exception e) {
            e.printStackTrace();
            if (!onError(e, view.getContext(), view)) {
                defErrorHandle(e, view.getContext(), view);
            }
        }
    }

    public abstract void onClick_try(View view) throws Exception;
}
