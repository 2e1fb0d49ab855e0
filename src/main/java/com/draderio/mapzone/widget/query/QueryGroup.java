/*
 * Holds a named group of filter items for query settings and turns it into a JSON array holding
 * one element per item, in list order, each produced by that item's own toJson; toString returns
 * that array's text.
 */
package com.draderio.mapzone.widget.query;

import com.draderio.layer.config.DataRow;

import org.json.JSONArray;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * 表示一个查询设置的分组的条件项
 */
@SuppressWarnings("serial")
public class QueryGroup implements Serializable {
    private String name;
    private ArrayList<FilterItem> items;

    /**
     * 以分组名称和筛选项集合组成
     *
     * @param pName  分组名称，可作为显示标题用
     * @param pItems 筛选项集合
     */
    public QueryGroup(String pName, ArrayList<FilterItem> pItems, DataRow row) {
        // A null name becomes the empty string and a null item list becomes a new empty list, so
        // toJsonArray can always iterate; a non-null list is kept as passed.
        if (pName != null) {
            this.name = pName;
        } else {
            this.name = "";
        }
        if (pItems == null) {
            items = new ArrayList<>();
        } else {
            items = pItems;
        }
        if (row == null) {
            new DataRow(name);
        }
    }

    public JSONArray toJsonArray() {
        JSONArray items = new JSONArray();
        for (int i = 0, len = this.items.size(); i < len; i++) {
            FilterItem item = this.items.get(i);
            items.put(item.toJson());
        }
        return items;
    }

    @Override
    public String toString() {
        return toJsonArray().toString();
    }
}
