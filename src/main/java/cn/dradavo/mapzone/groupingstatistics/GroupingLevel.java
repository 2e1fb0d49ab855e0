/*
 * Holds the consecutive result rows that share one value of the first group field, and derives how
 * each column's cells group those rows. For each field position, getLevelItems builds a list of
 * counters: one covering all rows at depth 0, one per row for the last two positions, and
 * otherwise runs of equal values found inside each item of the previous depth. Results are cached
 * per depth, so every row must be added with addCursor before the first call. The value helpers
 * read or format one field of a given row.
 */
package cn.dradavo.mapzone.groupingstatistics;

import android.util.SparseArray;

import com.draderio.layer.config.DataRow;

import java.util.ArrayList;

public class GroupingLevel {

    private ArrayList<DataRow> cursors = new ArrayList<DataRow>();
    private ArrayList<String> fieldNames = new ArrayList<String>();
    /**
     * Cache keyed by field position. An entry is never invalidated, even if rows are added later.
     */
    private SparseArray<ArrayList<GroupingCounter>> levelCache = new SparseArray<ArrayList<GroupingCounter>>();
    public static final ArrayList<GroupingCounter> emptyItems = new ArrayList<GroupingCounter>();

    public GroupingLevel(ArrayList<String> fieldNames) {
        this.fieldNames = fieldNames;
    }

    public int getCursorCount() {
        return this.cursors.size();
    }

    public String getDisplayValue(int index, String fieldName) {
        DataRow row = this.cursors.get(index);
        return row.getFormattedValue(fieldName);
    }

    public void addCursor(DataRow cursor) {
        this.cursors.add(cursor);
    }

    public ArrayList<GroupingCounter> getLevelItems(int depth) {
        ArrayList<GroupingCounter> items = (ArrayList) this.levelCache.get(depth);
        if (items != null) {
            return items;
        }
        // A level with no rows returns the shared empty list and caches nothing.
        if (this.cursors.size() <= 0) {
            return emptyItems;
        }
        String fieldName = this.fieldNames.get(depth);
        items = new ArrayList();
        if (depth == 0) {
            int size = this.cursors.size();
            GroupingCounter item = new GroupingCounter(this.cursors.get(0)
                    .getString(fieldName), 0, size);
            items.add(item);
        } else {
            // Example with fields [A, B, C, S]: depths 2 and 3 give one counter per row, while
            // depth 1 merges equal B values within the single depth-0 range.
            if (depth + 2 >= this.fieldNames.size()) {
                int index = 0;
                for (DataRow row : this.cursors) {
                    items.add(new GroupingCounter(row.getString(fieldName), index));
                    index++;
                }
            } else {
                // Recursing on the previous depth keeps each run inside its parent's range, so a
                // value that repeats under two different parents gives two counters.
                for (GroupingCounter parent : getLevelItems(depth - 1)) {
                    items.addAll(buildRunItems(fieldName, parent.getBaseCount(), parent.getTotal()));
                }
            }
        }

        items.trimToSize();
        this.levelCache.put(depth, items);
        return items;
    }

    // Merges consecutive rows with equal values into one counted item.
    private ArrayList<GroupingCounter> buildRunItems(String fieldName, int index, int total) {
        ArrayList<GroupingCounter> items = new ArrayList<GroupingCounter>();
        GroupingCounter item = null;
        String previous = null;
        // Example: values x, x, y over rows 0 to 2 give a counter started at row 0 and incremented
        // once, then a counter started at row 2.
        for (int i = index; i < total; i++) {
            String text = this.cursors.get(i).getString(fieldName);
            if ((previous != null) && (previous.equals(text))) {
                item.increment();
            } else {
                item = new GroupingCounter(text, i);
                items.add(item);
                previous = text;
            }
        }
        return items;
    }

    public String getRawValue(int index, String fieldName) {
        DataRow row = this.cursors.get(index);
        return row.getString(fieldName);
    }

    /**
     * Formats a value that was not read from a row, using the first row's formatter. With no rows,
     * the value is returned unchanged.
     */
    public String translateValue(String fieldName, String value) {
        String result;
        if (this.cursors.size() > 0) {
            DataRow row = this.cursors.get(0);
            result = row.formatValue(value, fieldName);
        } else {
            result = value;
        }
        return result;
    }
}
