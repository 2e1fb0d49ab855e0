/*
 * Generic tree node holding a name, id, level, parent link, lazily created children list and an
 * expanded flag. Depth, path and ancestor count are computed recursively up the parent chain.
 * setChildren and addChild keep the parent links in step with the children, and collapsing a node
 * collapses its whole subtree.
 */
package cn.dradavo.mapzone.wiget.offline.ui.administrativedivision;

import java.util.ArrayList;
import java.util.List;

public class DivisionTreeNode {
    private String           name;
    private long id;
    private DivisionTreeNode parent;
    private List<DivisionTreeNode> children;
    private int              level;
    private boolean          expanded = false;

    public int getLevel() {
        return level;
    }

    public void setLevel(int level) {
        this.level = level;
    }

    public void setName(String name) {
        this.name = name;
    }

    public DivisionTreeNode() {
        super();
        children = null;
    }

    public void setParent(DivisionTreeNode parent) {
        this.parent = parent;
    }

    public long getId() {
        return id;
    }

    public DivisionTreeNode(long id, long key, String n, int level) {
        super();
        this.id = id;
        this.name = n;
        this.level = level;

    }

    /**
     * A root reports its own level and each step down adds one. Example: a root at level 1 gives
     * its grandchild depth 3.
     */
    public int getDepth() {
        if (parent == null) {
            return level;
        }
        return parent.getDepth() + 1;
    }

    public String getName() {
        return name;
    }

    /**
     * Example: root "A" with child "B" gives the path "/A/B".
     */
    public String getPath() {
        if (parent != null) {
            return parent.getPath() + "/" + getName();
        }
        return "/" + getName();
    }

    public int getAncestorCount() {
        if (parent == null) {
            return 0;
        }
        return parent.getAncestorCount() + 1;
    }

    /**
     * Creates the list on first call so callers never get null, after which isLeaf and hasChildren
     * see an empty list instead of null.
     */
    public List<DivisionTreeNode> getChildren() {
        if (children == null) {
            children = new ArrayList<DivisionTreeNode>();
        }
        return children;
    }

    public boolean isExpanded() {
        return expanded;
    }

    public boolean isLeaf() {
        return children == null || children.size() == 0;
    }

    public boolean hasChildren() {
        return children != null && children.size() > 0;
    }

    public boolean isRoot() {
        return parent == null;
    }

    public DivisionTreeNode getParent() {
        return parent;
    }

    public void setChildren(List<DivisionTreeNode> children) {
        this.children = children;

        if (children != null) {

            // Each child's parent is reset to this node, so depth and path follow the new tree.
            for (DivisionTreeNode exlt : children) {
                exlt.setParent(this);
            }

        }

    }

    public void addChild(DivisionTreeNode itm) {
        getChildren().add(itm);
        itm.setParent(this);
    }

    public void setExpanded(boolean expanded) {
        this.expanded = expanded;
        // Expanding changes only this node. Collapsing recurses through every descendant, so a
        // node that is expanded again shows its children collapsed.
        if (!expanded && children != null) {
            for (DivisionTreeNode child : children) {// 折叠的时候级联折叠子节点
                child.setExpanded(expanded);
            }
        }
    }

};
