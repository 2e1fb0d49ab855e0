/*
 * Builds a CodeTree of code and name pairs for a field's lookup dictionary, either from a data
 * row's lookup result or, with no row, from a DataManager query. Fields with no relation group are
 * cached in DictMemoryCache under a key made from the code table key and its where clause, so
 * later calls reuse the tree. Fields with a relation group are rebuilt on every call. Entries
 * whose code is empty or contains "*" are left out of the tree.
 */
package cn.dradavo.mapzone.common;

import android.text.TextUtils;

import com.lorvetec.common.cache.CodeNode;
import com.lorvetec.common.cache.CodeTree;
import com.lorvetec.common.cache.DictMemoryCache;
import com.draderio.dictcache.DictNode;
import com.draderio.layer.config.DataManager;
import com.draderio.layer.config.DataRow;
import com.draderio.layer.config.FieldDefinition;

import java.util.ArrayList;

/**
 * 构建字段的代码树，无关联信息时使用内存缓存
 */

public class RuleCache {

    /**
     * A null field definition returns null; a null row falls back to the database query path.
     */
    public static CodeTree getCodeTree(DataRow dataRow, FieldDefinition fieldDefinition) {
        if (fieldDefinition == null) {
            return null;
        }
        if (dataRow == null) {
            return RuleCache.getCodeTreeFromDb(fieldDefinition);
        }
        CodeTree codeTree = null;
        String unique = RuleCache.buildKey(fieldDefinition);
        // A relation group makes the values depend on the row, so the shared cache is neither read
        // nor written for it.
        if (TextUtils.isEmpty(fieldDefinition.getRelationGroup())) {
            //如果没有关联信息从缓存中查找
            codeTree = DictMemoryCache.getInstance().getEntry(unique);
        }
        if (codeTree == null) {
            ArrayList<DictNode> result = dataRow.getLookupResult(fieldDefinition).getNodes();
            codeTree = new CodeTree(unique);
            for (DictNode bean : result) {
                // A code such as "01*" is skipped, as is an empty or null one.
                if (!TextUtils.isEmpty(bean.code) && !bean.code.contains("*")) {
                    codeTree.addNode(new CodeNode(bean.code, bean.name));
                }

            }
            if (TextUtils.isEmpty(fieldDefinition.getRelationGroup())) {
                DictMemoryCache.getInstance().putEntry(codeTree);
            }
        }
        return codeTree;
    }

    public static CodeTree getCodeTreeFromDb(FieldDefinition fieldDefinition) {
        if (fieldDefinition == null) {
            return null;
        }
        CodeTree codeTree = null;
        String unique = RuleCache.buildKey(fieldDefinition);
        if (TextUtils.isEmpty(fieldDefinition.getRelationGroup())) {
            //如果没有关联信息从缓存中查找
            codeTree = DictMemoryCache.getInstance().getEntry(unique);
        }
        if (codeTree == null) {
            // Passing a null row builds the table's lookup filter without row values.
            ArrayList<DictNode> result = DataManager.getInstance().queryLookupResult(fieldDefinition,
                    DataManager.getInstance().getTable(fieldDefinition.tableName).getLookupFilter((DataRow) null, fieldDefinition))
                    .getNodes();
            codeTree = new CodeTree(unique);
            for (DictNode bean : result) {
                if (!TextUtils.isEmpty(bean.code) && !bean.code.contains("*")) {
                    codeTree.addNode(new CodeNode(bean.code, bean.name));
                }
            }
            if (TextUtils.isEmpty(fieldDefinition.getRelationGroup())) {
                DictMemoryCache.getInstance().putEntry(codeTree);
            }
        }
        return codeTree;
    }

    private static String buildKey(FieldDefinition fd) {
        // Plain concatenation: pk "T1" and where "a=1" give "T1a=1"; a null part becomes "null".
        return fd.codeTablePk + fd.codeTableWhere;
    }
}
