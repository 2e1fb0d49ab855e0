/*
 * Keeps the grid's data rows and its ordered columns, and serves rows by position to CellProvider
 * callers.
 */
package com.draderio.grid;

import com.draderio.layer.config.DataRow;

import java.util.ArrayList;
import java.util.HashMap;

public class GridModel implements CellProvider {
    private ArrayList<DataRow> rows = new ArrayList<>();//存放多个DataRow，每个DataRow是一条记录

    private ArrayList<GridCell> cells = new ArrayList<>();

    private HashMap<String, Integer> indexByKey = new HashMap<>();

    public GridModel() {
        rows = new ArrayList<>();
    }

    public void addCell(GridCell cell) { //添加属性列
        // The index is the column's position in the list, so the third cell added gets 2; a
        // repeated name remaps indexByKey to the newer column.
        cells.add(cell);
        cell.setIndex(cells.size() - 1); //初始化index
        indexByKey.put(cell.getName(), cell.getIndex()); //一对索引表
    }

    public DataRow getRow(int position) {
        return rows.get(position);
    }

    public ArrayList<GridCell> getCells() { //获得全部属性列
        return cells;
    }

    @Override
    public DataRow getRowAt(int position) {
        return getRow(position);
    }
}
