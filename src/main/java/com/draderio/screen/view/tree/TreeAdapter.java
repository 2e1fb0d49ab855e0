/*
 * Links the flat node list into a tree by matching each node's pId against other nodes' id.
 * visibleNodes is then kept as a depth-first list of roots plus the children of expanded nodes. A
 * row click toggles expansion itself only when no listener is set; otherwise the listeners must
 * change expand and call refresh. Selection is stored both as a node and as a position in
 * visibleNodes, and the two can drift apart when rows change.
 */
package com.draderio.screen.view.tree;

import android.content.Context;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/**
 * 树形列表适配器：按 id/父id 把平铺的节点组成树，只列出祖先都已展开的节点，按级别缩进。
 * 节点的展开状态由调用者(点击回调)设置，defaultExpandLevel 以下级别的节点建好时即展开。
 */
public class TreeAdapter<T extends TreeNode> extends BaseAdapter {
    private final Context context;
    /**
     * The caller's list is kept, not copied; its order sets the order of the roots and of each
     * node's children.
     */
    private final List<T> allNodes;
    private final List<TreeItem> visibleNodes = new ArrayList<>();
    private T selectedNode;
    private int selectedPosition = -1;
    private TreeEvents.ItemClickListener itemClickListener;
    private TreeEvents.NodeClickListener nodeClickListener;

    public TreeAdapter(ListView tree, Context context, List<T> nodes, int defaultExpandLevel) throws IllegalAccessException {
        this.context = context;
        this.allNodes = nodes;
        for (T node : nodes) {
            // Links are cleared first, so building a second adapter on the same nodes does not add
            // duplicate children.
            node.children.clear();
            node.parent = null;
        }
        for (T node : nodes) {
            for (T other : nodes) {
                // The first other node with a matching id becomes the parent, and a node whose pId
                // matches none stays a root. The scan compares every pair, so 1000 nodes mean up
                // to about a million checks. If two nodes name each other as parent, neither is a
                // root and neither is shown.
                if (other != node && other.id == node.pId) {
                    node.parent = other;
                    other.children.add(node);
                    break;
                }
            }
            // Uses the stored level field, not the depth found by linking. For example, with
            // defaultExpandLevel 2, levels 0 and 1 start expanded, so level-2 rows are visible at
            // first.
            if (node.level < defaultExpandLevel) {
                node.expand = true;
            }
        }
        buildVisible();
        tree.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                TreeItem item = getItem(position);
                // With no listener the row is toggled and redrawn here; once any listener is set,
                // expand and the list are left entirely to it.
                if (itemClickListener == null && nodeClickListener == null) {
                    item.expand = !item.expand;
                    refresh();
                    return;
                }
                // When both listeners are set, both are called, the item listener first.
                if (itemClickListener != null) itemClickListener.onNodeClick(item, position);
                if (nodeClickListener != null) nodeClickListener.onNodeClick(item, position);
            }
        });
    }

    /**
     * Roots are taken in allNodes order, and each root is walked depth-first.
     */
    private void buildVisible() {
        visibleNodes.clear();
        for (T node : allNodes) {
            if (node.parent == null) {
                addVisible(node);
            }
        }
    }

    private void addVisible(TreeItem item) {
        visibleNodes.add(item);
        // A collapsed node's whole subtree is skipped, whatever the expand flags of its
        // descendants.
        if (item.expand) {
            for (TreeItem child : item.children) {
                addVisible(child);
            }
        }
    }

    /** 按节点当前的展开状态重新列出可见节点 */
    public void refresh() {
        buildVisible();
        notifyDataSetChanged();
    }

    /**
     * The node argument is not read; the caller must already have changed its expand flag.
     */
    public void expandOrCollapse(TreeNode node) {
        refresh();
    }

    /**
     * Unlike refresh, this does not call notifyDataSetChanged and leaves selectedNode unchanged,
     * so the caller must trigger the redraw.
     */
    public void refreshPosition(int position) {
        buildVisible();
        selectedPosition = position;
    }

    public T getSelectedNode() {
        return selectedNode;
    }

    public void setSelectedNode(T node) {
        this.selectedNode = node;
        // indexOf uses equals. If the node is hidden under a collapsed parent, selectedPosition
        // keeps its old value, and no redraw is requested in either case.
        int index = visibleNodes.indexOf(node);
        if (index >= 0) {
            selectedPosition = index;
        }
    }

    public int getSelectedPosition() {
        return selectedPosition;
    }

    /**
     * The cast is unchecked because visibleNodes holds TreeItem, but every entry comes from
     * allNodes or their children links, which are all T.
     */
    @SuppressWarnings("unchecked")
    public void setSelectedPosition(int position) {
        this.selectedPosition = position;
        // An out-of-range position still sets selectedPosition but leaves selectedNode as it was.
        if (getItem(position) != null) {
            selectedNode = (T) getItem(position);
        }
        notifyDataSetChanged();
    }

    public void setClickedPosition(int position) {
        setSelectedPosition(position);
    }

    public void setOnItemClickListener(TreeEvents.ItemClickListener listener) {
        this.itemClickListener = listener;
    }

    /**
     * Sets the same field as setOnItemClickListener, so whichever is called later wins.
     */
    public void setOnTreeNodeClickListener(TreeEvents.ItemClickListener listener) {
        this.itemClickListener = listener;
    }

    public void setOnNodeClickListener(TreeEvents.NodeClickListener listener) {
        this.nodeClickListener = listener;
    }

    @Override
    public int getCount() {
        return visibleNodes.size();
    }

    @Override
    public TreeItem getItem(int position) {
        if (position < 0 || position >= visibleNodes.size()) {
            return null;
        }
        return visibleNodes.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The id is the row position, so it changes whenever rows above are expanded or collapsed.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A recycled row is reused only when it is a TextView; every display property is set again
        // below, so nothing carries over from its previous item.
        TextView view = convertView instanceof TextView ? (TextView) convertView : new TextView(context);
        TreeItem item = visibleNodes.get(position);
        float density = context.getResources().getDisplayMetrics().density;
        int pad = (int) (12 * density);
        // The indent adds 20dp per level on top of 12dp of padding: at density 2, a level-2 row
        // gets 24 + 80 = 104 px on the left.
        view.setPadding(pad + (int) (item.level * 20 * density), pad, pad, pad);
        view.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        // Because && binds tighter than ||, a TreeNode whose children are not yet loaded always
        // gets an arrow, and so does any item with children; only loaded or plain leaves get blank
        // space.
        String marker = item instanceof TreeNode && !((TreeNode) item).isGetChild() || !item.isLeaf()
                ? (item.expand ? "▼ " : "▶ ") : "   ";
        view.setText(marker + item.desc);
        view.setTextColor(Color.DKGRAY);
        // Only the row at selectedPosition is highlighted, and after the visible list changes that
        // position may hold a different node.
        view.setBackgroundColor(position == selectedPosition ? 0xFFCCE5FF : Color.TRANSPARENT);
        return view;
    }
}
