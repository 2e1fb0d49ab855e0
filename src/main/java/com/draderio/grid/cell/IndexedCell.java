/*
 * A cell bound to one field of one DataRow: rowKey picks the index list in CellTable, index picks
 * the row within it and suffix names the field. Names follow the pattern #key-field-index. The
 * name-only constructor parses that pattern, and the copy constructor builds it for the next
 * repeated row.
 */
package com.draderio.grid.cell;

import android.util.Log;
import com.draderio.mapzone.widget.listview.CountProvider;

public class IndexedCell extends Cell {

    private String suffix;
    private String rowKey;
    private int index;
    private CountProvider countProvider;
    /** 关联规则限定的字典子集 */
    private String dictionarySubset;

    /**
     * Keeps the given style by reference and overwrites its height with spanBottom and its padding
     * with spanTop, so a style shared by several cells changes for all of them.
     */
    public IndexedCell(CellTable table, String name, int column, int row,  int width, int height, int spanTop, int spanBottom,String key,String suffix,int index,CellStyle style) {
        super(table,name);
        hidden=false;
        this.column = column;
        this.row = row;
        this.width = width;
        this.height = height;
        this.style=style;
        rowKey=key;
        this.suffix=suffix;
        this.index=index;
        style.setHeight(spanBottom);
        style.setPadding(spanTop);
    }

    public IndexedCell(CellTable table, String name) {
        super(table,name);
        // Drops the first character and splits on "-": "#tree-height-3" gives key tree, suffix
        // height and index 3. Without a third part the index stays 0; with fewer than two parts
        // this throws ArrayIndexOutOfBoundsException.
        String[] parts = name.substring(1).split("-");
        rowKey=parts[0];
        suffix =parts[1];
        if(parts.length>2) {
            index = Integer.parseInt(parts[2]);
        }else{
            Log.i("TAG","name="+name);
        }
    }

    // Copy for the next repeated row: same key and field, index advanced by one
    public IndexedCell(IndexedCell other) {
        super(other.resolver, "#" + other.rowKey + "-" + other.suffix + "-" + String.valueOf(other.index + 1));
        hidden = other.hidden;
        row = other.row;
        // The copy sits one column to the right; style and border are copied so it can be restyled
        // on its own.
        column = other.column + 1;
        height = other.height;
        width = other.width;
        style = other.style.copy();
        border = other.border.copy();
        rowKey = other.rowKey;
        suffix = other.suffix;
        index = other.index + 1;
    }

    public void setLabel(String text)
    {
    }
    public void setDictionarySubset(String subset) {
        this.dictionarySubset = subset;
    }

    public CellSource getResolver() {
        return resolver;
    }

    public String getSuffix() {

        return suffix;
    }

    /**
     * Null when the resolver is any CellSource other than a CellTable.
     */
    public CellTable getTable() {
       if(resolver instanceof CellTable){
           return (CellTable)resolver;
       }
        return null;
    }

    public int getIndex() {
       if(countProvider!=null){
           countProvider.getCount();
           throw new NullPointerException();
       }
        return index;
    }

    public String getRowKey() {

        return rowKey;
    }
}
