/*
 * Activity base that wraps every screen in a shared frame holding a toolbar, a title text, a back
 * control and a right-hand menu bar, and sends setContentView and setTitle into that frame.
 * onCreate_try builds the frame first, and subclass code after its super call can then set the
 * title and content. Menu entries live in a list, and each add or remove rebuilds the whole menu
 * bar from it along with a title-to-view map. Overriding isCustomLayout to return false skips the
 * frame; the title, menu and toolbar methods then return without acting. Fragments can be swapped
 * into a container id the subclass supplies.
 */
package com.calvira.dradavo.base;

import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.calvira.R;
import com.calvira.dradavo.common.ViewItem;
import com.calvira.dradavo.listener.ViewClickListener;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * 带标题 themeActivity
 * 自定义 Acitivy 标题
 *
 */
public abstract class MzTitleBarActivity extends  MzTryActivity {
    /**
     * Parent that setContentView inflates subclass layouts into; it stays null until initView runs
     * with the custom layout.
     */
    protected LinearLayout contentView;
    private TextView titleView;
    private View backView;
    private LinearLayout menuBar;
    private View toolbar;
    /**
     * The small title icon; it and the back view get the same click listener.
     */
    ImageView titleButton;
    /**
     * -1 means no container is set, and showFragment then does nothing.
     */
    private int containerId = -1;

    /**
     * Menu entries in the order they were added; refreshMenu places them on the bar from last to
     * first.
     */
    private List<ViewItem> menuItems = new ArrayList<ViewItem>();
    /**
     * Rebuilt in reverse list order, so when two entries share a title the map keeps the view of
     * the one added earliest.
     */
    private HashMap<String, View> menuViews = new HashMap<String, View>();
    /**
     * Back handling: a true result from keycodeBack() consumes the click; otherwise
     * beforeActivityFinish() must return true before closeActivity runs.
     */
    private ViewClickListener clickHandler = new ViewClickListener() {
        @Override
        public void onClick_try(View v) {
            if (keycodeBack()) {
                return;
            }

            if (!beforeActivityFinish()) {
                return;
            }

            closeActivity();

        }
    };

    /**
     * Must run before any title, menu or toolbar call, since those methods use the fields found
     * here.
     */
    private void initView() {

        if (!isCustomLayout()) {
            return;
        }
        // The superclass setContentView is needed because this class's own setContentView adds
        // into contentView, which has not been found yet.
        super.setContentView(R.layout.acitivty_base_content_layout);

        initHeadTitle();

        titleView = (TextView) findViewAndSetListen(R.id.tv_title_base_activity);
        backView = findViewAndSetListen(R.id.tool_bar_back);
        // 小图标
        titleButton = (ImageView) findViewAndSetListen(R.id.btn_title_base_activity);

        // Both the title icon and the back view get the back handler defined above.
        setBackClickListener(clickHandler);

        menuBar = (LinearLayout) findViewById(R.id.menu_bar_activity_base);
        toolbar = findViewById(R.id.toolbar_activity_base);
        toolbar.setVisibility(getToolbarVisibility());
        contentView = (LinearLayout) findViewById(R.id.content_view_activity_base);
        getWindow().setBackgroundDrawable(null);
    }


    /**
     *  获取真实高度
     * @return int 真实高度
     */
    private int getRealScreenHeight() {

        // Stays 0 if the reflective call fails, so callers get 0 in that case.
        int dpi = 0;
        Display display = getWindowManager().getDefaultDisplay();
        DisplayMetrics dm = new DisplayMetrics();

        try {
            // getRealMetrics is looked up by reflection and fills dm with the full display size,
            // system bars included.
            Method method = Class.forName("android.view.Display").getMethod("getRealMetrics", DisplayMetrics.class);
            method.invoke(display, dm);
            dpi = dm.heightPixels;
        } catch (Exception e) {
            e.printStackTrace();
        }

        return dpi;
    }

    private void refreshMenu() {
        if (!isCustomLayout()) {
            return;
        }
        // Clearing both the bar and the map first keeps them in step with menuItems.
        menuBar.removeAllViews();
        menuViews.clear();

        ViewItem menu;
        // Walks from the last entry to the first; for example, entries A, B, C are added to the
        // bar as C, B, A.
        int len = menuItems.size() - 1;
        LayoutInflater inflater = LayoutInflater.from(this.context);
        for (int i = len; i >= 0; i--) {
            menu = menuItems.get(i);
            // An entry with its own view is added as is, an entry with an icon id becomes an
            // ImageButton, and any other entry becomes a text button.
            if (menu.getView() != null) {
                // The same view instance is added again on each rebuild; removeAllViews above has
                // already detached it from the bar.
                View view = menu.getView();
                menuBar.addView(view);
                view.setTag(menu);
                menuViews.put(menu.getTitle(), view);
            } else if (menu.hasId()) {
                ImageButton btn;
                // attachToRoot is false so the bar's layout params are applied, but the view is
                // only added by the explicit addView below.
                btn = (ImageButton) inflater.inflate(R.layout.menu_more_button,
                        menuBar, false);

                btn.setOnClickListener(menu.getDelegate());
                btn.setImageResource(menu.getId());
                btn.setTag(menu);
                menuViews.put(menu.getTitle(), btn);
                menuBar.addView(btn);
            } else {
                TextView view;
                view = (TextView) inflater.inflate(R.layout.menu_button_base_activity,
                        menuBar, false);
                view.setText(menu.getTitle());
                view.setOnClickListener(menu.getDelegate());
                view.setTag(menu);
                menuViews.put(menu.getTitle(), view);
                menuBar.addView(view);
            }
        }
        menuBar.invalidate();

    }

    /**
     * Overrideme
     */
    protected int getToolbarVisibility() {
        // Read once in initView; later changes go through setToolbarVisible.
        return View.VISIBLE;
    }

    public void setBackClickListener(View.OnClickListener listener) {
        if (!isCustomLayout()) {
            return;
        }
        titleButton.setOnClickListener(listener);
        backView.setOnClickListener(listener);
    }

    public void addMenuButton(View view) {
        menuItems.add(new ViewItem(view));
        refreshMenu();
    }

    /**
     * 根据title移除  menuItem
     *
     * @param title 需要移除的 title
     * @return true 移除成功 , false 移除失败
     */
    public boolean removeMenuItemByTitle(String title) {
        // Only the first entry with an equal title is removed, and the bar is rebuilt through
        // removeMenuItemAt.
        boolean result = false;
        ViewItem item;
        for (int i = 0; i < menuItems.size(); i++) {
            item = menuItems.get(i);
            if (item.getTitle().equals(title)) {
                removeMenuItemAt(i);
                result = true;
                break;
            }
        }
        return result;
    }

    /**
     * 真实屏幕高度与窗口高度之差
     */
    public int getNavigationBarHeight() {
        // Real display height minus app window height; for example, a real height of 2340 and a
        // window height of 2210 give 130.
        return getRealScreenHeight() - getWindowHeight();
    }

    public int getWindowHeight() {
        // Display.getHeight gives the height available to the app, which leaves out the system
        // bars that the real metrics include.
        return getWindowManager().getDefaultDisplay().getHeight();
    }

    /**
     * 隐藏返回按钮
     */
    public void hideBackButton() {
        if (!isCustomLayout()) {
            return;
        }
        backView.setVisibility(View.GONE);
    }

    /**
     * Override to return false for a plain layout; the frame is then never built.
     */
    protected boolean isCustomLayout() {
        return true;
    }

    @Override
    protected void onCreate_try(Bundle savedInstanceState) {
        // The base setup runs first, then initView builds the frame, so a subclass that calls
        // super first can call setTitle and setContentView right after.
        super.onCreate_try(savedInstanceState);
        initView();

    }

    /**
     * 设置内容view
     *
     * @param layoutResID 布局id
     */
    @Override
    public void setContentView(int layoutResID) {
        if (isCustomLayout()) {
            // Each call inflates another layout and appends it to contentView, so calling twice
            // stacks two layouts instead of replacing the first.
            View view = LayoutInflater.from(this.context).inflate(layoutResID,
                    contentView, false);
            contentView.addView(view);
        } else {
            super.setContentView(layoutResID);
        }
    }

    /**
     * 设置标题
     *
     * @param title 标题名称
     */
    @Override
    public void setTitle(CharSequence title) {
        if (!isCustomLayout()) {
            return;
        }

        titleView.setText(title);
    }

    /**
     * 设置标题
     *
     * @param titleId 标题资源 Id
     */
    @Override
    public void setTitle(int titleId) {
        // Goes through the overridden setTitle(CharSequence) above.
        setTitle(getText(titleId));
    }

    /**
     * titleBar设置是否显示
     *
     * @param show true:显示 false:不显示
     */
    public void setToolbarVisible(boolean show) {

        if (!isCustomLayout()) {
            return;
        }

        if (show) {
            toolbar.setVisibility(View.VISIBLE);
        } else {
            toolbar.setVisibility(View.GONE);
        }
    }

    @Override
    public boolean isFullScreen() {
        return true;
    }

    /**
     * Call before showFragment; the id names the view that fragments are replaced into.
     */
    public void setContainerId(int containerId) {
        this.containerId = containerId;
    }

    public void addMenuItem(ViewItem item) {
        menuItems.add(item);
        refreshMenu();
    }

    public void addMenuItems(List<ViewItem> items) {
        // All items are appended first, and the bar is then rebuilt once.
        menuItems.addAll(items);
        refreshMenu();
    }

    public void addTextMenuItem(String title, ViewClickListener click) {
        menuItems.add(new ViewItem(title, click));
        refreshMenu();
    }

    public void addIconMenuItem(int icon, ViewClickListener click) {
        menuItems.add(new ViewItem(icon, click));
        refreshMenu();
    }

    public void removeMenuItemAt(int pos) {
        // pos must be a valid index into menuItems, or List.remove throws
        // IndexOutOfBoundsException.
        menuItems.remove(pos);
        refreshMenu();
    }

    public View getMenuView(String tag) {
        // Returns null when no built entry has that title, which is always the case when
        // isCustomLayout is false, since the map is then never filled.
        return menuViews.get(tag);
    }


    /**
     * Uses commit, which throws if called after the activity has saved its state; replaceFragment
     * below uses commitAllowingStateLoss instead.
     */
    public void showFragment(Fragment newFragment) {
        if (containerId == -1) {
            return;
        }
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        transaction.replace(containerId, newFragment);
        transaction.commit();
    }


    /**
     * Uses its own container id and ignores the stored one; commitAllowingStateLoss lets it run
     * after state is saved, but the change can be lost if the activity is restored.
     */
    public void replaceFragment(int containerId, Fragment newFragment) {
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        transaction.replace(containerId, newFragment);
        transaction.commitAllowingStateLoss();
    }

}
