/*
 * Copies the field, relation and values strings of a FilterItemView.QueryItem one-to-one into a
 * new FilterItem, with no conversion.
 */
package com.draderio.mapzone.widget.query;

/**
 * 属性查询配置默认适配器。
 */

public class DefaultQueryAdapter implements QueryAdapter{
    public FilterItem toFilterItem(FilterItemView.QueryItem queryItem) {
        FilterItem item = new FilterItem();
        item.field = queryItem.field;
        item.relation = queryItem.relation;
        item.values = queryItem.values;
        return item;
    }
}
