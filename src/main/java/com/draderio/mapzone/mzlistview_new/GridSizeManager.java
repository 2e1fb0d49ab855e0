package com.draderio.mapzone.mzlistview_new;

import android.util.SparseIntArray;

/**
 * 表格大小管理器
 * <p>
 * 管理表格的行数、列数、行高、列宽，并计算跨行跨列区域的尺寸。
 * </p>
 */
public abstract class GridSizeManager {
    /** 行数 */
    private int rowCount;
    /** 列数 */
    private int columnCount;
    /** 列宽数组，存储每列的宽度 */
    private SparseIntArray columnWidths = new SparseIntArray();
    /** 行高数组，存储每行的高度 */
    private SparseIntArray rowHeights = new SparseIntArray();
    /** 默认列宽 */
    private int defaultColWidth;
    /** 默认行高 */
    private int defaultRowHeight;

    /**
     * 构造函数，默认列宽和行高为 -1
     *
     * @param rowCount    行数
     * @param columnCount 列数
     */
    public GridSizeManager(int rowCount, int columnCount) {
        this(rowCount, columnCount, -1, -1);
    }

    /**
     * 设置指定行的行高
     *
     * @param rowIndex 行索引
     * @param height    行高
     */
    public void setRowHeight(int rowIndex, int height) {
        rowHeights.put(rowIndex, height);
    }

    /**
     * 设置指定列的列宽
     */
    public void setColumnWidth(int columnIndex, int width) {
        columnWidths.put(columnIndex, width);
    }

    /**
     * 设置默认列宽和行高，小于等于0的值保持原值
     */
    public void setCellSize(int width, int height) {
        if (width > 0) {
            this.defaultColWidth = width;
        }
        if (height > 0) {
            this.defaultRowHeight = height;
        }
    }

    /**
     * 获取列数
     *
     * @return 列数
     */
    public int getColumnCount() {
        return columnCount;
    }

    /**
     * 设置默认列宽
     *
     * @param column 默认列宽
     */
    public void setDefaultColWidth(int column) {
        this.defaultColWidth = column;
    }

    /**
     * 设置列数
     *
     * @param columnCount 新的列数
     */
    protected void setColumnCount(int columnCount) {
        if (this.columnCount == columnCount) {
            return;
        }
        this.columnCount = columnCount;
    }

    /**
     * 设置行数
     *
     * @param rowCount 新的行数
     */
    protected void setRowCount(int rowCount) {
        if (this.rowCount == rowCount) {
            return;
        }
        this.rowCount = rowCount;
    }

    /**
     * 构造函数
     *
     * @param rowCount        行数
     * @param columnCount     列数
     * @param defaultColWidth 默认列宽
     * @param defaultRowHeight 默认行高
     */
    public GridSizeManager(int rowCount, int columnCount, int defaultColWidth, int defaultRowHeight) {
        this.setRowCount(rowCount);
        this.setColumnCount(columnCount);
        this.defaultColWidth = defaultColWidth;
        this.defaultRowHeight = defaultRowHeight;
    }

    /**
     * 获取指定行的尺寸（高度）
     * 如果没有自定义尺寸，返回默认尺寸
     *
     * @param rowIndex 行索引
     * @return 行高
     */
    public int getRowHeight(int rowIndex) {
        // Zero or negative heights, and rows never set, fall back to the default, which is -1
        // unless set.
        int height = this.rowHeights.get(rowIndex, -1);
        return height <= 0 ? this.defaultRowHeight : height;
    }

    /**
     * 获取指定列的尺寸（宽度）
     * 如果没有自定义尺寸，返回默认尺寸
     *
     * @param columnIndex 列索引
     * @return 列宽
     */
    public int getColumnWidth(int columnIndex) {
        int width = this.columnWidths.get(columnIndex, -1);
        return width <= 0 ? this.defaultColWidth : width;
    }

    /**
     * 获取行数
     *
     * @return 行数
     */
    public int getRowCount() {
        return rowCount;
    }

    /**
     * 计算跨列区域的总宽度
     *
     * @param span 跨列区域
     * @return 总宽度
     */
    public int getSpanWidth(CellSpan span) {
        // Adds the width of each spanned column.
        int width = 0;
        int startCol = span.getColStart();
        // A span of 0 or less gives a width of 0.
        int colSpan = span.getColSpan();
        for (int i = 0; i < colSpan; i++) {
            width += getColumnWidth(startCol + i);
        }
        return width;
    }

    /**
     * 计算跨行区域的总高度
     *
     * @param span 跨行区域
     * @return 总高度
     */
    public int getSpanHeight(CellSpan span) {
        int height = 0;
        int startRow = span.getRowStart();
        int rowSpan = span.getRowSpan();
        // Adds each spanned row. Example: rows of 40 and 50 with span 2 give 90.
        for (int i = 0; i < rowSpan; i++) {
            height += getRowHeight(startRow + i);
        }
        return height;
    }
    /**
     * 获取默认列宽
     *
     * @return 默认列宽
     */
    public int getDefaultColWidth() {
        return defaultColWidth;
    }
}
