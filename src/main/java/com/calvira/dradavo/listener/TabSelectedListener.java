package com.calvira.dradavo.listener;

import android.view.View;

import com.google.android.material.tabs.TabLayout;
import com.calvira.dradavo.error.ErrorAwareBase;

/**
 * 封装了{@link TabLayout}的选项卡监听和异常捕获处理<br>
 */
public abstract class TabSelectedListener extends ErrorAwareBase implements TabLayout.d_2 {
    @Deprecated
    @Override
    public final void a(TabLayout.g_2 tab) {
        try {
            onTabSelectedTry(tab);
        } catch (Exception e) {
            e.printStackTrace();
            // The tab's view supplies both the error context and the view; a null h throws from
            // inside the catch.
            View h = tab.h;
            if (!onError(e, h.getContext(), h)) {
                defErrorHandle(e, h.getContext(), h);
            }
        }
    }

    @Deprecated
    @Override
    public final void b(TabLayout.g_2 tab) {
        try {
            onTabUnselectedTry(tab);
        } catch (Exception e) {
            e.printStackTrace();
            View h = tab.h;
            // Same error routing as for selection.
            if (!onError(e, h.getContext(), h)) {
                defErrorHandle(e, h.getContext(), h);
            }
        }
    }

    @Deprecated
    @Override
    public final void c(TabLayout.g_2 tab) {
        try {
            onTabReselectedTry(tab);
        } catch (Exception e) {
            e.printStackTrace();
            View h = tab.h;
            // Same error routing as for selection.
            if (!onError(e, h.getContext(), h)) {
                defErrorHandle(e, h.getContext(), h);
            }
        }
    }

    public abstract void onTabSelectedTry(TabLayout.g_2 tab) throws Exception;

    public abstract void onTabUnselectedTry(TabLayout.g_2 tab) throws Exception;

    public abstract void onTabReselectedTry(TabLayout.g_2 tab) throws Exception;
}
