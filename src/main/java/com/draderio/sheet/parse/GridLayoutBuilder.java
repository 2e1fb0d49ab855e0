/*
 * Builds a label/value grid for one table: the item source picks the fields, and parse lays them
 * out left to right, n per row, each as a name cell followed by a value cell bound to that field.
 * The default source keeps visible fields and drops a fixed set of system field names;
 * setItemSource swaps in another list and setColumnCount changes n, both before parse is called.
 */
package com.draderio.sheet.parse;

import com.draderio.grid.cell.CellStyle;
import com.draderio.grid.cell.CellTable;
import com.draderio.grid.cell.IndexedCell;
import com.draderio.grid.cell.LayoutCell;
import com.draderio.layer.config.DataManager;
import com.draderio.layer.config.FieldDefinition;
import com.draderio.layer.config.TableDefinition;

import java.util.ArrayList;

/**
 * 读入指定表的字段，形成每行n组（名称、内容）共2*n列的网格布局
 * n为可设定的列组数，默认为3
 */
public class GridLayoutBuilder implements SheetParser {

    /**
     * Supplies the ordered fields to show for a sheet name; a null or empty list makes parse
     * return null.
     */
    public interface ItemSource {

        public ArrayList<FieldDefinition> fetchItems(String sheetName);
    }

    private int columnCount = 3;
    private int cellWidth = 350;
    private int cellHeight = 50;
    private ItemSource itemSource = null;

    public GridLayoutBuilder() {
        this.itemSource = new GridLayoutBuilder.DefaultItemSource();
    }

    /**
     * The count must be positive, since parse divides by it when sizing the rows.
     */
    public void setColumnCount(int count) {
        columnCount = count;
    }

    /**
     * Null is ignored, so itemSource is never null once the constructor has run.
     */
    public void setItemSource(ItemSource source) {
        if (source == null) return;
        this.itemSource = source;
    }

    @Override
    public CellTable parse(String layerOrSheetName) {
        TableDefinition tableDefinition = DataManager.getInstance().getLayerByName(layerOrSheetName);
        if (tableDefinition == null) return null;
        ArrayList<FieldDefinition> fieldDefinitions = itemSource.fetchItems(layerOrSheetName);
        if (fieldDefinitions == null || fieldDefinitions.isEmpty()) return null;
        int countColumn = this.columnCount;
        int count = fieldDefinitions.size();
        // Ceiling division: 7 fields with 3 groups give 7/3=2 plus 1 for the remainder, so 3 rows
        // and a 3x6 table.
        int countRow = count / countColumn + ((count % countColumn == 0) ? 0 : 1);    // 若余数不为0,则加1
        CellTable cellTable = new CellTable(countRow, 2 * countColumn);
        int index = 0;
        LayoutCell labelCell = null;  //显示字段名称
        IndexedCell valueCell = null;  //显示字段内容
        for (int row = 0; row < countRow; row++) {
            for (int column = 0; column < countColumn; ) {
                // Stops the last row early when fields run out; with 7 fields and 3 groups, row 2
                // fills only grid columns 0 and 1.
                if (index == count) break;
                labelCell = new LayoutCell(cellTable, fieldDefinitions.get(index).toString(), row, 2 * column, 1, 1, cellHeight, cellWidth, CellStyle.defaultStyle());
                cellTable.addCell(row, 2 * column, labelCell);

                // 创建数据显示单元格对象，并设定其绑定的图层、字段信息
                String tag = "#" + tableDefinition.getName() + "-" + fieldDefinitions.get(index).fieldName + "-0";
                // The tag has the three-part form "#table-field-0", the shape TableSheetParser
                // also turns into an indexed cell, and its trailing 0 matches the index passed
                // here.
                valueCell = new IndexedCell(cellTable, tag, row, 2 * column + 1, 1, 1, cellHeight, cellWidth, tableDefinition.getName(), fieldDefinitions.get(index).fieldName, 0, CellStyle.defaultStyleWithColumnSpan());
                cellTable.addCell(row, 2 * column + 1, valueCell);
                column++;
                index++;
            }
        }

        cellTable.rebuildCounts();
        return cellTable;
    }

    /**
     * 使用指定表内可见的非系统字段列表
     */
    public static class DefaultItemSource implements ItemSource {

        @Override
        public ArrayList<FieldDefinition> fetchItems(String sheetName) {
            TableDefinition tableDefinition = DataManager.getInstance().getLayerByName(sheetName);
            if (tableDefinition == null) return null;
            ArrayList<FieldDefinition> fieldDefinitions = tableDefinition.getFields();
            ArrayList<FieldDefinition> displayFields = new ArrayList<>();
            for (int index = 0; index < fieldDefinitions.size(); index++) {
                FieldDefinition fieldDefinition = fieldDefinitions.get(index);
                if (fieldDefinitions.get(index).visible) {
                    // Wrapping the name in commas makes this an exact, case-insensitive match
                    // against the list, so a field named UID is kept rather than matching inside
                    // PK_UID.
                    if (!",PK_UID,JOINID,MZGUID,EXTBLOB,GEOMETRY,".contains("," + fieldDefinition.fieldName.toUpperCase() + ",")) {
                        displayFields.add(fieldDefinition);
                    }
                }
            }
            return displayFields;
        }
    }

}
