/*
 * Drop-down list popup sized to its anchor: the width equals the anchor's width, optionally
 * scaled, and the height fits the rows up to maxOpenRows rows plus a margin. It opens directly
 * below the anchor. Rows are check-box styled items from a private adapter, each one
 * toolbar-height tall; taps go through the base listener, which dismisses and then notifies the
 * caller. Unlike the base default content, no dismiss listener is registered here.
 */
package cn.dradavo.mapzone.view;

import android.app.Activity;
import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.ListView;

import app.render.overlay.SymbolStyles;
import cn.dradavo.mapzone.R;
import cn.dradavo.mapzone.adapter.PopupTextAdapter;
import com.draderio.screen.DisplayUtil;

import java.util.ArrayList;

/**
 * 编辑弹出菜单
 *
 */
public class DropDownListPopup extends BasePopup {
    /**
     * Position drawn as selected in getView; -1 matches no row.
     */
    private int selectedIndex = -1;


    /**
     * anchorView must already be laid out, since getWidth returns 0 before layout.
     */
    public DropDownListPopup(Context context, int maxOpenRows, View anchorView, ArrayList<String> items,
                             ArrayList<Integer> itemIds,
                             AdapterView.OnItemClickListener onItemClickListener) {
        super(context, anchorView, onItemClickListener);
        this.items = items;
        this.itemIds = itemIds;

        width = anchorView.getWidth();
        int itemHeight = DisplayUtil.getToolbarHeight((Activity) context);
        // Example: with a toolbar height of 120 px, 7 items and maxOpenRows 5, maxHeight is 600
        // and listHeight is min(840, 600) = 600, then the list margin dimension is added on top.
        maxHeight = maxOpenRows * itemHeight;
        int listHeight = Math.min(items.size() * itemHeight, maxHeight);
        float dimension = context.getResources().getDimension(R.dimen.list_listview_margin);
        height = (int) (listHeight + dimension);

        setWidth(width);
        setHeight(height);
        // Runs after items and itemIds are assigned because the adapter is built from them.
        View contentView = createDefaultContent();
        setContentView(contentView);
    }

    @Override
    public int getPopupHeight() {

        // Returns the computed pixel height including the margin, not the 50 dp estimate of the
        // base class.
        return this.height;
    }

    @Override
    public void showAtTopRight() {
        // Drops down flush under the anchor's bottom-left corner with the down_pop_show animation;
        // showBelowAnchor does the same without setting an animation style.
        setAnimationStyle(R.style.down_pop_show);
        showAsDropDown(this.anchorView, 0, 0);
    }

    public void showBelowAnchor() {
        showAsDropDown(this.anchorView, 0, 0);
    }


    @Override
    protected View createDefaultContent() {
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // The root of downpop_layout is the ListView itself, so it is cast and returned directly.
        listView = (ListView) inflater.inflate(R.layout.downpop_layout, null);
        DropDownAdapter customListAdapter = new DropDownAdapter(context, itemIds, items);
        listView.setAdapter(customListAdapter);
        listView.setOnItemClickListener(getItemClickListener());

        return listView;
    }

    private class DropDownAdapter extends PopupTextAdapter {
        private LayoutInflater inflater;
        private int toolbarHeight;


        public DropDownAdapter(Context context, ArrayList<Integer> itemIds, ArrayList<String> items) {
            super(context, itemIds, items);
            inflater = LayoutInflater.from(context);
            this.toolbarHeight = DisplayUtil.getToolbarHeight((Activity) context);
            SymbolStyles.toPixels(5, 2.0F);
        }

        //创建每项条目的内容View
        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            DropDownViewHolder holder;
            if (convertView == null) {
                // Inflated with the parent but not attached, so the ListView supplies the
                // AbsListView.LayoutParams that the height change below edits.
                convertView = inflater.inflate(R.layout.editpop_item_layout, parent, false);
                holder = new DropDownViewHolder();
                holder.checkBox = (CheckBox) convertView.findViewById(R.id.editpop_item_arrow);
                holder.itemSelectView = convertView.findViewById(R.id.editpop_item_select);
                // The select view stays hidden in drop-down rows; only the check box shows the
                // label.
                holder.itemSelectView.setVisibility(View.GONE);
                holder.checkBox.setButtonDrawable(R.drawable.measure_uintset_item);

                convertView.setTag(holder);
                // 设置条目高度相关样式
                AbsListView.LayoutParams param = (AbsListView.LayoutParams) convertView.getLayoutParams();
                // Each row is exactly toolbar-height tall, matching the itemHeight used for the
                // window height.
                param.height = this.toolbarHeight;
                // Without icons the row is centered with no padding; the cast assumes the layout
                // root is a LinearLayout.
                if (this.icons == null || this.icons.isEmpty()) {
                    convertView.setPadding(0, 0, 0, 0);
                    ((LinearLayout) convertView).setGravity(Gravity.CENTER);
                }
                convertView.setLayoutParams(param);
            } else {
                holder = (DropDownViewHolder) convertView.getTag();
            }
            // Selection state is reapplied on every bind because recycled rows keep their previous
            // state.
            holder.checkBox.setSelected(selectedIndex == position);
            // The label comes from the outer popup's items, indexed by adapter position.
            holder.checkBox.setText(DropDownListPopup.this.items.get(position));

            return convertView;
        }

        class DropDownViewHolder {

            private CheckBox checkBox;
            private View itemSelectView;

            public DropDownViewHolder() {
            }
        }
    }

    /**
     * Same sizing as the first constructor, except width = anchor width × widthScale, e.g. 400 px
     * × 0.5 = 200 px.
     */
    public DropDownListPopup(Context context, float widthScale, int maxOpenRows, View anchorView, ArrayList<String> items,
                             ArrayList<Integer> itemIds,
                             AdapterView.OnItemClickListener onItemClickListener) {
        super(context, anchorView, onItemClickListener);
        this.items = items;
        this.itemIds = itemIds;

        width = (int) (anchorView.getWidth() * widthScale);
        int itemHeight = DisplayUtil.getToolbarHeight((Activity) context);
        maxHeight = maxOpenRows * itemHeight;
        int listHeight = Math.min(items.size() * itemHeight, maxHeight);
        float dimension = context.getResources().getDimension(R.dimen.list_listview_margin);
        height = (int) (listHeight + dimension);

        setWidth(width);
        setHeight(height);
        View contentView = createDefaultContent();
        setContentView(contentView);
    }

}
