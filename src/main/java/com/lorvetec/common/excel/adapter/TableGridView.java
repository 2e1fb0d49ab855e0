/*
 * Adapts a GroupTable to the GridAdapter grid. x is the row index into rowKeys and y is the
 * column; column 0 shows the row key and column y shows field y-1. rowKeys is rebuilt whenever
 * setRows gets new records, and it drives the row count, the cache keys and the condition used to
 * create a record for an empty row. createView supplies a separate one-row header built from the
 * same field titles.
 */
package com.lorvetec.common.excel.adapter;

import android.content.Context;
import android.view.View;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.lorvetec.common.excel.config.GroupTable;
import com.lorvetec.common.excel.config.TableField;
import com.lorvetec.common.excel.view.GridSpacingDecoration;
import com.lorvetec.common.model.RecordModel;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * 分组表：首列为行标识（keyField 的值），其后每个字段一列，点击单元格弹出输入框。
 * 给定 codes 时按 codes 成行；否则按已有记录成行，并补足到 pageSize 行供新录入。
 */
public class TableGridView extends GridAdapter {

    private final GroupTable table;
    private final int pageSize;
    /**
     * When non-null, these keys fix the rows, and records neither add nor pad rows.
     */
    private final List<String> fixedKeys;
    private List<String> rowKeys = new ArrayList<>();

    public TableGridView(Context context, GroupTable table, int pageSize, List<String> codes) {
        super(context);
        this.table = table;
        this.pageSize = pageSize;
        this.fixedKeys = codes;
        buildRowKeys(new ArrayList<String>());
        setShowStripes(true);
    }

    private void buildRowKeys(List<String> recordKeys) {
        if (fixedKeys != null) {
            rowKeys = new ArrayList<>(fixedKeys);
            return;
        }
        rowKeys = new ArrayList<>(recordKeys);
        int next = 1;
        // Pads with the smallest unused numbers: pageSize 5 and record keys [2, 7] give [2, 7, 1,
        // 3, 4]. When the records already reach pageSize, no row is added.
        while (rowKeys.size() < pageSize) {
            while (rowKeys.contains(Integer.toString(next))) {
                next++;
            }
            rowKeys.add(Integer.toString(next));
        }
    }

    @Override
    public void setRows(List<RecordModel> rows) {
        super.setRows(rows);
        List<String> keys = new ArrayList<>();
        if (rows != null) {
            for (RecordModel row : rows) {
                String key = buildKey(row);
                // Keeps keys in first-occurrence order and drops duplicates, so several records
                // sharing a key produce one row.
                if (!keys.contains(key)) {
                    keys.add(key);
                }
            }
        }
        buildRowKeys(keys);
    }

    @Override
    public View createView(Context context) {
        List<String> titles = new ArrayList<>();
        titles.add("序号");
        for (TableField field : table.getFields()) {
            titles.add(field.getTitle());
        }
        RecyclerView titleRow = new RecyclerView(context);
        titleRow.addItemDecoration(new GridSpacingDecoration(titles.size(), titles.size(), getBorderColor(), getDensity()));
        titleRow.setLayoutManager(new GridLayoutManager(context, titles.size()));
        titleRow.setAdapter(new TableCellAdapter(context, titles));
        return titleRow;
    }

    @Override
    protected int getCellType(int x, int y) {
        return y == 0 ? -1 : 3;
    }

    @Override
    protected String buildCacheKey(int x, int y) {
        // Returns the same lowercased key for every column of a row.
        return rowKeys.get(x).toLowerCase();
    }

    @Override
    protected TableField getCellInfo(int x, int y) {
        return y == 0 ? null : table.getFields().get(y - 1);
    }

    @Override
    public String getCellText(int x, int y) {
        if (y == 0) {
            return rowKeys.get(x);
        }
        return super.getCellText(x, y);
    }

    @Override
    public int getRowCount() {
        return rowKeys.size();
    }

    @Override
    public int getColumnCount() {
        return table.getFields().size() + 1;
    }

    /**
     * 该行没有记录时由外部按行标识新建
     */
    @Override
    protected RecordModel loadCellData(int x, int y) {
        HashMap<String, String> conditions = new HashMap<>();
        conditions.put(table.getKeyField(), rowKeys.get(x));
        // Returns null when no touch listener is set, which leaves the cell without a record.
        return touchListener != null ? touchListener.buildCell(table, conditions) : null;
    }

    @Override
    protected String buildKey(RecordModel record) {
        // Records without a key value map to an empty key.
        String key = record.getValue(table.getKeyField());
        return key == null ? "" : key;
    }

    @Override
    public int getCellSpan(int x, int y) {
        return y == 0 ? 3 : 1;
    }
}
