/*
 * Debounces dialog button clicks by button index, so the same which value within
 * DelayConfig.defaultDelay ms is ignored. Exceptions from onClickTry go straight to defErrorHandle
 * with the constructor's context and no view.
 */
package com.calvira.dradavo.listener;

import android.content.Context;
import android.content.DialogInterface;

import com.calvira.dradavo.common.DelayConfig;
import com.calvira.dradavo.error.ErrorAwareBase;

/**
 * 在{@link DialogInterface.OnClickListener}基础上加了防重复点击功能<br>
 */
abstract public class DialogClickListener extends ErrorAwareBase implements DialogInterface.OnClickListener {
    private Context context;
    private int lastWhich = -1;
    private long lastClickTime;

    public DialogClickListener(Context context) {
        this.context = context;
    }

    @Deprecated
    @Override
    public final void onClick(DialogInterface dialogInterface, int which) {
        long now = System.currentTimeMillis();
        if (which == lastWhich) {
            if (now - lastClickTime < DelayConfig.defaultDelay) {
                return;
            }
        }
        try {
            // State is recorded before onClickTry runs, so a click whose handler throws still
            // blocks a quick repeat.
            lastWhich = which;
            lastClickTime = now;
            onClickTry(dialogInterface, which);
        } catch (Exception e) {
            e.printStackTrace();
            defErrorHandle(e, context, null);
        }
    }

    public abstract void onClickTry(DialogInterface dialogInterface, int which) throws Exception;
}
