/*
 * Shows a tree of CodeNode objects in a RecyclerView by flattening it into visibleItems, the nodes
 * whose ancestors are all expanded, in depth-first order. Tapping a node that has children flips
 * its expanded state and re-flattens. Tapping a leaf adds it to or removes it from selectedItems,
 * clearing the others first in single-choice mode, and tells the ItemSelectListener. Every tap
 * ends with a full redraw. Binding sets each row's icon, label, selection look and indentation
 * from the node's level. setItems and setSelectedItems swap lists without redrawing.
 */
package com.lorvetec.common.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.lorvetec.common.cache.CodeNode;
import com.lorvetec.common.dialog.ItemSelectListener;
import com.calvira.R;

import java.util.ArrayList;
import java.util.List;

public class TreeAdapter extends RecyclerView.Adapter<TreeAdapter.TreeViewHolder> {
    /**
     * Root nodes as given; deeper nodes are reached through getChildren.
     */
    private List<CodeNode> items;
    /**
     * Derived from items by flatten, and rebuilt by setItems and after each expand or collapse.
     * Adapter positions index into this list only.
     */
    private List<CodeNode> visibleItems;
    /**
     * Membership is tested with List.contains, so it depends on CodeNode.equals. It must not be
     * null, because isSelected calls contains on it during every bind.
     */
    private List<CodeNode> selectedItems;
    private int selectMode=0;//0：单选 1:多选(显示复选框)

    private Context context;
    private LayoutInflater inflater;
    private boolean showCode;

    public TreeAdapter(Context context, boolean showCode, boolean multiSelect) {
        this.context=context;
        this.showCode=showCode;
        this.selectMode=multiSelect?1:0;
        inflater=LayoutInflater.from(context);
        items = new ArrayList<>();
        visibleItems=new ArrayList<>();
        selectedItems=new ArrayList<>();
    }

    /*获取所有可见的树节点*/
    private void refreshVisible() {
        this.visibleItems=flatten(this.items);
    }

    /**
     * Each node is added before its children, and children are walked only when the node is
     * expanded. Roots A (expanded, children A1 and A2) and B (collapsed, child B1) give A, A1, A2,
     * B. A null list yields an empty result.
     */
    private ArrayList<CodeNode> flatten(List<CodeNode> items) {
        ArrayList<CodeNode> visibleNodes=new ArrayList<>();
        if (items!=null){
            for (CodeNode item : items) {
                visibleNodes.add(item);
                if (item.isExpanded()){
                    ArrayList<CodeNode> children = flatten(item.getChildren());
                    visibleNodes.addAll(children);
                }
            }
        }
        return visibleNodes;
    }

    /**
     * Multiplies by the screen density and truncates: 12 dp at density 1.5 gives 18 px.
     */
    public int dpToPx(int dp) {
        float scale=context.getResources().getDisplayMetrics().density;
        return (int)(dp*scale);
    }

    /**
     * Returns the adapter's own list, so later taps change what the caller holds.
     */
    public List<CodeNode> getSelectedItems() {
        return this.selectedItems;
    }

    /**
     * Visible rows are rebuilt at once, but the RecyclerView is not notified here.
     */
    public void setItems(List<CodeNode> options) {
        this.items = options;
        this.visibleItems=flatten(this.items);
    }

    private boolean isSelected(CodeNode node){
        return selectedItems.contains(node);
    }

    @NonNull
    @Override
    public TreeViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = inflater.inflate(com.lorvetec.common.R.layout.item_tree_panel_layout, parent, false);
        return new TreeViewHolder(view,clickListener);
    }

    @Override
    public void onBindViewHolder(@NonNull TreeAdapter.TreeViewHolder holder, int position) {
        CodeNode node = visibleItems.get(position);
        holder.bind(node,position,isSelected(node));
    }

    @Override
    public int getItemCount() {
        return visibleItems.size();
    }


    class TreeViewHolder extends RecyclerView.ViewHolder {
        public TextView titleView;
        public ImageView iconView;
        public CheckBox checkBox;

        public TreeViewHolder(View itemView,View.OnClickListener clickListener) {
            super(itemView);
            LinearLayout linearLayout=itemView.findViewById(com.lorvetec.common.R.id.linear_item);
            titleView=itemView.findViewById(com.lorvetec.common.R.id.tv_name);
            iconView=itemView.findViewById(com.lorvetec.common.R.id.iv_icon);
            checkBox=itemView.findViewById(com.lorvetec.common.R.id.cb_select);
            itemView.setOnClickListener(clickListener);
        }

        public void bind(CodeNode item, int position,boolean selected){
            if (item.hasChildren()) {
                iconView.setVisibility(View.VISIBLE);
                if (item.isExpanded()) {
                    iconView.setImageResource(com.lorvetec.common.R.drawable.ic_tree_ec);
                } else {
                    iconView.setImageResource(com.lorvetec.common.R.drawable.ic_tree_ex);
                }
            } else {
                iconView.setVisibility(View.VISIBLE);
                iconView.setImageResource(com.lorvetec.common.R.drawable.ic_tree_mrtb);
            }
            if (showCode) {
                titleView.setText(item.getCode()+"-"+item.getName());
            } else {
                titleView.setText(item.getName());
            }
            // In single-choice mode, selection shows through the selected state of the row and its
            // title. In multi-choice mode leaves get a checkbox, while nodes with children, which
            // only expand, get none.
            if (selectMode==0){
                checkBox.setVisibility(View.GONE);
                itemView.setSelected(selected);
                titleView.setSelected(selected);
            }else{
                checkBox.setVisibility(item.hasChildren() ? View.GONE : View.VISIBLE);
                checkBox.setChecked(selected);
            }
            if (selected){
                titleView.setTextColor(0xFF0081FF);
            }else{
                titleView.setTextColor(0xFF666666);
            }

            // The tag is keyed by a resource id because View.setTag with a key requires one;
            // clickListener reads the same key.
            itemView.setTag(R.dimen.item_position, position);
            // 控制缩进
            itemView.setPadding(getIndent(item), 0, 0, 0);
        }
    }

    public void setShowCode(boolean showCode) {
        this.showCode=showCode;
    }

    /**
     * The indent grows by 12 dp per level; level 2 at density 2.0 gives 48 px of left padding.
     */
    protected int getIndent(CodeNode item){
        return dpToPx(item.getLevel()*12);
    }

    private View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            int position=(int)v.getTag(R.dimen.item_position);
            CodeNode item = visibleItems.get(position);
            // Nodes with children are never selected by a tap; they only expand or collapse, and
            // the rebuilt visibleItems shifts the positions of every row below them.
            if (item.hasChildren()) {
                item.setExpanded(!item.isExpanded());
                refreshVisible();
            } else {
                if (isSelected(item)) {
                    selectedItems.remove(item);
                } else {
                    if (selectMode == 0) { //单选模式，清除其他选中项
                        selectedItems.clear();
                    }
                    selectedItems.add(item);
                }
                if (listener!=null){
                    // The flag tells whether the click selected or deselected the item.
                    listener.onItemSelected(item,isSelected(item));
                }
            }
            //刷新所有
            notifyDataSetChanged();
        }
    };

    /**
     * Takes the caller's list itself, so later taps modify it, and rows are not redrawn until the
     * next notify.
     */
    public void setSelectedItems(List<CodeNode> value) {
        this.selectedItems =value;
    }

    public void setListener(ItemSelectListener listener) {
        this.listener = listener;
    }
    protected ItemSelectListener listener;

    @Override
    public long getItemId(int position) {
        return position;
    }
}
