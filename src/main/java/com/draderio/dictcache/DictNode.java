/*
 * A tree node carries a display name, code, id, parent id, base depth and sort index, along with
 * links to its parent and its child list. DictTree and DictDomain build these links through
 * addChild. The static displayMode changes toString for every node at once.
 */
package com.draderio.dictcache;

import android.text.TextUtils;

import java.util.ArrayList;

/**
 * 字典树节点
 */
public class DictNode extends DictBase {

    /**
     * 1 shows code-name; any other value shows the name, or the code when the name is empty.
     * Example: code 01 and name Road give "01-Road" or "Road".
     */
    public static int displayMode = 0;

    public String name;
    public String code;
    public String tag;
    public long id = 1;
    public long parentId;
    public int baseDepth;
    public int sortIndex;
    private boolean expanded = false;
    private DictNode parent;
    private ArrayList<DictNode> children = new ArrayList<>();

    public DictNode(String label, String value, String tag) {
        this(label, value, tag, false, 1, 0, 0, 0);
    }

    public DictNode(String label, String value, String tag, long id, long parentId, int baseDepth) {
        this(label, value, tag, false, id, parentId, baseDepth, 0);
    }

    public DictNode(String label, String value, String tag, long id, long parentId, int baseDepth, int sortIndex) {
        this(label, value, tag, false, id, parentId, baseDepth, sortIndex);
    }

    public DictNode(String label, String value, String tag, boolean expanded, long id, long parentId,
                    int baseDepth, int sortIndex) {
        this.name = label;
        this.code = value;
        TextUtils.isEmpty(tag);
        this.id = id;
        this.parentId = parentId;
        this.baseDepth = baseDepth;
        this.sortIndex = sortIndex;
    }

    public DictNode(String label, String value, String tag, long id) {
        this(label, value, tag, false, id, 0, 0, 0);
    }

    /**
     * Ignores the node itself and any node already listed, compared by identity since equals is
     * not overridden; it sets the new parent but leaves the node in any earlier parent's list.
     */
    public void addChild(DictNode node) {

        if (node == this)
            return;

        if (!children.contains(node)) {
            children.add(node);
            node.setParent(this);
        }
    }

    public boolean removeChild(DictNode node) {
        return children.remove(node);
    }

    public ArrayList<DictNode> getChildren() {
        return children;
    }

    public void setExpanded(boolean expanded) {
        this.expanded = expanded;
    }

    public String getCodeName() {
        return code + "-" + name;
    }

    public String getIdText() {
        return String.valueOf(id);
    }

    public void clearChildren() {
        children.clear();
    }

    /**
     * Only the topmost node's baseDepth counts. A node under a hidden root of depth 0 has depth 1
     * and its child has depth 2, whatever their own baseDepth.
     */
    public int getDepth() {
        return parent == null ? baseDepth : parent.getDepth() + 1;
    }

    public DictNode getParent() {
        return parent;
    }

    /**
     * 父节点可以发生变换
     *
     * @param parent 新的父节点
     */
    public void setParent(DictNode parent) {
        this.parent = parent;
    }

    public boolean isExpanded() {
        return expanded;
    }

    /**
     * Counts only linked children, so before any tree is built every node is a leaf.
     */
    public boolean isLeaf() {
        return children.size() == 0;
    }

    public boolean hasChildren() {
        return children.size() > 0;
    }

    @Override
    public String toString() {
        if (displayMode == 1)
            return code + "-" + name;
        else
            return TextUtils.isEmpty(name) ? code : name;
    }

}
