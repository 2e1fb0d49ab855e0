/*
 * Shows a tree of DictNode entries as an indented flat Android list whose rows expand and collapse
 * in place when tapped. setTreeData flattens the roots into the items list in pre-order, including
 * children only under expanded nodes. Row taps then splice descendants into or out of that same
 * list and refresh it. getView binds each row from items, indenting it by depth and highlighting
 * chosen nodes according to the selection mode, while tap and menu events are passed to the
 * ItemListener.
 */
package com.draderio.panel;

import android.content.Context;
import android.os.Vibrator;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.draderio.R;
import com.draderio.layer.config.FieldDefinition;
import com.draderio.dictcache.DictNode;
import com.calvira.dradavo.listener.ViewClickListener;

import java.util.ArrayList;
import java.util.List;

/**
 * 集成树形数据展示的适配器
 */
public class DicTreeAdapter extends BaseAdapter {
    /**
     * Receives row and menu taps; when null, menu taps are ignored and row taps only expand or
     * collapse.
     */
    private ItemListener itemListener;
    private Context context;
    /**
     * 缩进量（像素）
     */
    private int indentPx;
    /**
     * 列表条目高度
     */
    private int rowHeightPx;
    /**
     * 是否显示菜单按钮
     */
    private boolean showMenuButton = false;
    /**
     * 所有显示条目
     */
    private List<DictNode> items = new ArrayList<DictNode>();
    /**
     * 单选状态下缓存已选的条目
     */
    private DictNode selectedItem;
    /**
     * When true, rows are drawn without expander icon, indentation or selection highlight.
     */
    private boolean flatMode = false;
    /**
     * 点击条目时震动
     */
    private Vibrator vibrator;

    /**
     * Caches a row's child views in the row's plain tag so recycled rows skip findViewById;
     * menuButton stays null unless the menu button is enabled.
     */
    public static class ItemHolder {
        public TextView label;
        public ImageView icon;
        public ViewGroup menuButton;
    }

    /**
     * Passed to FieldDefinition.formatTitle to choose how each row's label text is built.
     */
    private int labelMode;

    /**
     * Takes effect on the next bind, since no refresh is requested here.
     */
    public void setLabelMode(int type) {
        this.labelMode = type;
    }

    /**
     * 传入树形几何构建
     */
    public void setTreeData(ArrayList<DictNode> datas, boolean expandAll) {
        // Expanding must come first because flatten only descends into expanded nodes.
        if (expandAll) {
            expandAll(datas);
        }
        this.items = flatten(datas);
        this.notifyDataSetChanged();

    }

    /**
     * Recursively marks every node that has children as expanded, at every depth; leaves are left
     * untouched.
     */
    private void expandAll(ArrayList<DictNode> datas) {
        for (DictNode dictionary : datas) {
            if (dictionary.hasChildren()) {
                dictionary.setExpanded(true);
                expandAll(dictionary.getChildren());
            }
        }
    }

    /**
     * The list is stored by reference and row taps add and remove entries in it, so it must be
     * mutable and is changed in place.
     */
    public void setItems(List<DictNode> items) {
        this.items = items;
        notifyDataSetChanged();
    }

    /**
     * Each callback receives the tapped row's node; onItemClick returning true suppresses the
     * built-in expand or collapse, while the result of onMenuClick is ignored.
     */
    public interface ItemListener {
        boolean onMenuClick(View view, DictNode dic);

        boolean onItemClick(DictNode dic);
    }

    public void setTreeData(ArrayList<DictNode> datas) {
        setTreeData(datas, false);
    }

    /**
     * Defaults: 36 dp rows, no menu button and a 12 dp indent per level.
     */
    public DicTreeAdapter(Context context, ItemListener itemListener) {
        this(context, itemListener, 36, false, 12);
    }

    public DicTreeAdapter(Context context, ItemListener itemListener, int rowHeight, boolean showMenuButton, int indentDp) {
        this.context = context;
        this.itemListener = itemListener;
        // Converts dp to pixels with truncation: at density 1.5, 36 dp rows become 54 px and a 12
        // dp indent becomes 18 px.
        float density = this.context.getResources().getDisplayMetrics().density;
        indentPx = (int) (indentDp * density);
        rowHeightPx = (int) (rowHeight * density);
        this.showMenuButton = showMenuButton;
        vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
    }

    @Override
    public DictNode getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public int getCount() {
        return items.size();
    }

    /**
     * Menu buttons carry their row position as a plain Integer tag set in getView; any other tag
     * is ignored.
     */
    private ViewClickListener menuClickListener = new ViewClickListener() {

        @Override
        public void onClick_try(View view) {
            Object tag = view.getTag();
            if (tag == null || !(tag instanceof Integer)) {
                return;
            }
            int pos = (Integer) tag;
            if (itemListener != null) {
                itemListener.onMenuClick(view, items.get(pos));
            }
        }
    };

    /**
     * Nodes highlighted in multiple-selection mode; matched with contains, so DictNode equality
     * decides a match.
     */
    private ArrayList<DictNode> checkedItems = new ArrayList<>();
    /**
     * Toggles the tapped row: it records the node as selected, lets the listener consume the tap,
     * then edits items in place and refreshes.
     */
    private ViewClickListener rowClickListener = new ViewClickListener() {

        @Override
        public void onClick_try(View view) {
            vibrate();
            // The position is stored under the R.id.row_tag key because the plain tag already
            // holds the ItemHolder.
            int pos = (Integer) view.getTag(R.id.row_tag);
            DictNode local_selectItem = items.get(pos);
            // Selection is recorded before the listener runs, so it sticks even when the listener
            // consumes the tap.
            selectedItem = local_selectItem;
            if (itemListener != null && itemListener.onItemClick(local_selectItem)) {
                return;

            }

            int i = pos + 1;

            // Collapse removes every following row deeper than this node, that is, all visible
            // descendants, and clears their expanded flags so a later expand shows only direct
            // children. Example: a depth-1 node at position 2 followed by depths 2, 3, 2, 1 loses
            // the three deeper rows, and the depth-1 row moves up to position 3.
            if (local_selectItem.isExpanded()) {
                local_selectItem.setExpanded(false);
                int level = local_selectItem.getDepth();
                if (i < getCount()) {
                    DictNode next = items.get(i);
                    int j = i;
                    while (level < next.getDepth()) {
                        DictNode removed = items.remove(j);
                        removed.setExpanded(false);
                        // Stops when the descendants reach the end of the list, where items.get(j)
                        // would throw.
                        if (j == getCount()) {
                            break;
                        }
                        next = items.get(j);
                    }
                }
            } else {
                // Only direct children are inserted right after the node; a node at position 4
                // with three children puts them at 5, 6 and 7 and shifts later rows down.
                local_selectItem.setExpanded(true);
                List<DictNode> children = local_selectItem.getChildren();
                if (i == getCount()) {
                    items.addAll(children);
                } else {
                    for (int m = 0; m < children.size(); m++) {
                        items.add(i + m, children.get(m));
                    }
                }
            }
            notifyDataSetChanged();
        }
    };

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ItemHolder holder;
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.item_list_tree_dic_panel, parent, false);
            holder = new ItemHolder();
            // Row height is forced on the inflated layout params, which exist because inflate was
            // given the parent with attachToRoot false.
            convertView.getLayoutParams().height = rowHeightPx;
            holder.label = (TextView) convertView.findViewById(R.id.buss_tree_item_value);
            holder.icon = (ImageView) convertView.findViewById(R.id.buss_tree_item_icon);
            if (showMenuButton) {
                holder.menuButton = (ViewGroup) convertView.findViewById(R.id.fl_btn_menu_tree_dic_item);
                holder.menuButton.setVisibility(View.VISIBLE);
                holder.menuButton.setOnClickListener(menuClickListener);
            }
            convertView.setTag(holder);
            //用点击监听事件代替item的点击
            convertView.setOnClickListener(rowClickListener);
        } else {
            holder = (ItemHolder) convertView.getTag();
        }
        DictNode dic = getItem(position);
        //用于点击监听
        convertView.setTag(R.id.row_tag, position);
        if (holder.menuButton != null) {
            holder.menuButton.setTag(position);
        }

        int level = dic.getDepth();
        holder.label.setText(FieldDefinition.formatTitle(labelMode, dic));
        if (flatMode) {
            holder.icon.setVisibility(View.INVISIBLE);
        } else {
            // Depth 1 gets no indent; with a 24 px indent, a depth-3 row is padded 48 px.
            convertView.setPadding(indentPx * (level - 1), 0, 0, 0);
            if (dic.hasChildren()) {
                if (dic.isExpanded()) {
                    holder.icon.setImageResource(R.drawable.ic_gird_item_expand);
                } else {
                    holder.icon.setImageResource(R.drawable.ic_gird_item_collapse);
                }
                holder.icon.setVisibility(View.VISIBLE);
            } else {
                holder.icon.setVisibility(View.INVISIBLE);
            }
            // The background is reset on each bind so a recycled row that was highlighted does not
            // keep its color.
            convertView.setBackgroundResource(R.drawable.panel_btn_list_item);
            if (SELECTION_MODE_SINGLE == selectionMode) {
                // Single mode matches on the node's id field rather than by reference.
                if (selectedItem != null && dic.id == selectedItem.id) {
                    convertView.setBackgroundColor(0x8800CCFF);
                }
            } else if (SELECTION_MODE_MULTIPLE == selectionMode) {
                if (checkedItems.contains(dic)) {
                    convertView.setBackgroundColor(0x8800CCFF);
                }
            }

        }
        return convertView;
    }

    /**
     * 构造平面列表
     */
    private List<DictNode> flatten(ArrayList<DictNode> root) {
        // Builds a fresh list and assigns it to items directly; setTreeData then assigns the same
        // list again.
        items = new ArrayList<>();
        for (DictNode dic : root) {
            addFlattened(items, dic);
        }
        return items;
    }

    /**
     * Pre-order walk: each node is added before its children, and children appear only under
     * expanded nodes.
     */
    private void addFlattened(List<DictNode> list, DictNode dic) {
        if (!dic.hasChildren()) {
            list.add(dic);
        } else {
            list.add(dic);
            if (dic.isExpanded()) {
                for (DictNode child : dic.getChildren()) {
                    addFlattened(list, child);
                }
            }
        }
    }

    static final int SELECTION_MODE_NONE = 0;
    static final int SELECTION_MODE_SINGLE = 1;
    static final int SELECTION_MODE_MULTIPLE = 3;
    private int selectionMode = SELECTION_MODE_NONE;

    /**
     * Repaints the rows so highlights follow the new mode; only SINGLE and MULTIPLE change row
     * backgrounds.
     */
    public void setSelectionMode(int mode) {
        this.selectionMode = mode;
        notifyDataSetChanged();
    }

    public void setCheckedItems(ArrayList<DictNode> checkedItems) {
        this.checkedItems = checkedItems;
        notifyDataSetChanged();
    }

    /**
     * No refresh is requested, so the highlight appears when rows are next bound.
     */
    public void setSelectedItem(DictNode node) {
        this.selectedItem = node;
    }

    /**
     * Runs on every row tap, before the listener is consulted.
     */
    public void vibrate() {
        vibrator.vibrate(40);// 震动40毫秒
    }
}
