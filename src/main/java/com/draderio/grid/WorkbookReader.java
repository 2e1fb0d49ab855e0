/*
 * Builds a GridModel from an Excel workbook read with the jxl library. loadGrid opens the file and
 * makes one GridCell per column of the first sheet, taking the dictionary name from row 0 and the
 * '#field-name' spec from row 1. If a second sheet exists and a grid was built, loadGrid reads
 * spec-to-flag pairs from that sheet and gives each matching cell its required flag. Cell fonts,
 * alignment and colours become CellStyle objects. A merged field header widens its column to the
 * sum of the merged column widths.
 */
package com.draderio.grid;

import android.view.Gravity;

import jxl.Cell;
import jxl.Range;
import jxl.Sheet;
import jxl.Workbook;
import jxl.format.Border;
import jxl.format.CellFormat;
import jxl.format.Colour;
import jxl.format.Font;
import jxl.format.RGB;
import jxl.read.biff.BiffException;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;

public class WorkbookReader {
    private GridModel buildGrid(Sheet workbook) { //属性列索引，属性列Model
        int columns = workbook.getColumns();
        int[] columnWidths = new int[columns]; //列宽
        for (int col = 0; col < columns; col++) {
            // Widths are read up front because a merged header at one column needs the widths of
            // the columns to its right.
            columnWidths[col] = workbook.getColumnWidth(col);
            int columnWidth = columnWidths[col];
        }
        GridModel grid = new GridModel();
        for (int col = 0; col < columns; col++) {
            Cell dictCell = workbook.getCell(col, 0); //图层名
            Cell fieldCell = workbook.getCell(col, 1); //属性名
            Range mergedRegion = findMergedRange(workbook, fieldCell); //属性名合并的列
            float fixWidth; //固定宽度
            if (mergedRegion != null) {
                Cell mergeTopLeft = mergedRegion.getTopLeft();
                Cell mergeBottomRight = mergedRegion.getBottomRight();
                // Only the merge's top-left cell makes a column; the other columns it covers are
                // skipped, so one merged header yields one GridCell.
                if (!(mergeTopLeft.equals(fieldCell))) {
                    continue;
                }
                // The fixed width sums every merged column: a merge over columns 2 to 4 with
                // widths 10, 12 and 8 gives 30.
                int mergeColumn = mergeBottomRight.getColumn() - mergeTopLeft.getColumn() + 1;
                fixWidth = 0;
                for (int mc = col; mc < col + mergeColumn; mc++) {
                    fixWidth += columnWidths[mc];
                }
            } else {
                fixWidth = columnWidths[col];
            }

            String dictName = dictCell.getContents().trim();
            String fieldName = fieldCell.getContents().trim();
            String requiredFlag = fieldName;
            // A field header without a leading '#' makes the whole build return null. loadGrid
            // then returns null as well, not a partial grid.
            if (!requiredFlag.startsWith("#")) {
                return null;
            }
            // The spec "#field-name" is split into a field and a display name. A spec with no "-"
            // is skipped.
            String[] fields = fieldName.substring(1).split("-"); //'#'规定
            if (fields.length < 2) {
                continue;
            }
            // '#ROAD-Road name' gives field 'ROAD' and column name 'Road name'; any text after a
            // second '-' is dropped.
            String dictFieldName = fields[0];
            String cellName = fields[1];
            GridCell gridCell = new GridCell(dictName, dictFieldName, cellName, fixWidth);
            // The spec keeps its '#', and it is the key later matched against the required sheet.
            gridCell.setSpec(requiredFlag);

            CellFormat dictCellStyle = dictCell.getCellFormat();
            CellFormat fieldCellStyle = fieldCell.getCellFormat();
            // Row 0's format becomes the label style and row 1's format the value style; a cell
            // with no format gives a null style.
            CellStyle labelStyle = buildCellStyle(dictCellStyle);
            CellStyle valueStyle = buildCellStyle(fieldCellStyle);
            gridCell.setLabelStyle(labelStyle);
            gridCell.setValueStyle(valueStyle);

            grid.addCell(gridCell);
        }
        return grid;
    }

    public GridModel loadGrid(String excelFile) { //根据Excel生成GridModel
        Workbook workbookFile = openWorkbook(excelFile);
        if (workbookFile == null) {
            return null;
        }
        Sheet[] sheets = workbookFile.getSheets();
        int sheetCount = sheets.length;
        if (sheetCount <= 0) {
            // close() is called on every return path after the workbook opens. Keep that call if
            // you add new exits.
            workbookFile.close();
            return null;
        }

        Sheet mapSheet = sheets[0];
        if (mapSheet.getRows() < 2) { //少于两行则没有属性数据
            workbookFile.close();
            return null;
        }

        //根据第一张表创建grid
        GridModel grid = buildGrid(mapSheet);

        //根据是否必填表设置对属性列是否必填
        if (sheetCount > 1 && grid != null) {
            Sheet requiredSheet = sheets[1]; //是否必填表
            HashMap<String, Integer> requiredMap = readRequiredMap(requiredSheet);
            // Flags are applied only when the second sheet yields entries, and cells whose spec is
            // not in the map get no setRequiredFlag call.
            if (requiredMap.size() > 0) {
                ArrayList<GridCell> cells = grid.getCells();
                for (GridCell cell : cells) { //遍历属性列
                    Integer requiredFlag = requiredMap.get(cell.getSpec());
                    if (requiredFlag != null) {
                        cell.setRequiredFlag(requiredFlag);  //让GridCell带上是否必填信息
                    }
                }
            }
        }

        workbookFile.close();
        return grid;
    }

    private HashMap<String, Integer> readRequiredMap(Sheet requiredSheet) {
        int columns = requiredSheet.getColumns();
        // At least two columns are needed because each spec is paired with the flag in the column
        // to its right.
        if (columns < 2) {
            return new HashMap<>();
        }
        int rows = requiredSheet.getRows();
        int dataRow = -1;
        int dataColumn = -1;
        for (int row = 0; row < rows; row++) {
            // The scan runs row by row and stops at the first cell that starts with '#' and
            // contains '-'. The last column is not scanned, since it has no flag column beside it.
            for (int col = 0; col < columns - 1; col++) {
                String key = requiredSheet.getCell(col, row).getContents();
                if (key.startsWith("#") && key.contains("-")) {
                    dataRow = row;
                    dataColumn = col;
                    break;
                }
            }
            if (dataRow >= 0) {
                break;
            }
        }
        HashMap<String, Integer> requiredMap = new HashMap<>();
        if (dataRow < 0) {
            return requiredMap;
        }
        // If no spec cell is found, the map is empty. Rows
        // below the first spec are all read, whatever is in them.
        for (int row = dataRow; row < rows; row++) {
            Cell fieldCell = requiredSheet.getCell(dataColumn, row);
            Cell requiredCell = requiredSheet.getCell(dataColumn + 1, row);
            String key = fieldCell.getContents();
            // Flags are trimmed and upper-cased, so ' y ' counts as 'Y'. Keys are used untrimmed,
            // and for a repeated key the last row with that key wins.
            String required = requiredCell.getContents().trim().toUpperCase();
            // Y -> 2, N -> 3, R -> 1, 其余 -> 0
            int requiredFlag = 0;
            switch (required) {
                case "A":
                    requiredFlag = 0;
                    break;
                case "R":
                    requiredFlag = 1;
                    break;
                case "Y":
                    requiredFlag = 2;
                    break;
                case "N":
                    requiredFlag = 3;
            }
            requiredMap.put(key, requiredFlag);
        }
        return requiredMap;
    }

    private Workbook openWorkbook(String excelFile) {
        Workbook workbookFile = null;
        try {
            File file = new File(excelFile);
            if (file.exists()) {
                // A missing file returns null without an exception, and a file jxl cannot read
                // prints its error and also returns null.
                workbookFile = Workbook.getWorkbook(file);
            }
        } catch (BiffException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return workbookFile;
    }

    public CellStyle buildCellStyle(CellFormat cellStyle) {
        if (cellStyle == null) {
            return null;
        }

        Font font = cellStyle.getFont();
        // Point sizes are scaled by 1.5, so a 10-point font becomes size 15.
        float textSize = font.getPointSize();  //字体大小
        textSize *= 1.5f;

        int textColor = toColorInt(font.getColour());
        boolean bold = font.getBoldWeight() >= 700;
        int horizontalAlignment = cellStyle.getAlignment().getValue(); //文本水平对齐方式
        int verticalAlignment = Gravity.CENTER_VERTICAL;
        // Alignment values 2 and 3 map to centre and right, while 0 and any other value map to
        // left; vertical centring is always added.
        if (horizontalAlignment == 0)
        {
            horizontalAlignment = Gravity.LEFT;
        } else if (horizontalAlignment == 2) //居中
        {
            horizontalAlignment = Gravity.CENTER;
        } else if (horizontalAlignment == 3)
        {
            horizontalAlignment = Gravity.RIGHT;
        } else {
            horizontalAlignment = Gravity.LEFT;
        }
        int gravity = verticalAlignment | horizontalAlignment;
        int backgroundColor = toColorInt(cellStyle.getBackgroundColour());
        int alignment = toColorInt(cellStyle.getBorderColour(Border.LEFT));

        return new CellStyle(textSize, textColor, gravity, bold, backgroundColor, alignment);
    }

    private int toColorInt(Colour colour) {
        RGB rgb = colour.getDefaultRGB();
        // Packs the colour's default RGB with full alpha as ARGB: red 255, green 128 and blue 0
        // give 0xFFFF8000.
        int colorValue = rgb.getRed() << 16 | 0xff << 24 | rgb.getGreen() << 8 | rgb.getBlue();
        return colorValue;
    }

    private Range findMergedRange(Sheet workbook, Cell fieldCell) {
        // Returns the first merged range whose rows and columns both contain the cell, or null
        // when the cell lies in none.
        Range[] mergedRegions = workbook.getMergedCells();
        int row = fieldCell.getRow();
        int column = fieldCell.getColumn();
        for (Range mergedRegion : mergedRegions) {
            int left = mergedRegion.getTopLeft().getColumn();
            int top = mergedRegion.getTopLeft().getRow();
            int right = mergedRegion.getBottomRight().getColumn();
            int bottom = mergedRegion.getBottomRight().getRow();
            if (row >= top && row <= bottom && column >= left && column <= right) {
                return mergedRegion;
            }
        }
        return null;
    }
}
