/*
 * Shows a cross table with one grid row per row key and one column per column key. Column 0 holds
 * the row key itself, under a heading taken from the value field title. Every other cell's record
 * is found by a composite key. When that record is absent, the ExcelListener builds it from
 * conditions pairing the row and column keys. createView builds a separate header row whose titles
 * pass through the header field's dictionary when one is available.
 */
package com.lorvetec.common.excel.adapter;

import android.content.Context;
import android.view.View;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.lorvetec.common.cache.CodeNode;
import com.lorvetec.common.cache.CodeTree;
import com.lorvetec.common.model.RecordModel;
import com.lorvetec.common.excel.view.ExcelListener;
import com.lorvetec.common.excel.view.GridSpacingDecoration;
import com.lorvetec.common.excel.config.CrossTable;
import com.lorvetec.common.excel.config.TableField;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class RelationGridAdapter extends GridAdapter {
    private final String rowKeyField;
    private final String columnKeyField;
    private CrossTable tableInfo;
    private List<String> columnKeys;
    private List<String> rowKeys;

    /**
     * Set when the value field is a double; row keys then get a .0 suffix in cache keys.
     */
    private boolean appendZeroSuffix;

    public RelationGridAdapter(Context context, CrossTable table) {
        super(context);
        this.tableInfo = table;

        this.rowKeys = new ArrayList<>();
        this.columnKeys = new ArrayList<>();


        final String rowKeyField = table.getHeaderField().getDataKey();
        this.rowKeyField = rowKeyField;
        this.columnKeyField = table.getValueField().getDataKey();
        table.getColumnField().getDataKey();

        this.spanCount = 0;
        this.setShowStripes(true);

        this.appendZeroSuffix = table.getValueField().isDouble();
    }

    private int spanCount;

    @Override
    protected String buildCacheKey(int x, int y) {
        // For example, row key 7, column key A and a double value field give 7.0-A.
        String rowKey = this.rowKeys.get(x);

        if (this.appendZeroSuffix) {
            rowKey += ".0";
        }

        return rowKey + "-" + this.columnKeys.get(y);
    }

    /**
     * 根据列键创建表头行
     *
     * @return 表头 RecyclerView，无列时返回 null
     */
    @Override
    public View createView(Context context) {
        RecyclerView titleRow = new RecyclerView(context);

        List<String> columns = convertValues(this.tableInfo.getHeaderField(), this.columnKeys);

        // Returns null when there are no titles. The column keys include the heading inserted by
        // setColumnKeys, which passes through unchanged when no dictionary node matches it.
        if (columns == null || columns.isEmpty()) {
            return null;
        }
        TableCellAdapter cellAdapter = new TableCellAdapter(context, columns);
        GridLayoutManager manager = new GridLayoutManager(context, columns.size());
        if (titleRow.getItemDecorationCount() > 0) {
            RecyclerView.ItemDecoration decoration = titleRow.getItemDecorationAt(0);
            if (decoration != null) {
                titleRow.removeItemDecoration(decoration);
            }
        }
        titleRow.addItemDecoration(new GridSpacingDecoration(columns.size(), this.getColumnCount(), this.getBorderColor(), this.getDensity()));
        titleRow.setLayoutManager(manager);
        titleRow.setAdapter(cellAdapter);

        return titleRow;
    }

    @Override
    protected TableField getCellInfo(int row, int col) {
        CrossTable cross = this.tableInfo;
        // Column 0 uses the value field's info, and every other column uses the column field's.
        return col == 0 ? cross.getValueField() : cross.getColumnField();
    }

    @Override
    protected int getCellType(int row, int col) {
        // Column 0 is not clickable. The other columns take the click behaviour chosen by
        // setSpanCount, which starts at 0, the counting-up type.
        return col == 0 ? -1 : this.spanCount;
    }

    @Override
    public int getRowCount() {
        return this.rowKeys.size();
    }

    @Override
    public int getColumnCount() {
        return this.columnKeys.size();
    }

    @Override
    public String getCellText(int row, int col) {
        if (col == 0) {
            return this.rowKeys.get(row);
        }

        return super.getCellText(row, col);
    }

    public void setSpanCount(int spanCount) {
        this.spanCount = spanCount;
    }

    @Override
    protected String buildKey(RecordModel record) {
        // Builds the same shape of key as buildCacheKey from a record's own fields, with the value
        // of columnKeyField first.
        String period = record.getValue(this.columnKeyField);
        String indicatorId = record.getValue(this.rowKeyField);

        return period + "-" + indicatorId;
    }

    public void setColumnKeys(List<String> columnKeys) {
        this.columnKeys = columnKeys;

        // 首列为值字段标题
        String valueTitle = this.tableInfo.getValueField().getTitle();
        // Inserts into the caller's list, so the list must be mutable, and passing the same list
        // twice adds the heading twice.
        this.columnKeys.add(0, valueTitle);

    }

    public void setRowKeys(List<String> rowKeys) {
        this.rowKeys = rowKeys;
    }

    @Override
    protected RecordModel loadCellData(int x, int y) {
        String col = this.columnKeys.get(y);
        String row = this.rowKeys.get(x);
        HashMap<String, String> conditions = new HashMap<>();
        // The column key is stored under rowKeyField and the row key under columnKeyField.
        conditions.put(this.rowKeyField, col);
        conditions.put(this.columnKeyField, row);

        ExcelListener touchListener = this.touchListener;
        // Without a listener no record is built, so the cell stays empty.
        return touchListener != null ? touchListener.buildCell(this.tableInfo, conditions) : null;
    }

    @Override
    public int getCellSpan(int x, int y) {
        // A span of 1 selects the clickable text view type for every cell.
        return 1;
    }

    private List<String> convertValues(TableField tableField, List<String> titles) {
        List<String> titleList = new ArrayList<>();

        // 有字典时将编码转换为名称
        CodeTree tree = resolveDictionary(tableField);
        if (tree != null) {
            for (String s : titles) {
                String name;
                CodeNode node = tree.getNodeByCode(s);
                if (node != null) {
                    name = node.toString();
                    titleList.add(name);
                } else {
                    titleList.add(s);
                }

            }
        } else {
            titleList.addAll(titles);
        }

        return titleList;
    }
}
