/*
 * Debounces PopupMenu item clicks by item identity within DelayConfig.defaultDelay ms. Exceptions
 * from onMenuItemClickTry go to defErrorHandle with the constructor's context and no view.
 */
package com.calvira.dradavo.listener;

import android.content.Context;
import android.view.MenuItem;
import android.widget.PopupMenu;

import com.calvira.dradavo.common.DelayConfig;
import com.calvira.dradavo.error.ErrorAwareBase;

/**
 * 在{@link PopupMenu.OnMenuItemClickListener}基础上加了防重复点击和异常捕获<br>
 */
abstract public class MenuItemClickListener extends ErrorAwareBase implements PopupMenu.OnMenuItemClickListener {
    private Context context;
    private MenuItem lastItem;
    private long lastClickTime = 0;

    public MenuItemClickListener(Context context) {
        this.context = context;
    }

    @Deprecated
    @Override
    public final boolean onMenuItemClick(MenuItem item) {
        long now = System.currentTimeMillis();
        if (item == lastItem) {
            if (now - lastClickTime < DelayConfig.defaultDelay) {
                return false;
            }
        }
        try {
            lastItem = item;
            lastClickTime = now;
            onMenuItemClickTry(item);
        } catch (Exception e) {
            e.printStackTrace();
            defErrorHandle(e, context, null);
        }
        // Every path returns false, including dropped repeats, so the click is never reported as
        // consumed.
        return false;
    }

    public abstract void onMenuItemClickTry(MenuItem item) throws Exception;
}
