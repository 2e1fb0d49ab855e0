/*
 * Keeps a row-major list of rows of CellSpan objects in step with the row and column counts held
 * by GridSizeManager. Cells come only from the subclass factory createCell, which is called with
 * row first and column second. The resize methods trim from the end or append new cells, and only
 * then store the new count. Because the two-argument constructor calls createCell, that factory
 * runs before any subclass fields are initialised.
 */
package com.draderio.mapzone.mzlistview_new;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

/**
 * 单元格网格系统类
 * <p>
 * 继承自 GridSizeManager，用二维列表保存 CellSpan 单元格，
 * 并提供动态调整列数和行数的方法。
 * </p>
 */
public abstract class CellGrid extends GridSizeManager {
    /** 二维矩阵数组，存储表格的单元格 */
    private List<List<CellSpan>> cells = new ArrayList<>();
    /**
     * 构造函数
     *
     * @param context 上下文对象
     */
    public CellGrid(Context context) {
        // Zero rows and columns means createCell is never called during construction through this
        // constructor.
        this(0, 0);// 默认不创建任何行列
        float density = context.getResources().getDisplayMetrics().density;
        // 48 dp is converted to pixels and truncated, e.g. density 1.5 gives 72 px and density 2.0
        // gives 96 px.
        int defaultColWidth = (int) (density * 48);
        this.setDefaultColWidth(defaultColWidth);
    }
    /**
     * 获取列数
     *
     * @return 列数
     */
    public int getColumns() {
        return getColumnCount();
    }
    /**
     * 获取行数
     *
     * @return 行数
     */
    public int getRows() {
        return getRowCount();
    }

    public List<CellSpan> getRow(int rowIndex) {
        // There is no bounds check; an index outside 0 to getRows()-1 throws
        // IndexOutOfBoundsException from List.get.
        return  this.cells.get(rowIndex);
    }
    /**
     * 动态调整列数
     * 当前列数大于目标列数时删除多余的列，小于时增加相应数量的列
     *
     * @param desiredCols 期望的列数
     */
    public void resizeColumns(int desiredCols) {
        int currentColumns = getColumnCount();
        if (currentColumns == desiredCols)
            return;
        // 如果当前列数大于目标列数，减少列数
        if (currentColumns > desiredCols) {
            for (List<CellSpan> row : cells) {
                while (row.size() > desiredCols) {
                    // Cells are removed from the end of each row, so the leftmost columns and
                    // their CellSpan objects survive.
                    row.remove(row.size() - 1);
                }
            }
        } else {
            // 如果当前列数小于目标列数，增加列数
            for (int i = 0; i < cells.size(); i++) {
                List<CellSpan> row = cells.get(i);
                while (row.size() < desiredCols) {
                    // The new cell's column is the row's current size, so growing from 3 to 5
                    // columns creates cells (i,3) and (i,4) in order.
                    row.add(createCell(i, row.size()));
                }
            }
        }
        // The stored count changes only after every row list has been adjusted.
        this.setColumnCount(desiredCols);
    }

    /**
     * 动态调整行数
     * 当前行数大于目标行数时删除多余的行，小于时增加相应数量的行
     *
     * @param desiredRows 期望的行数
     */
    public void resizeRows(int desiredRows) {
        int rowCount = getRowCount();
        if (rowCount == desiredRows)
            return;
        if (rowCount > desiredRows) {

            while (cells.size() > desiredRows) {
                cells.remove(cells.size() - 1);
            }

        } else {
            // 增加行数时，按当前列数创建新行的单元格
            int colCount = getColumnCount();

            while (cells.size() < desiredRows) {
                int row = cells.size();
                List<CellSpan> newRow = new ArrayList<>();
                for (int col = 0; col < colCount; col++) {
                    newRow.add(createCell(row, col));
                }
                this.cells.add(newRow);
            }

        }
        // The row count is set last, so it always matches the size of cells after this call.
        this.setRowCount(desiredRows);
    }

    /**
     * 使用行数和列数进行构造
     *
     * @param rowCount    行数
     * @param columnCount 列数
     */
    public CellGrid(int rowCount, int columnCount) {
        // The superclass stores the counts before any cells are built.
        super(rowCount, columnCount);
        for (int row = 0; row < rowCount; row++) {
            List<CellSpan> newRow = new ArrayList<>();
            for (int col = 0; col < columnCount; col++) {
                newRow.add(createCell(row, col));
            }
            this.cells.add(newRow);
        }
    }

    abstract public CellSpan createCell(int row, int col);
}
