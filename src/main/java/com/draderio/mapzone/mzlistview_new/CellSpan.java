package com.draderio.mapzone.mzlistview_new;

/**
 * CellSpan 类用于表示表格中的一个单元格，包含其在表格中的位置（列、行）以及合并情况（列数、行数）。
 */
public class CellSpan {
    /**
     * 当前单元格起始列索引
     */
    private int colStart;

    public int getRowStart() {
        return rowStart;
    }

    public int getRowSpan() {
        return rowSpan;
    }

    /**
     * 当前单元格起始行索引
     */
    private int rowStart;
    /**
     * 当前单元格原始列索引
     */
    private int originCol;
    /**
     * 当前单元格原始行索引
     */
    private int originRow;
    /**
     * 当前单元格合并占据的列数
     */
    private int colSpan;
    /**
     * 当前单元格合并占据的行数
     */
    private int rowSpan;

    /**
     * 构造方法1：仅指定列索引和行索引，合并列数和行数为1
     *
     * @param col 列索引
     * @param row 行索引
     */
    public CellSpan(int col, int row) {
        // A single cell: its origin is the same as its start, and it spans one column and one row.
        this(col, row, col, row, 1, 1);
    }

    /**
     * 构造方法2：指定起始列、起始行、原始列、原始行、合并列数、合并行数
     *
     * @param x             起始列索引
     * @param y             起始行索引
     * @param originalCol   原始列索引
     * @param originalRow   原始行索引
     * @param assignedWidth 实际列数
     * @param assignedHeight 实际行数
     */
    public CellSpan(int x, int y, int originalCol, int originalRow, int assignedWidth, int assignedHeight) {
        this.colStart = x;
        this.rowStart = y;
        this.originCol = originalCol;
        this.originRow = originalRow;
        this.colSpan = assignedWidth;
        this.rowSpan = assignedHeight;
    }



    /**
     * 克隆当前对象，返回一个新的CellSpan实例，包含相同的列索引、行索引、合并列数和合并行数。
     *
     * @return 返回当前对象的一个新的CellSpan实例，包含相同的列索引、行索引、合并列数和合并行数。
     */
    @Override
    public CellSpan clone() {
        return new CellSpan(colStart, rowStart, originCol, originRow, colSpan, rowSpan);
    }

    /**
     * 返回当前单元格起始列索引。
     *
     * @return 返回当前单元格起始列索引。
     */
    public int getColStart() {
        return colStart;
    }

    /**
     * 返回当前单元格占据的列数。
     *
     * @return 返回当前单元格占据的列数。
     */
    public int getColSpan() {
        return colSpan;
    }
}
