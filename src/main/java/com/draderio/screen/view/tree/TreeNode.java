/*
 * Adds a children-loaded flag and a public expand setter to TreeItem; TreeAdapter draws an arrow
 * on every TreeNode whose flag is still false.
 */
package com.draderio.screen.view.tree;

/**
 * 政区/范围树的数据节点；子节点按需从服务端加载，getChild 记录是否已加载过
 */
public class TreeNode extends TreeItem {
    private boolean getChild = false;

    public TreeNode(long id, long pid, String name, String desc, int level) {
        super(id, pid, name, desc, level);
    }

    public long get_id() {
        return id;
    }

    public boolean isGetChild() {
        return getChild;
    }

    public void setGetChild(boolean getChild) {
        this.getChild = getChild;
    }

    /**
     * Changing expand does not redraw anything; call TreeAdapter.refresh afterwards.
     */
    public void setExpandTree(boolean expand) {
        this.expand = expand;
    }
}
