/*
 * Base adapter that flattens a tree of DivisionTreeNode into the rows a ListView shows, hiding
 * nodes shallower than minLevel and the children of collapsed nodes. Subclasses create, bind and
 * indent each row. This class wraps each row in a FrameLayout that stores its position under a tag
 * key and handles its taps. A tap first goes to the interceptor; if not consumed, it toggles a
 * non-leaf node's expanded state and rebuilds the visible rows through refresh.
 */
package cn.dradavo.mapzone.wiget.offline.ui.administrativedivision;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;

import cn.dradavo.mapzone.R;
import com.calvira.dradavo.listener.ViewClickListener;

import java.util.ArrayList;
import java.util.List;

public abstract class TreeListAdapter extends BaseAdapter {

    /**
     * A resource id used as the view-tag key, so the position tag does not clash with a plain
     * setTag value.
     */
    private int tagKey = R.string.tag_key_item_position;
    /**
     * The trees exactly as passed to setItems; visibleItems is always rebuilt from these.
     */
    protected ArrayList<DivisionTreeNode> allItems = new ArrayList<DivisionTreeNode>();
    protected ArrayList<DivisionTreeNode> visibleItems = new ArrayList<DivisionTreeNode>();
    protected int indentStep = 16;
    private OnItemInterceptor interceptor;
    protected Context context;
    // 树最小层级，1为根节点层级。大于1会忽略掉小于对应层级的节点
    protected int minLevel = 2;

    public TreeListAdapter(Context context) {
        super();
        this.context = context;
    }

    @Override
    public int getCount() {
        return visibleItems.size();
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View itemView = convertView;
        // Only newly inflated rows create their content and click listener; recycled rows reuse
        // child 0 and the same listener.
        if (itemView == null) {
            itemView = LayoutInflater.from(context).inflate(R.layout.item_tree_list_layout,
                    parent, false);
            FrameLayout container = (FrameLayout) itemView;
            View content = createItemView(position, container);
            container.addView(content);
            container.setOnClickListener(clickListener);
        }

        FrameLayout container = (FrameLayout) itemView;
        // Re-tagged on every bind because a recycled container may now sit at a different
        // position.
        container.setTag(tagKey, position);
        View content = container.getChildAt(0);
        DivisionTreeNode node = getItem(position);
        bindItemView(position, node, content);
        container.setPadding(getIndent(node), 0, 0, 0);
        return itemView;
    }

    protected abstract View createItemView(int position, ViewGroup parent);

    protected abstract void bindItemView(int position, DivisionTreeNode node, View itemView);

    protected abstract int getIndent(DivisionTreeNode node);

    private ViewClickListener clickListener = new ViewClickListener() {
        @Override
        public void onClick_try(View v) throws Exception {

            int position = (int) v.getTag(tagKey);
            DivisionTreeNode node = getItem(position);
            if (interceptor != null) {
                if (interceptor.intercept(position, node)) {
                    return;
                }
            }

            // Taps on leaf nodes do nothing here beyond the interceptor.
            if (!node.isLeaf()) {
                node.setExpanded(!node.isExpanded());
                refresh();
            }
        }
    };

    /**
     * Walks the tree depth-first in pre-order. A node below minLevel is hidden, but its children
     * are still added if it is expanded. For example, with minLevel 2 an expanded root at depth 1
     * yields only its depth-2 children.
     */
    private ArrayList<DivisionTreeNode> filterVisible(List<DivisionTreeNode> items) {
        ArrayList<DivisionTreeNode> visible = new ArrayList<DivisionTreeNode>();
        if (items != null) {
            for (DivisionTreeNode node : items) {
                if (node.getDepth() >= minLevel) {
                    visible.add(node);
                }
                if (node.isExpanded()) {
                    visible.addAll(filterVisible(node.getChildren()));
                }
            }
        }
        return visible;
    }

    /**
     * Keeps the caller's list by reference and does not notify; callers must call
     * notifyDataSetChanged themselves.
     */
    public void setItems(ArrayList<DivisionTreeNode> items) {
        this.allItems = items;
        visibleItems = filterVisible(items);
    }

    @Override
    public DivisionTreeNode getItem(int position) {
        return visibleItems.get(position);
    }

    public ArrayList<DivisionTreeNode> getItems() {
        return allItems;
    }

    public void setInterceptor(OnItemInterceptor interceptor) {
        this.interceptor = interceptor;
    }

    public interface OnItemInterceptor {
        /**
         * 是否拦截掉事件
         *
         * @param position
         * @param node
         * @return true时，TreeAdapter不处理该view的二次事件
         */
        boolean intercept(int position, DivisionTreeNode node);
    }

    public int dpToPx(int dp) {
        float density = context.getResources().getDisplayMetrics().density;
        // For example, 16 dp at density 1.5 gives 24 px; the fraction is truncated.
        return (int) (dp * density);
    }

    public void setMinLevel(int minLevel) {
        this.minLevel = minLevel;
    }

    /**
     * Call after changing expanded flags or minLevel so the visible rows are rebuilt from
     * allItems.
     */
    public void refresh() {
        visibleItems = filterVisible(allItems);
        notifyDataSetChanged();
    }
}
