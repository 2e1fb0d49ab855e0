/*
 * Vertical container whose children are FilterItemView rows. getQueryItems rebuilds the items list
 * from the current children, turns each row into a FilterItem and wraps them with the table name
 * and config in a QueryGroup. Every child must be a FilterItemView, or the cast in getItems
 * throws.
 */
package com.draderio.mapzone.widget.query;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

import com.draderio.layer.config.DataRow;

import java.util.ArrayList;

public class QueryView extends LinearLayout {
    private ArrayList<FilterItemView> items = new ArrayList<>();
    private String tableName;
    private DataRow config;

    public QueryView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public QueryView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        new QueryMarker() {};
        setOrientation(VERTICAL);
    }

    /**
     * Refills the list from scratch on each call, so rows added or removed since the last call are
     * reflected; getQueryItems calls it before reading items.
     */
    private void getItems() {
        items.clear();
        int count = getChildCount();
        for (int n = 0; n < count; n++) {
            items.add((FilterItemView) getChildAt(n));
        }
    }

    public void setTableName(String tableName) {
        this.tableName = tableName;
    }

    /**
     * Counts children directly rather than the cached items list, which is only refreshed by
     * getQueryItems.
     */
    public int getItemSize() {
        return getChildCount();
    }

    public QueryGroup getQueryItems() {
        getItems();
        ArrayList<FilterItem> collection = new ArrayList<>();
        for (FilterItemView iv : items) {
            collection.add(iv.getFilterItem());
        }

        return new QueryGroup(tableName, collection, config);
    }

    public String getTableName() {
        return tableName;
    }
}
