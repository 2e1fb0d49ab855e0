/*
 * Builds each list row as a SwipeMenuLayout that wraps a subclass-supplied content view and a
 * horizontal strip of menu buttons made from getMenuItems, and routes button clicks to
 * onMenuItemClick with the row's position. As the SwipeListener of each row it creates, it tracks
 * per-position animation state in menuStates: onMenuOpen and onMenuClose mark the start of an open
 * or close, and onSlide, called on every content scroll, advances the state and fires onSlideEnd
 * or onMenuHidden once the matching scroller finishes. Subclasses implement the three abstract
 * methods and may override the two hooks or createMenuItem.
 */
package com.draderio.mapzone.swipelistview;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Base adapter for list items with a swipe menu. Override getMenuItems to
 * supply the menu items.
 */
public abstract class SwipeMenuAdapter extends BaseAdapter implements SwipeMenuLayout.SwipeListener {

    /**
     * Tag on each menu button: its item plus the menu strip, whose own tag holds the row's current
     * position.
     */
    protected static class MenuTag {
        public SwipeMenuItem item;
        public View view;

        public MenuTag(SwipeMenuItem item, View view) {
            this.item = item;
            this.view = view;
        }
    }

    /**
     * Position to state: 0 idle, 1 sliding, 2 after an opening animation finished, 3 closing, 4
     * opening.
     */
    private HashMap<Integer, Integer> menuStates = new HashMap<>();

    protected Context context;

    public SwipeMenuAdapter(Context context) {
        this.context = context;
    }

    protected abstract ArrayList<SwipeMenuItem> getMenuItems();

    protected abstract void onMenuItemClick(int position, SwipeMenuItem item);

    protected abstract View createContentView(int position, View old, ViewGroup parent);

    /**
     * Ids are positions, so they are not stable across data changes.
     */
    public long getItemId(int position) {
        return position;
    }

    protected View createMenuView(Context context) {
        LinearLayout layout = new LinearLayout(context);
        LinearLayout.LayoutParams param = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT);
        layout.setLayoutParams(param);
        // Read again for every layout built; all buttons share one wrap-width, full-height params
        // object.
        ArrayList<SwipeMenuItem> list = getMenuItems();
        if (list != null) {
            int i, n = list.size();
            for (i = 0; i < n; i++) {
                SwipeMenuItem item = list.get(i);
                View view = createMenuItem(context, item, layout);
                layout.addView(view, param);
            }
        }
        return layout;
    }

    protected void onSlideEnd(@SuppressWarnings("unused") int position){

    }

    protected void onMenuHidden(@SuppressWarnings("unused") int position){

    }

    private View.OnClickListener clickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            MenuTag menuTag = (MenuTag) v.getTag();
            // The position is read from the strip's tag at click time, and getView rewrites it on
            // each bind, so a recycled row reports its current position.
            int position = (Integer) menuTag.view.getTag();
            onMenuItemClick(position, menuTag.item);
        }
    };

    @Override
    public void onMenuOpen(int position, @SuppressWarnings("unused") SwipeMenuLayout layout) {
        menuStates.put(position, 4);
    }

    @Override
    public void onMenuClose(int position, @SuppressWarnings("unused") SwipeMenuLayout layout) {
        menuStates.put(position, 3);

    }

    @Override
    public void notifyDataSetChanged() {
        super.notifyDataSetChanged();
        try {
            // Only existing keys are rewritten, which is not a structural change, so calling put
            // while iterating keySet is allowed.
            for (Integer pos : menuStates.keySet()) {
                menuStates.put(pos, 0);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void onSlide(int position, SwipeMenuLayout layout) {
        Integer state = menuStates.get(position);

        if (state == null) {
            menuStates.put(position, 0);
            state = 0;
        }
        switch (state) {
            case 0:
                menuStates.put(position, 1);
                break;
            case 1:
                break;
            // A slide on a row whose opening has finished returns it to sliding.
            case 2:
                menuStates.put(position, 1);
                break;
            // Stays closing until the final animation frame, where the scroller reports finished;
            // that frame moves it to idle and fires onSlideEnd once.
            case 3:
                if (layout.isCloseFinished()) {
                    menuStates.put(position, 0);
                    onSlideEnd(position);
                }
                break;
            case 4:
                if (layout.isOpenFinished()) {
                    menuStates.put(position, 2);
                    onMenuHidden(position);
                }
                break;
        }
    }

    @Override
    public SwipeMenuLayout getView(int position, View convertView, ViewGroup parent) {
        SwipeMenuLayout layout = null;
        try {

            if (convertView == null) {
                layout = new SwipeMenuLayout(context);
                layout.setSlideListen(this);
                android.widget.AbsListView.LayoutParams lp = new android.widget.AbsListView.LayoutParams(
                        android.widget.AbsListView.LayoutParams.MATCH_PARENT, android.widget.AbsListView.LayoutParams.WRAP_CONTENT);
                layout.setLayoutParams(lp);
                View contentView = createContentView(position, null, layout);
                layout.setViews(contentView, createMenuView(context));
            } else {
                layout = (SwipeMenuLayout) convertView;
                View contentView = layout.getContentView();
                contentView = createContentView(position, contentView, layout);
                // A subclass that returns a different view than the recycled content gets a fresh
                // layout around it instead of having children swapped in the old one.
                if (contentView != layout.getContentView()) {
                    layout = new SwipeMenuLayout(context);
                    layout.setSlideListen(this);
                    android.widget.AbsListView.LayoutParams lp = new android.widget.AbsListView.LayoutParams(
                            android.widget.AbsListView.LayoutParams.MATCH_PARENT, android.widget.AbsListView.LayoutParams.WRAP_CONTENT);
                    layout.setLayoutParams(lp);
                    layout.setViews(contentView, createMenuView(context));
                }
            }
            // Set on every bind, since listener callbacks and menu clicks both report this
            // position.
            layout.setPosition(position);
            layout.getMenuView().setTag(position);

        } catch (Exception e) {
            e.printStackTrace();
        }

        return layout;
    }

    protected View createMenuItem(Context context, SwipeMenuItem item, LinearLayout layout) {
        // 24 dp of horizontal padding, e.g. 72 px at density 3.0.
        int pad = (int) (24.0f * context.getResources().getDisplayMetrics().density);
        TextView text = new TextView(context);

        text.setText(item.getTitle());
        text.setGravity(Gravity.CENTER);
        text.setTextColor(item.getTextColor());
        text.setBackgroundColor(item.getBackground());
        // setTextSize(float) takes scaled pixels, so this is 16 sp.
        text.setTextSize(16);
        text.setPadding(pad, 0, pad, 0);
        // The tag holds the strip passed in, not this button, so the click handler can read the
        // row position from it.
        text.setTag(new MenuTag(item, layout));
        text.setOnClickListener(clickListener);
        return text;

    }
}
