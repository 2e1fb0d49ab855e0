/*
 * Backs a grid of group codes against item codes with records from one table, and supplies each
 * cell's text and record. setRows files every record in a two-level map: first by its
 * filter-column code, then by its value-column text. Span lookups take the group from the span's
 * row start and the item from its column start. Row 0 shows the item headers, and group labels are
 * translated through a dictionary of the filter field. createRow builds records prefilled from
 * QueryConfig, and saving a count of zero or less in the order column deletes the record. groups
 * and items must be set before any span is resolved.
 */
package com.draderio.mapzone.mzlistview_new.jianchi;

import android.content.Context;
import android.text.TextUtils;

import com.draderio.dictcache.DictTree;
import com.draderio.layer.config.DataManager;
import com.draderio.layer.config.DataRow;
import com.draderio.layer.config.FieldDefinition;
import com.draderio.layer.config.TableDefinition;
import com.draderio.mapzone.mzlistview_new.CellSpan;
import com.draderio.mapzone.mzlistview_new.CellValueHandler;
import com.draderio.mapzone.mzlistview_new.form.CellTextProvider;
import com.draderio.mapzone.mzlistview_new.form.ValueCell;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class CascadeDataProvider extends CellTextProvider {
    /**
     * Dictionary of the filter field, used to turn group codes into display names; null when the
     * table or field is not found.
     */
    private DictTree formatter = null;
    private String sourceName;
    private String keyField;
    private String valueField;
    /**
     * Group code to its NodeCache; rebuilt by setRows and extended by createRow.
     */
    private Map<String, NodeCache> cache;
    private List<String> groups, items;
    /**
     * True only when the table exists and defines the MZGUID field; new rows then get a random
     * UUID in that field.
     */
    private boolean guidEnabled;
    public static String guidKey = "MZGUID";
    private QueryConfig config;
    private String filterField, filterValue, sortField, sortValue;
    /**
     * Name of the order column; a save to this field can delete the record (see onValueSaved).
     */
    private String triggerKey;
    private SelectionCallback listener;

    public CascadeDataProvider(Context context, QueryConfig config) {
        super(context);
        this.config = config;
        sourceName = config.getTable();
        guidEnabled = lookupGuid(sourceName) != null;
        keyField = config.getFilterColumn();
        valueField = config.getValueColumn();
        formatter = createFormatter(sourceName, keyField);
        cache = new HashMap<String, NodeCache>();
        groups = new ArrayList<String>();
        filterField = config.getFilter2Column();
        filterValue = config.getFilter2Value();
        sortField = config.getSortColumn();
        sortValue = config.getSortOrder();
        triggerKey = config.getOrderColumn();
    }

    /**
     * Returns the field definition for MZGUID, or null when the name is empty, the table is
     * unknown or it has no such field. It is used only as a presence test.
     */
    private Object lookupGuid(String sourceName) {
        if (TextUtils.isEmpty(sourceName)) {
            return null;
        }
        TableDefinition layer = DataManager.getInstance().getLayerByName(sourceName);
        if (layer != null) {
            return layer.getField(guidKey);
        }
        return null;
    }

    /**
     * Returns an empty string when no dictionary could be built, so labels never come back null
     * from this path.
     */
    private String formatValue(String code) {
        return formatter != null ? formatter.getNameByCode(code) : "";
    }

    private NodeCache getCacheEntry(String groupCode) {
        return cache.get(groupCode);
    }

    public void setListener(SelectionCallback callback) {
        this.listener = callback;
    }

    /**
     * Builds the dictionary only when both names are non-empty, the table exists and it has the
     * field; otherwise returns null.
     */
    private DictTree createFormatter(String sourceName, String keyField) {
        if (!TextUtils.isEmpty(sourceName) && !TextUtils.isEmpty(keyField)) {
            TableDefinition layer = DataManager.getInstance().getLayerByName(sourceName);
            if (layer != null) {
                FieldDefinition fd = layer.getField(keyField);
                if (fd != null) {
                    DictTree catalog = DataManager.getInstance().getFieldCatalogEntry(fd, "");
                    return catalog;
                }
            }
        }
        return null;
    }

    public List<String> getGroups() {
        return this.groups;
    }

    public void setGroups(List<String> leftHeads) {
        groups = leftHeads;
    }

    public void setItems(List<String> topHeads) {
        items = topHeads;
    }

    /**
     * Parses in base 10. Null, empty or non-numeric text is logged and counted as 0, so it takes
     * the "zero or less" path in onValueSaved.
     */
    private int parseIntOrZero(String value) {
        int result = 0;
        try {
            result = Integer.parseInt(value, 10);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    @Override
    public String getFormattedValue(CellSpan pos) {
        // Row 0 is the header row and shows the item code for its column rather than stored cell
        // text.
        if (pos.getRowStart() == 0) {
            return items.get(pos.getColStart());
        } else {
            return super.getFormattedValue(pos);
        }
    }

    /**
     * Drops the record from the cache, then deletes it from storage. It returns the removed
     * record, or null when the group has no entry. The record is also null when nothing sits under
     * that item.
     */
    public DataRow removeItemAt(CellSpan position) {
        NodeCache nodeCache = getCacheEntry(groups.get(position.getRowStart()));
        if (nodeCache != null) {
            String headKey = items.get(position.getColStart());
            DataRow dataRow = nodeCache.remove(headKey);
            if (dataRow != null) {
                dataRow.delete();
            }
            return dataRow;
        }
        return null;
    }

    @Override
    public String getLabel(int index) {
        // Index 0 is the fixed header label and is shown as is; every other group is shown by its
        // dictionary name.
        return index == 0 ? groups.get(0) : formatValue(groups.get(index));
    }

    @Override
    public void setRows(ArrayList<DataRow> list) {
        // Clearing first makes the cache mirror only the given list. With duplicates, the later
        // record under the same group and value text replaces the earlier one.
        cache.clear();
        for (DataRow item : list) {
            cacheItem(item);
        }
    }

    /**
     * Creates the group's NodeCache on first sight, then files the record under its normalized
     * value text.
     */
    private void cacheItem(DataRow item) {
        String groupCode = item.getString(keyField);
        NodeCache cacheEntry = cache.get(groupCode);
        if (cacheEntry == null) {
            cacheEntry = new NodeCache(groupCode, formatValue(groupCode));
            cache.put(groupCode, cacheEntry);
        }
        cacheEntry.put(getValueText(item), item);
    }

    /**
     * x selects the group and y the item; findRow passes row start and column start in that order.
     */
    private DataRow getItem(int x, int y) {
        NodeCache nodeCache = getCacheEntry(groups.get(x));
        if (nodeCache != null) {
            return nodeCache.get(items.get(y));
        }
        return null;
    }

    @Override
    public String getRawValue(CellSpan position) {
        if (position.getRowStart() == 0) {
            return items.get(position.getColStart());
        } else {
            return super.getRawValue(position);
        }
    }

    @Override
    protected void onValueSaved(String fieldName, String value, DataRow row, CellSpan position) {
        // The field match ignores case. For example "0", "-3" or "abc" all parse to 0 or less and
        // remove the cell's record, while "2" keeps it.
        if (fieldName.equalsIgnoreCase(triggerKey)) {
            if (parseIntOrZero(value) <= 0) {
                removeItemAt(position);
            }
        }
    }

    @Override
    public DataRow findRow(CellSpan span) {
        return getItem(span.getRowStart(), span.getColStart());
    }

    /**
     * Per-group map from normalized value text to record. The constructor arguments are not kept.
     */
    private static class NodeCache {
        public NodeCache(String groupCode, String message) {
        }

        private Map<String, DataRow> entries = new HashMap<>();

        public void put(String key, DataRow row) {
            entries.put(key, row);
        }

        public DataRow get(String key) {
            return entries.get(key);
        }

        public DataRow remove(String key) {
            return entries.remove(key);
        }
    }

    /**
     * Strips a trailing ".0" so numeric values match the item codes, e.g. "12.0" becomes "12". A
     * bare ".0" is kept because its length is only 2.
     */
    private String getValueText(DataRow item) {
        String text = item.getString(valueField);
        if (text.length() > 2 && text.endsWith(".0")) {
            return text.substring(0, text.length() - 2);
        }
        return text;
    }

    @Override
    public DataRow createRow(CellSpan position) {
        // Here the column picks the item and the row picks the group, matching how getItem is
        // called from findRow.
        int x = position.getColStart(), y = position.getRowStart();
        String groupCode = this.groups.get(y), headCode = items.get(x);
        DataRow row = new DataRow(this.sourceName);
        row.setValue(this.keyField, groupCode);
        row.setValue(this.valueField, headCode);
        // The second filter and sort values are written only when their column names are
        // configured.
        if (!TextUtils.isEmpty(filterField)) {
            row.setValue(filterField, filterValue);
        }
        if (!TextUtils.isEmpty(sortField)) {
            row.setValue(sortField, sortValue);
        }
        // Ties the new record to the parent record through the configured key column and filter
        // value.
        row.setValue(config.getKeyColumn(), config.getFilterValue());
        if (this.guidEnabled) {
            row.setValue(guidKey, UUID.randomUUID().toString());
        }
        // The listener sees the record before it is cached and returned, so it can still change
        // values in place.
        if (listener != null) {
            listener.onSelect(row);
        }
        cacheItem(row);
        return row;
    }

    @Override
    public ValueCell prepareCell(ValueCell cell) {
        return null;
    }

    @Override
    public void setLoadListener(CellValueHandler.OnLoadListener listener) {
        // Starts a load of the configured table with its where clause and column list, passing the
        // caller's listener through.
        this.loadData(config.getTable(), config.buildWhereClause(), config.buildSelectColumns(), listener);
    }
}
