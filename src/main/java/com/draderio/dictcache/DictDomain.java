/*
 * Holds the nodes of one named domain from a dictionary table, indexed by code and by id, under a
 * hidden root whose children are the top-level nodes. loadNodes clears everything, queries the
 * rows whose C_DOMAINNAME equals the domain name in I_BH order, and indexes them. It then links
 * parents through rebuildTree, so parents need not come before children in the result. getRoots
 * reloads at most 20 rows on every call, while getRootsOptionally loads all rows or none.
 */
package com.draderio.dictcache;

import com.draderio.layer.config.DataManager;
import com.draderio.layer.config.DataRow;
import com.draderio.layer.config.DataRowSet;
import com.draderio.mapzone.data.provider.DataProvider;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * 域类型子结构
 * 域类型树结构具有父子关系，可以存在多个根结构。
 */
@SuppressWarnings("serial")
public class DictDomain implements Serializable {

    /**
     * Keyed by node code despite the name; a later node with the same code replaces the entry.
     */
    protected Map<String, DictNode> nodesByName = new HashMap<>();
    /**
     * rebuildTree resolves parent links only through this map.
     */
    protected HashMap<Long, DictNode> nodesById = new HashMap<>();
    private String tableName;
    private String domainName;
    private DictNode rootNode;

    public DictDomain(String fname) {
        this("FL_SYS_BACKUPDICTS", fname);
    }

    public DictDomain(String tableName, String fname) {

        this.tableName = tableName;
        this.domainName = fname;
        // 根节点不可见
        rootNode = new DictNode("", "", "", 0, 0, 0);
    }

    /**
     * The hidden root is never put in nodesById, so any node whose parentId matches no indexed
     * node hangs under the root.
     */
    private void reset() {
        rootNode = new DictNode("", "", "");
        nodesByName.clear();
        nodesById.clear();
    }

    public ArrayList<DictNode> getRoots() {
        // Reloads on each call and caps the query at 20 rows, so later rows are absent from both
        // maps until a full load.
        loadNodes(20);
        return rootNode.getChildren();
    }

    public String getFilterClause() {
        // The domain name is inserted inside quotes, with any single quote doubled.
        return "[C_DOMAINNAME]='" + domainName.replace("'", "''") + "'";
    }

    public String getDomainName() {
        return domainName;
    }

    public String getTableName() {
        return tableName;
    }

    /**
     * Only the root's list is cleared; children already linked under real nodes stay and addChild
     * skips repeats. The order of linking follows HashMap iteration, not I_BH.
     */
    public void rebuildTree() {

        rootNode.clearChildren();
        for (DictNode node : nodesById.values()) {
            DictNode parent = nodesById.get(node.parentId);
            if (parent != null) {
                parent.addChild(node);
            } else {
                // 加入根节点
                rootNode.addChild(node);
            }
        }
    }

    @Override
    public String toString() {
        return domainName;
    }

    private void loadNodes(int max) {

        reset();
        // 获取当前数据库
        DataProvider provider = DataManager.getInstance().getCurrentProvider();

        StringBuilder buffer = new StringBuilder();
        buffer.append("SELECT * FROM ").append(tableName);
        String filter = getFilterClause();

        // Example: domain X with max 20 gives "SELECT * FROM FL_SYS_BACKUPDICTS where
        // [C_DOMAINNAME]='X' ORDER BY I_BH limit 20"; a max of 0 or less drops the limit.
        buffer.append(" where ").append(filter).append(" ORDER BY I_BH");
        if (max > 0)
            buffer.append(" limit ").append(max);
        String sql = buffer.toString();

        DataRowSet rowset = provider.queryTableInfo(sql);
        for (int i = 0; i < rowset.getRowCount(); i++) {

            DataRow row = rowset.getRow(i);

            // I_BH serves both as the query order and as sortIndex, and the tag is left empty.
            DictNode node = new DictNode(row.getString("C_DESCRIBE"),
                    row.getString("C_CODE"), "",
                    row.getInt("I_ID"), row.getInt("I_PARID"),
                    row.getInt("I_JB"),
                    row.getInt("I_BH"));

            addNode(node, false);
        }

        rebuildTree();
    }

    /**
     * @param autoLoad 是否重新加载
     * @return 根节点列表
     */
    public ArrayList<DictNode> getRootsOptionally(boolean autoLoad) {
        if (autoLoad)
            loadNodes(-1);

        return rootNode.getChildren();
    }

    public DictNode getNodeByName(String name) {
        return nodesByName.get(name);
    }

    /**
     * Only this node is detached; its own children still point to it and remain in both maps.
     */
    public void removeNodeById(long id) {

        DictNode node = nodesById.get(id);
        if (node != null) {
            DictNode parent = node.getParent();
            if (parent != null)
                parent.removeChild(node);

            nodesById.remove(id);
            nodesByName.remove(node.code);
        }
    }

    /**
     * With relink the parent must already be indexed, otherwise the node goes under the root until
     * the next rebuildTree.
     */
    public void addNode(DictNode node, boolean relink) {

        nodesByName.put(node.code, node);
        nodesById.put(node.id, node);

        if (relink) {
            DictNode parent = nodesById.get(node.parentId);
            if (parent != null) {
                parent.addChild(node);
            } else {
                // 未存在父ID时，自动加入根节点
                rootNode.addChild(node);
            }
        }

    }
}
