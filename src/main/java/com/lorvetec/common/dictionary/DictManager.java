/*
 * Routes a form cell's dictionary request to one registered DictSource, which answers through the
 * callback. Sources are kept by upper-cased name. The cell's hint key picks the source, falling
 * back to the default name and then to any registered source. A formCell source, when set and able
 * to handle the cell, is asked before that lookup.
 */
package com.lorvetec.common.dictionary;

import android.text.TextUtils;

import com.lorvetec.common.cache.CodeTree;
import com.lorvetec.common.excel.listener.FieldResolver;
import com.lorvetec.common.excel.listener.ResultCallback;
import com.lorvetec.common.model.FormCell;
import com.lorvetec.common.model.RecordModel;

import java.util.HashMap;
import java.util.Iterator;

public class DictManager implements FieldResolver {

    private DictSource formCell;
    private String defaultName = "FORM";
    private HashMap<String, DictSource> caches = new HashMap<>();


    private DictSource pickCache(String name) {
        DictSource cache = this.findForm(TextUtils.isEmpty(name) ? this.defaultName : name);
        if (null == cache) {
            cache = this.findForm(this.defaultName);
        }
        if (null == cache && caches.size() > 0) {
            Iterator<DictSource> it = caches.values().iterator();
            if (it.hasNext()) {
                cache = it.next();
            }
        }

        return cache;
    }

    @Override
    public boolean addForm(DictSource cache) {
        String name = cache.getName();
        // Sources with an empty name are not stored. A later source with the same name in any
        // letter case replaces the earlier one. The result is false either way.
        if (!TextUtils.isEmpty(name)) {
            this.caches.put(name.toUpperCase(), cache);
            return false;
        }
        return false;
    }

    public void setDefaultName(String name) {
        name = TextUtils.isEmpty(name) ? "FORM" : name;
        this.defaultName = name;
    }

    @Override
    public DictSource findForm(String name) {
        // Only an empty name gives null here. The default name is then looked up as stored,
        // without upper-casing, so it matches only when it is upper case like FORM. The last
        // fallback is whichever source HashMap iteration yields first.
        if (TextUtils.isEmpty(name)) {
            return null;
        }

        name = TextUtils.isEmpty(name) ? this.defaultName : name;
        DictSource cache = caches.get(name.toUpperCase());
        if (null == cache) {
            cache = caches.get(this.defaultName);
        }

        if (null == cache && caches.size() > 0) {
            Iterator<DictSource> it = caches.values().iterator();
            if (it.hasNext()) {
                cache = it.next();
            }
        }

        return cache;
    }

    @Override
    public boolean resolve(FormCell cell, RecordModel rowData, ResultCallback<CodeTree> callback) {
        String name = resolveName(cell);
        if (null != this.formCell && this.formCell.canHandle(cell, rowData)) {
            this.formCell.query(cell, rowData, callback);
            return true;
        }
        DictSource cache = this.pickCache(name);
        if (null != cache) {
            cache.query(cell, rowData, callback);
        } else {
            callback.onError("获取字典失败：未找到字典源。");
        }

        // Always returns true; success or failure reaches the caller only through the callback.
        return true;
    }

    private String resolveName(FormCell field) {
        String name = field.getHintKey();
        name = TextUtils.isEmpty(name) ? this.defaultName : name;
        return name;
    }
}
