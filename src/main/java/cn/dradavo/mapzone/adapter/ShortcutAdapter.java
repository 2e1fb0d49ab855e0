/*
 * Feeds ShortcutToolBoxBean entries to an AdapterView as TextIconFilterColorButton cells. The bar
 * height and normal text size are read once in the constructor and applied only when a cell is
 * first inflated. Each getView call then sets orientation, icon, text and mode from the bean and
 * attaches the one shared click listener. A listener set later reaches only the cells bound after
 * that.
 */
package cn.dradavo.mapzone.adapter;

import android.content.Context;
import android.content.res.Resources;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;

import cn.dradavo.mapzone.R;
import cn.dradavo.mapzone.bean.ShortcutToolBoxBean;
import cn.dradavo.mapzone.wiget.TextIconFilterColorButton;

import com.calvira.dradavo.listener.ViewClickListener;

import java.util.ArrayList;

public class ShortcutAdapter extends BaseAdapter {

    /**
     * May be null, in which case the adapter reports zero items.
     */
    private ArrayList<ShortcutToolBoxBean> items;
    private LayoutInflater inflater;
    /**
     * Already in pixels, so it is applied with COMPLEX_UNIT_PX below to avoid scaling it a second
     * time.
     */
    private int textSize;
    private int barHeight;

    private ViewClickListener clickListener;

    public ShortcutAdapter(Context context, ArrayList<ShortcutToolBoxBean> mItems) {
        this.items = mItems;
        inflater = LayoutInflater.from(context);

        Resources r = context.getResources();
        barHeight = r.getDimensionPixelSize(R.dimen.bottom_bar_height);
        textSize = r.getDimensionPixelSize(R.dimen.text_size_normal);
    }

    public void setClickListener(ViewClickListener clickListener) {
        this.clickListener = clickListener;
    }

    public int getCount() {
        // A null list counts as empty, so getView is never called for it.
        return items == null ? 0 : items.size();
    }

    public ShortcutToolBoxBean getItem(int position) {
        // Returns null when there is no list; an index out of range still throws.
        return items == null ? null : items.get(position);
    }

    public long getItemId(int position) {
        return position;
    }

    public View getView(int position, View contentView, ViewGroup parent) {
        TextIconFilterColorButton view = null;
        if (contentView == null) {
            // Inflated without a parent, so the root's layout_* attributes are ignored; height and
            // text size are set in code instead.
            view = (TextIconFilterColorButton) inflater.inflate(R.layout.shorcut_secondaryfunction_item, null);
            view.setMinHeight(barHeight);
            view.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
            view.setGravity(Gravity.CENTER);
        } else {
            view = (TextIconFilterColorButton) contentView;
        }
        // Set on every bind, including recycled cells.
        view.setOrientation(LinearLayout.VERTICAL);
        ShortcutToolBoxBean bean = items.get(position);
        view.setIconAndText(true, bean.getMode(), bean.getImg(), bean.getName());
        // The same listener instance goes to every cell; passing null removes click handling from
        // the cells bound afterwards.
        view.setOnClickListener(clickListener);
        return view;
    }

}
