/*
 * Stores DataRow lists by row key, case-insensitively, and gives per-position attribute read,
 * write and persist helpers to CellTable. Keys are lowercased on every put, get and contains, so
 * "Tree" and "tree" share one list. The constructor does nothing with its controller.
 */
package com.draderio.grid.cell;

import com.draderio.layer.config.DataRow;
import com.draderio.mapzone.uniform.view.UniFormController;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class CellIndex {
    private Map<String, ArrayList<DataRow>> cellsByKey =new HashMap<>();
    private Map<String, ArrayList<Object>> extras = new HashMap<>();

    public CellIndex(UniFormController cellTable)
    {

    }

    public void putCells(String key, ArrayList<DataRow> cells) {
        key=key.toLowerCase();
        cellsByKey.put(key,cells);
    }

    public ArrayList<DataRow> getCells(String key) {
        key=key.toLowerCase();
        return cellsByKey.get(key);
    }

    public boolean hasCells(String key) {
        key=key.toLowerCase();
        return cellsByKey.containsKey(key);
    }

    /**
     * Throws NullPointerException when the key has no list.
     */
    public int countCells(String key) {
        return getCells(key).size();
    }

    /**
     * Changes the row in memory only; updateCellAttribute also calls saveField to persist that
     * field. A missing key or an index past the list end throws.
     */
    public void setCellAttribute(String key, String attribute,int index, String value) {
        DataRow row= getCells(key).get(index);
        row.setValue (attribute,value);

    }

    /**
     * Saves every row of every stored list.
     */
    public void refreshAll() {
        Iterator<ArrayList<DataRow>> itr=cellsByKey.values().iterator();
        while (itr.hasNext()){
            ArrayList<DataRow> cells=itr.next();
            for (DataRow row:cells){
                row.save();
            }
        }
    }

    public void clear() {
        cellsByKey.clear();
        extras.clear();
    }
    /**
     * A missing key or an index past the list end throws rather than returning null.
     */
    public String getCellAttribute(String key, String attribute,int index) {
        DataRow row= getCells(key).get(index);
        return row.getString(attribute);
    }

    public void updateCellAttribute(String key, String attribute,int index, String value) {
        DataRow row= getCells(key).get(index);
        row.setValue(attribute,value);
        row.saveField(attribute);
    }
}
