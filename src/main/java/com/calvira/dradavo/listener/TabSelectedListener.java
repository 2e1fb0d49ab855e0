/*
 * Routes TabLayout's three tab callbacks to the subclass's Try methods, with no debouncing. An
 * exception from any of them goes to onError with the tab's view and that view's context, and to
 * defErrorHandle when onError returns false.
 */
package com.calvira.dradavo.listener;

import android.view.View;

import com.google.android.material.tabs.TabLayout;
import com.calvira.dradavo.error.ErrorAwareBase;

/**
 * 封装了{@link TabLayout}的选项卡监听和异常捕获处理<br>
 */
public abstract class TabSelectedListener extends ErrorAwareBase implements TabLayout.OnTabSelectedListener {
    @Deprecated
    @Override
    public final void onTabSelected(TabLayout.Tab tab) {
        try {
            onTabSelectedTry(tab);
        } catch (Exception e) {
            e.printStackTrace();
            // The tab's view supplies both the error context and the view; a null view throws from
            // inside the catch.
            View h = tab.view;
            if (!onError(e, h.getContext(), h)) {
                defErrorHandle(e, h.getContext(), h);
            }
        }
    }

    /**
     * Called for the tab losing selection, with the same error path as onTabSelected.
     */
    @Deprecated
    @Override
    public final void onTabUnselected(TabLayout.Tab tab) {
        try {
            onTabUnselectedTry(tab);
        } catch (Exception e) {
            e.printStackTrace();
            View h = tab.view;
            if (!onError(e, h.getContext(), h)) {
                defErrorHandle(e, h.getContext(), h);
            }
        }
    }

    @Deprecated
    @Override
    public final void onTabReselected(TabLayout.Tab tab) {
        // Fires when the current tab is selected again. It is not debounced, so each quick repeat
        // reaches onTabReselectedTry.
        try {
            onTabReselectedTry(tab);
        } catch (Exception e) {
            e.printStackTrace();
            View h = tab.view;
            if (!onError(e, h.getContext(), h)) {
                defErrorHandle(e, h.getContext(), h);
            }
        }
    }

    public abstract void onTabSelectedTry(TabLayout.Tab tab) throws Exception;

    public abstract void onTabUnselectedTry(TabLayout.Tab tab) throws Exception;

    public abstract void onTabReselectedTry(TabLayout.Tab tab) throws Exception;
}
