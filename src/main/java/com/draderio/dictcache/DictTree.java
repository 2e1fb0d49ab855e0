/*
 * Keeps dictionary nodes in a flat list indexed by code and by id, and rebuildTree later links
 * them by parent id under a hidden root. getNodes returns the root's children once linking has
 * happened, and otherwise the flat list. Code lookups use the map, while name lookups scan the
 * list.
 */
package com.draderio.dictcache;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * 内存中字典树，仅包含指定的子集或者全部
 *
 */
public class DictTree {

    /**
     * The four sentinels are empty and identical in content, so callers can tell them apart only
     * by reference.
     */
    public static final DictTree EMPTY = new DictTree("", "");
    public static final DictTree NO_ITEMS = new DictTree("", "");
    public static final DictTree PARENT_NOT_FOUND = new DictTree("", "");
    public static final DictTree TOO_MANY_ITEMS = new DictTree("", "");

    /**
     * A repeated code or id replaces the map entry, while the flat list keeps both nodes.
     */
    protected Map<String, DictNode> nodesByCode = new HashMap<>();
    protected HashMap<Long, DictNode> nodesById = new HashMap<>();
    protected ArrayList<DictNode> nodes = new ArrayList<>();
    protected String name; // 对应字段名
    /**
     * 对应字典编码字段
     */
    protected String code;
    /**
     * Not indexed and at depth 0, so top-level nodes report depth 1.
     */
    private DictNode rootHolder = new DictNode("", "", "");

    public DictTree(String name, String code) {
        this.name = name;
        this.code = code;
    }

    public void addNode(DictNode node) {
        addNodeLinked(node, false);
    }

    public DictNode findByName(String name) {
        for (int i = 0; i < nodes.size(); i++) {
            if (nodes.get(i).name.equals(name))
                return nodes.get(i);
        }
        return null;
    }

    public String getCode() {
        return code;
    }

    public String getName() {
        return name;
    }

    public ArrayList<DictNode> getNodes() {
        return rootHolder.hasChildren() ? rootHolder.getChildren() : nodes;
    }

    public void rebuildTree() {

        // Only the hidden root is renewed, so children already linked under real nodes stay and
        // addChild skips duplicates.
        rootHolder = new DictNode("", "", "");
        // A node whose parentId is its own id is refused by addChild, so it appears nowhere in the
        // tree but stays in the flat list.
        for (DictNode node : nodes) {
            DictNode parent = nodesById.get(node.parentId);

            if (parent != null) {
                parent.addChild(node);
            } else {
                // 加入根节点
                rootHolder.addChild(node);
            }
        }

        // 去掉一个根节点
        if (rootHolder.hasChildren()) {
            // Example: a single top node A with children B and C becomes the root, so getNodes
            // returns [B, C] and A's depth falls back to its baseDepth. A childless A stays under
            // the hidden root.
            ArrayList<DictNode> nodes = rootHolder.getChildren();
            // 仅有一个带子节点的根节点时，以它作为根
            if (nodes.size() == 1 && nodes.get(0).hasChildren()) {
                rootHolder = nodes.get(0);
                rootHolder.setParent(null);
            }
        }
    }

    @Override
    public String toString() {
        return name;
    }

    /**
     * Nodes with an empty code are dropped entirely. With linked set, the parent must already be
     * added, otherwise the node goes under the hidden root.
     */
    public void addNodeLinked(DictNode node, boolean linked) {
        if (TextUtils.isEmpty(node.code))
            return;

        nodesByCode.put(node.code, node);
        nodesById.put(node.id, node);

        nodes.add(node);

        if (linked) {
            DictNode parent = nodesById.get(node.parentId);
            if (parent != null) {
                parent.addChild(node);
            } else
                rootHolder.addChild(node);
        }
    }

    public DictNode getNodeByCode(String code) {
        return nodesByCode.get(code);
    }

    /**
     * An unknown code is returned unchanged.
     */
    public String getNameByCode(String code) {
        DictNode node = getNodeByCode(code);
        return node != null ? node.name : code;
    }

    public ArrayList<DictNode> getAllNodes() {
        return nodes;
    }

    public DictNode getNodeByKey(String key) {
        return nodesByCode.get(key);
    }

    /**
     * Relies on linked children, so before rebuildTree every node is returned.
     */
    public ArrayList<DictNode> getLeafNodes() {

        ArrayList<DictNode> leafNodes = new ArrayList<>();

        for (DictNode node : nodes) {
            if (node.isLeaf())
                leafNodes.add(node);
        }
        return leafNodes;
    }
}
