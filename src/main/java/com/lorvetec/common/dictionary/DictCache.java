/*
 * Holds code trees in memory under upper-cased names and returns them to form cells through a
 * callback. query first tries the cell's composite key from buildKey. On a miss, resolveEntry
 * takes the base tree stored under the cell's data key, narrows it by the parent value or copies
 * its root, then stores and returns the result. One map serves every lookup, and putEntry bounds
 * it by capacity.
 */
package com.lorvetec.common.dictionary;

import android.text.TextUtils;

import com.lorvetec.common.cache.CodeTree;
import com.lorvetec.common.excel.listener.ResultCallback;
import com.lorvetec.common.model.FormCell;
import com.lorvetec.common.model.RecordModel;

import java.util.HashMap;
import java.util.Map;

public class DictCache implements DictSource {

    private HashMap<String, CodeTree> cache;

    private String name;

    /**
     * Only putEntry reads this. The map is already built with the default when setCapacity runs,
     * so a new value changes eviction, not the initial size.
     */
    private int capacity = 1024 * 10;

    public DictCache(String name) {
        this.name = name;
        this.cache = new HashMap<>(this.capacity);
    }


    public void setCapacity(int capacity) {
        this.capacity = capacity;
    }

    public CodeTree getEntry(String key) {
        if (!TextUtils.isEmpty(key)) {
            return this.cache.get(key.toUpperCase());
        }
        return null;
    }

    public CodeTree lookupEntry(String key) {
        if (TextUtils.isEmpty(key)) {
            return null;
        }
        return this.cache.get(key.toUpperCase());
    }

    @Override
    public void setName(String name) {
        this.name = name;
    }

    @Override
    public boolean canHandle(FormCell cell, RecordModel record) {
        String key = cell.getEffectiveDataKey();
        if (!TextUtils.isEmpty(key)) {
            return this.cache.containsKey(key.toUpperCase());
        }
        return false;
    }

    /**
     * Appends the parent field's value with no separator: data key AREA with parent value 11 gives
     * AREA11. Without a record the suffix is empty.
     */
    public String buildKey(FormCell cell, RecordModel record) {
        String key = cell.getEffectiveDataKey();
        if (cell.hasParent()) {
            key = key + (record != null ? record.getValue(cell.getParentKey()) : "");
        }
        return key;
    }


    @Override
    public String getName() {
        return name;
    }

    public void putEntry(CodeTree tree) {
        if (null != tree) {
            String key = tree.getName();
            if (!TextUtils.isEmpty(key)) {
                // Evicts only while size exceeds capacity, so the map can hold capacity plus one.
                // At capacity 500 and size 501, one entry is removed before the put. The removed
                // entry is the first in HashMap iteration order, which follows hashing rather than
                // insertion.
                while (this.cache.size() > this.capacity) {
                    Map.Entry<String, CodeTree> e = this.cache.entrySet().iterator().next();
                    if (null != e) {// 删除最老的一个字典
                        this.cache.remove(e.getKey());
                    }
                }
                this.cache.put(key.toUpperCase(), tree);
            }
        }
    }

    public void resolveEntry(FormCell field, RecordModel rowData, ResultCallback<CodeTree> callback) {
        String dictKey = field.getEffectiveDataKey();
        CodeTree local = this.lookupEntry(dictKey);
        if (null == local) {
            callback.onError("未获取到字典。");
            return;
        }
        if (field.hasParent()) {
            String parentCode = field.hasParent() && rowData != null ? rowData.getValue(field.getParentKey()) : "";
            CodeTree cache = local.filterByParentCode(parentCode);
            // Naming the filtered tree with the composite key lets the next query for the same
            // cell and parent value hit getEntry directly.
            cache.setName(buildKey(field, rowData));
            this.putEntry(cache);
            callback.onSuccess(cache);
        } else {
            CodeTree cache = local.copyRootTree();
            this.putEntry(cache);
            callback.onSuccess(cache);
        }

    }


    @Override
    public void query(FormCell field, RecordModel record, ResultCallback<CodeTree> callback) {
        String dictKey = buildKey(field, record);
        CodeTree local = this.getEntry(dictKey);
        if (local != null) {
            callback.onSuccess(local);
        } else {
            this.resolveEntry(field, record, callback);
        }
    }

    /**
     * Lookups upper-case the key, so the supplied map needs upper-case keys for its entries to be
     * found.
     */
    public void setCache(HashMap<String, CodeTree> cache) {
        this.cache = cache;
    }
}
