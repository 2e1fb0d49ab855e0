/*
 * Keeps loaded dictionary trees in a map and keeps a lazily loaded list of domains read from a
 * backup dictionary table. getTreeFiltered is the main path. It builds a string key from the field
 * definition and filter and returns the cached tree when there is one. Otherwise it derives the
 * select columns from the table's codeField and treeField settings, builds the SQL and streams the
 * rows through TreeRowReader into a DictTree. It stores the result only when a database path
 * exists. clearAll drops both the trees and the domains, so the next access reloads domains from
 * whatever table backupTable names.
 */
package com.draderio.dictcache;

import android.database.Cursor;
import android.text.TextUtils;

import com.draderio.layer.config.DataManager;
import com.draderio.layer.config.DataRow;
import com.draderio.layer.config.DataRowSet;
import com.draderio.layer.config.FieldDefinition;
import com.draderio.layer.config.TableDefinition;
import com.draderio.mapzone.data.provider.DataProvider;
import com.draderio.mapzone.data.provider.RowCallback;
import com.draderio.mapzone.data.provider.SqliteDatabaseHelper;
import com.draderio.mapzone.data.provider.TableRelationInfo;
import com.draderio.mapzone.data.provider.UniNativeDBCursor;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * 字典树缓存管理类，便于在不同地方获取字典树
 *
 */
public class DictCache {

    /**
     * Keys come from buildCacheKey or from callers of putTree; the shared DictTree.EMPTY can be
     * stored here when a code table is unknown.
     */
    private Map<String, DictTree> trees = new HashMap<>();
    /**
     * Null means not loaded yet; an empty list means the table was not found or returned no rows.
     */
    private List<DictDomain> domains;
    private String backupTable = "FL_SYS_BACKUPDICTS";

    public DictCache() {

    }

    /**
     * 从数据库中获取
     */
    private ArrayList<DictDomain> loadDomains() {

        // Never returns null: an unregistered table or an empty result gives an empty list, and
        // each distinct, trimmed name becomes one domain.
        ArrayList<DictDomain> domains = new ArrayList<>();
        TableDefinition tableDef = DataManager.getInstance().findLayer(backupTable);
        if (tableDef != null) {
            DataRowSet rowset = tableDef.getProviderForTable().queryTableInfo(
                    "SELECT DISTINCT C_DOMAINNAME FROM " + backupTable);
            if (rowset != null && rowset.getRowCount() > 0) {
                for (DataRow row : rowset.getRows()) {
                    String name = row.getValueAt(0).trim();
                    domains.add(new DictDomain(backupTable, name));
                }
            }
        }
        return domains;
    }

    public DictTree getTree(FieldDefinition field) {
        return getTreeFiltered(field, "");
    }

    /**
     * Keys are collected first and removed after the scan, because removing from the map while
     * iterating its key set would fail; matching is by substring, so an empty filter removes every
     * tree.
     */
    public void removeTreesMatching(String filter) {
        Iterator<String> iterator = trees.keySet().iterator();
        ArrayList<String> removeTrees = new ArrayList<>();
        while (iterator.hasNext()) {
            String name = iterator.next();
            if (name.contains(filter))
                removeTrees.add(name);
        }
        for (String key : removeTrees) {
            trees.remove(key);
        }
    }

    public void clearAll() {
        if (trees != null)
            trees.clear();
        // Dropped rather than emptied, so getDomains loads them again for the next project.
        if (domains != null)
            domains = null;
    }

    public void putTree(String key, DictTree tree) {
        trees.put(key, tree);
    }

    public DictTree getTreeByKey(String key) {
        // Looking up a tree first makes sure domains are loaded; that load does not touch the tree
        // map.
        if (domains == null)
            getDomains();
        return trees.get(key);
    }

    public DictCache(String type, String path) {
        this(type, path, "FL_SYS_BACKUPDICTS", "C_DOMAINNAME");
    }

    /**
     * Sets the table that domains are read from and loads them at once, so the domain list is
     * non-null after construction.
     */
    public DictCache(String paraType, String paraFile, String domainTable, String domainField) {
        backupTable = domainTable;
        getDomains();
    }

    /**
     * 从数据库加载字典树
     *
     * @param key       字典树的key
     * @param treeTable 表名
     * @param where     过滤条件
     * @return 字典树
     */
    public static DictTree loadTree(String key, String treeTable, String where) {

        DataManager dataManager = DataManager.getInstance();

        TableDefinition tableDef = dataManager.findLayer(treeTable);
        if (tableDef == null)
            return DictTree.EMPTY;

        String fieldSet;

        TableRelationInfo relationInfo = tableDef.source;
        fieldSet = relationInfo.codeField;
        String treeField = relationInfo.treeField;

        // Slots: 0 code, 1 label, 2 id, 3 parent id, 4 depth, 5 active-flag column, 6 never
        // selected, 7 ORDER BY column that is also read as the sort index.
        String[] arrFields = splitColumns(fieldSet, treeField);
        String orderByField = arrFields[7];

        // 默认是否可用
        String activeClause = arrFields[5];
        // 增加可用条件
        if (!TextUtils.isEmpty(activeClause)) {
            // Example: active column C_VALID with where "A=2" gives "A=2 AND C_VALID=1"; an empty
            // where gives just "C_VALID=1".
            if (TextUtils.isEmpty(where))
                where = activeClause + "=1";
            else
                where = where + " AND " + activeClause + "=1";
        }

        // The number of joined names decides what TreeRowReader reads, so only 2, 4, 5 or 6 names
        // give rows their values.
        fieldSet = joinColumns(arrFields);

        String sql = buildSql(tableDef, fieldSet, where, orderByField);
        // Rows are read from the meta database provider, not from the provider of tableDef.
        DataProvider provider = DataManager.getInstance().getMetaDb();

        // The cache key becomes both the name and the code of the new tree.
        TreeRowReader reader = new TreeRowReader(key, fieldSet);
        provider.fillRows(reader, sql);

        // Without a treeField the nodes stay a flat list in query order; rebuildTree links them by
        // parent id.
        DictTree tree = reader.getTree();
        // 如果设置了parentId
        if (!TextUtils.isEmpty(treeField))
            tree.rebuildTree();

        return tree;
    }

    /**
     * treeField items go in order to id and parent id, then to code and label only when at least
     * four items are given, then to depth, active flag, slot 6 and order. codeField is applied
     * last and overrides the code slot. Example: treeField "ID,PID" and codeField "C_CODE,C_NAME"
     * give [C_CODE, C_NAME, ID, PID, "", "", "", ""].
     */
    private static String[] splitColumns(
            final String fields, final String treeFields) {

        String[] buffer = new String[]{"", "", "", "", "", "", "", ""};

        if (!TextUtils.isEmpty(treeFields)) {
            String[] arrTree = treeFields.split(",");
            if (1 <= arrTree.length)
                buffer[2] = arrTree[0];
            if (2 <= arrTree.length)
                buffer[3] = arrTree[1];
            if (4 <= arrTree.length) {
                buffer[0] = arrTree[2];
                buffer[1] = arrTree[3];
            }
            if (5 <= arrTree.length)
                buffer[4] = arrTree[4];
            if (6 <= arrTree.length)
                buffer[5] = arrTree[5];
            if (7 <= arrTree.length)
                buffer[6] = arrTree[6];
            if (8 <= arrTree.length)
                buffer[7] = arrTree[7];
        }

        // 逗号分割
        if (!TextUtils.isEmpty(fields)) {
            String[] arrFields = fields.split(",");

            // A codeField holding only one name sets the code slot; the label slot keeps any value
            // taken from the tree fields, else reads the code column too.
            buffer[0] = arrFields[0];
            if (arrFields.length > 1)
                buffer[1] = arrFields[1];
            else if (TextUtils.isEmpty(buffer[1]))
                buffer[1] = arrFields[0];
        }

        return buffer;
    }

    /**
     * Joins slots in order, stops at the first empty one and leaves out slots 5 and 6. The
     * emptiness check runs before the skip, so an empty slot 5 or 6 also stops the join. Example:
     * eight filled slots give the six names 0,1,2,3,4,7, so query column 5 is the order column and
     * the reader takes it as sortIndex.
     */
    private static String joinColumns(String[] masterFields) {

        StringBuilder fieldsBuffer = new StringBuilder();

        // 遇到空缺字段时停止合并
        char comma = ',';
        int id = 0;
        for (String text : masterFields) {

            if (TextUtils.isEmpty(text))
                break;

            // 不能合并有效性字段
            if (id == 5 || id == 6) {
                id++;
                continue;
            } else {
                if (id != 0)
                    fieldsBuffer.append(comma);
            }
            fieldsBuffer.append(text);
            id++;
        }

        return fieldsBuffer.toString();
    }

    /**
     * An empty where or orderBy is left out. Example: fields "C_CODE,C_NAME", table T and order
     * I_BH give "SELECT C_CODE,C_NAME FROM T ORDER BY I_BH" before it goes through normalizeSql.
     */
    private static String buildSql(
            final TableDefinition tableDef,
            final String joinedFields,
            final String where,
            final String orderBy) {

        StringBuilder buffer = new StringBuilder();
        String text;
        text = TextUtils.isEmpty(where) ? "" : " WHERE " + where;

        buffer.append("SELECT ").append(joinedFields).append(" FROM ")
                .append(tableDef.source.tableName).append(text);

        if (!TextUtils.isEmpty(orderBy))
            buffer.append(" ORDER BY ").append(orderBy);

        return SqliteDatabaseHelper.normalizeSql(buffer.toString());
    }

    /**
     * Example: codeTablePk "D.C_CODE", where "C_DOMAINNAME='X'" and an empty filter give
     * "D.C_CODE##[C_DOMAINNAME]='X'##", the same bracket form DictDomain.getFilterClause produces.
     */
    private String buildCacheKey(FieldDefinition field,
                                 String filter) {

        String key;
        // 如果是字典表本身获取所有全字典
        if (field.dictionaryFlag) {
            key = field.note + "##" + filter;
        } else {
            // 内置字典表，仅取关联指定的字典子集
            String where = field.codeTableWhere.trim();

            // 是否已经有中括号
            if (field.codeTableWhere.indexOf('[') < 0) {
                // 为域值字段加上中括号
                where = where.replace("C_DOMAINNAME",
                        "[C_DOMAINNAME]");
            }

            key = field.codeTablePk.trim() + "##"
                    + where + "##" + filter;
        }

        return key;
    }

    /**
     * 有过滤条件的字典树，用于特殊树节点
     *
     * @param field   字段定义
     * @param filters 字典过滤条件
     * @return 树结构
     */
    public DictTree getTreeFiltered(FieldDefinition field,
                                    String filters) {

        // 取得字典树的key
        String key = buildCacheKey(field, filters);
        DictTree tree = getTreeByKey(key);
        if (tree == null) {

            // 如果内存中不存在，从数据库中加载
            DataManager dataManager = DataManager.getInstance();
            // 不带字段名称
            String pk = dataManager.getTableName(field.codeTablePk);
            // 最终的过滤条件
            String whereClause = field.codeTableWhere;

            // The filter is joined to the field's own where with AND, and it is also part of the
            // key, so each filter value gets its own cached tree.
            if (!TextUtils.isEmpty(filters)) {

                // 特殊树过滤条件
                if (!TextUtils.isEmpty(whereClause))
                    whereClause += " AND ";
                whereClause += filters;
            }

            // loadTree gives DictTree.EMPTY when the code table is not registered.
            tree = loadTree(key, pk, whereClause);
            if (tree == null)
                tree = DictTree.EMPTY;

            // Without a database path nothing is cached, so every call queries again.
            if (dataManager.hasDbPath()) {
                // 保存到缓存中
                trees.put(key, tree);
            }
        }
        return tree;
    }

    /**
     * Replaces the list, so domains added through addDomain are lost.
     */
    public void reloadDomains() {
        domains = loadDomains();
    }

    public DictTree getTreeCached(String key, String tag) {
        return trees.get(key);
    }

    public List<DictDomain> getDomains() {
        if (domains == null) {
            domains = loadDomains();
        }
        return domains;
    }

    /**
     * The domain list must already be loaded, because this method does not call getDomains.
     */
    public void addDomain(DictDomain domain) {
        domains.add(domain);
    }

    /**
     * Turns one result cursor into a DictTree, reading cursor columns in the order joinColumns
     * produced them.
     */
    private static class TreeRowReader implements RowCallback {

        private final DictTree tree;
        private final String[] columns;

        public TreeRowReader(String code, String fields) {

            tree = new DictTree(code, code);
            columns = fields.split(",");
        }

        public DictTree getTree() {
            return tree;
        }

        @Override
        public void readCursor(Cursor cursor) {

        }

        @Override
        public void readNativeCursor(UniNativeDBCursor cursor) {

            if (cursor.isClosed()) {
                return;
            }

            // A failed parse or cursor error ends the loop; rows already added stay in the tree,
            // and the cursor is still closed afterwards.
            try {
                int columnCount = columns.length;

                // These values live outside the loop, so columns that are not read keep them for
                // every row: with two columns every node has id 1 and parent 0.
                long id = 1;
                long parentId = 0; // 0=根
                int sortIndex = 0;
                int baseDepth = 0;

                String label = "";
                String value = "";

                while (cursor.moveToNext()) {

                    // 字段较多时依次向下贯穿读取
                    switch (columnCount) {
                        // Cases fall through. Six columns read the sort index, depth, id, parent,
                        // value and label; five drop the sort index; four read the ids and text;
                        // two read only value and label. One or three columns read nothing, so
                        // each node repeats the previous values.
                        case 6:
                            sortIndex = parseInt(cursor
                                    .getValue(5));
                        case 5:
                            baseDepth = parseInt(cursor.getValue(4));
                        case 4:
                            id = parseLong(cursor.getValue(2));
                            parentId = parseLong(cursor.getValue(3));
                        case 2:
                            value = cursor.getValue(0);
                            label = cursor.getValue(1);
                            break;
                        default:
                            break;
                    }

                    // The label doubles as the tag; DictTree.addNode drops the node when the value
                    // is empty.
                    DictNode node = new DictNode(label, value,
                            label, false, id, parentId, baseDepth,
                            sortIndex);
                    tree.addNode(node);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            cursor.close();
        }

        /**
         * Empty or null text gives -1; other non-numeric text throws NumberFormatException, which
         * readNativeCursor catches.
         */
        private long parseLong(String value) {
            return !TextUtils.isEmpty(value) ? Long.parseLong(
                    value, 10) : -1;
        }

        private int parseInt(String value) {
            return !TextUtils.isEmpty(value) ? Integer.parseInt(
                    value, 10) : -1;
        }
    }
}
