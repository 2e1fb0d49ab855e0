/*
 * Holds a node's display data plus parent and children links. TreeAdapter fills those links from
 * pId matches and walks them to build the visible rows.
 */
package com.draderio.screen.view.tree;

import java.util.ArrayList;
import java.util.List;

/**
 * 树列表中的一个节点：id、父id、名称(编码)、描述(显示文字)、级别，以及展开状态和父子关系
 */
public class TreeItem {
    protected long id;
    protected long pId;
    protected String name;
    protected String desc;
    protected int level;
    /**
     * Starts collapsed; TreeAdapter may open it by level when it is constructed.
     */
    protected boolean expand = false;
    /**
     * Package-private so TreeAdapter can relink it; null means the node is a root.
     */
    TreeItem parent;
    List<TreeItem> children = new ArrayList<>();

    public TreeItem(long id, long pId, String name, String desc, int level) {
        this.id = id;
        this.pId = pId;
        this.name = name;
        this.desc = desc;
        this.level = level;
    }

    public long getId() {
        return id;
    }

    public long getpId() {
        return pId;
    }

    public String getName() {
        return name;
    }

    public String getDesc() {
        return desc;
    }

    public int getLevel() {
        return level;
    }

    public void setLevel(int level) {
        this.level = level;
    }

    public boolean isExpand() {
        return expand;
    }

    /**
     * True whenever no children are linked, which also holds before any adapter has linked the
     * tree.
     */
    public boolean isLeaf() {
        return children.isEmpty();
    }

    public TreeItem getParent() {
        return parent;
    }

    /**
     * Returns the live list, so changes made through it alter the tree until an adapter is built
     * again and clears it.
     */
    public List<TreeItem> getChildren() {
        return children;
    }
}
