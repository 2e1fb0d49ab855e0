/*
 * Reads a workbook with the jxl library and turns it into a CellTable: sheet 0 becomes the cell
 * grid, sheet 1 input rules, sheet 2 relation rules and sheet 3 field definitions, each later
 * sheet read only when present. Every grid position gets one cell: merge followers become spacer
 * cells, blank cells inherit the nearest tag to their left with a column offset, "#" tags with
 * three or more dash parts become indexed cells, and any other text a layout cell. Merge detection
 * rescans the sheet's merged ranges for each cell, and the workbook is closed once parsing
 * finishes.
 */
package com.draderio.sheet.parse;

import android.text.TextUtils;

import com.draderio.grid.cell.Cell;
import com.draderio.grid.cell.CellTable;
import com.draderio.grid.cell.IndexedCell;
import com.draderio.grid.cell.LayoutCell;
import com.draderio.grid.cell.SpacerCell;
import com.draderio.relation.RelateRule;
import com.draderio.relation.RelateType;
import com.draderio.relation.RuleSet;

import jxl.Range;
import jxl.Sheet;
import jxl.Workbook;
import jxl.read.biff.BiffException;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

/**
 * 解析Excel文档的前4个表格（Sheet表）
 * 第1个表解析出网格单元数据，第2、3个表解析出输入规则与表间关联关系，第4个表解析出字段定义
 * 将网格单元、表间关系、字段定义都存储在Table实例中
 */
public class TableSheetParser implements SheetParser {

    public TableSheetParser() {
    }

    /**
     * 将Excel中表格对象转换为网格元素对象，返回网格对象
     *
     * @param sheet
     * @return
     */
    private CellTable buildSheet(Sheet sheet) {
        int rowCount = sheet.getRows();
        int columnCount = sheet.getColumns();
        CellTable grid = new CellTable(rowCount, columnCount);

        // Column widths are read once up front so merge anchors can sum the widths they cover.
        int[] colWidth = new int[columnCount];
        for (int col = 0; col < columnCount; col++) {
            colWidth[col] = sheet.getColumnWidth(col);
        }

        // rHeight sums the style heights of the non-spacer cells in one row, and maxRowHeight
        // keeps the largest such sum over all rows.
        int rHeight = 0;
        int maxRowHeight = 0;
        for (int row = 0; row < rowCount; row++) {
            // 单元格
            rHeight = 0;
            for (int columnIdx = 0; columnIdx < columnCount; columnIdx++) {
                jxl.Cell sheetCell = sheet.getCell(columnIdx, row);  //得到当前单元格
                CellKind cellKind = getCellKind(sheet, sheetCell);
                // Followers still get a cell so every grid position is filled; the key names their
                // position, e.g. "N_2_5" for row 2, column 5.
                if (cellKind == CellKind.CellMerged_Sub) {
                    //被合并的单元格，以占位单元格填充
                    grid.addCell(row,columnIdx,new SpacerCell(grid, "N_" + String.valueOf(row) + "_" + String.valueOf(columnIdx)));
                } else {
                    String tag = getCellLabel(sheet, sheetCell);
                    Cell cell;
                    // getCellLabel has already padded two-part tags to three parts, so only
                    // non-tag text, or a blank cell with no anchor, ends up as a layout cell.
                    if (hasTagWithParts(tag,3)) {
                        //带索引项的标签
                        cell = new IndexedCell(grid, tag);
                    } else {
                        //不带索引项的标签
                        cell = new LayoutCell(grid, tag);
                    }

                    cell.setKey(tag);

                    //先初步设定起始行列位置
                    cell.row = sheetCell.getRow();
                    cell.column = sheetCell.getColumn();

                    float cellWidth = 0;
                    // Only unmerged cells and merge anchors reach this point, since followers took
                    // the spacer branch, so exactly one of the two width branches applies.
                    if (cellKind == CellKind.CellUnMerged) {
                        //非合并，占单格
                        cell.width = 1;
                        cell.height = 1;
                        cellWidth = colWidth[columnIdx];

                    }
                    // mergeSpan returns [width, height], so index 0 is the column span and index 1
                    // the row span. For a merge over columns 2..4 and rows 5..6 it gives [3, 2],
                    // so width becomes 3 and height 2.
                    if (cellKind == CellKind.CellMerged_First) {
                        //合并首个，则计算该单元格宽度、高度
                        ArrayList<Integer> wh = mergeSpan(sheet, sheetCell);
                        // getCellKind has already found this cell to be a merge's top-left cell,
                        // so mergeSpan returns a list here rather than null.
                        cell.width = wh.get(0);
                        cell.height = wh.get(1);
                        //宽度为合并范围内各列宽之和
                        cellWidth = 0;
                        // For a span of 3 starting at column 2 this adds colWidth[2], colWidth[3]
                        // and colWidth[4].
                        for (int col = columnIdx; col < columnIdx + cell.width; col++) {
                            cellWidth = cellWidth + colWidth[col];
                        }
                    }

                    float lineSpace = sheet.getRowHeight(sheetCell.getColumn());
                    cell.applyStyle(sheetCell.getCellFormat(),sheetCell.getCellFeatures(),cellWidth,lineSpace);

                    rHeight = rHeight + cell.style.getHeight();
                    grid.addCell(row,columnIdx,cell);
                }
            }
            if (rHeight > maxRowHeight) maxRowHeight = rHeight;
        }
        grid.setRowCount(maxRowHeight);
        grid.rebuildCounts();
        return grid;
    }

    @Override
    public CellTable parse(String sheetName) {
        // The argument is used as a file path; a missing or unreadable file gives a null workbook
        // and so a null table.
        Workbook wbFile = openWorkbook(sheetName);
        return parseWorkbook(wbFile);

    }

    /**
     * Entry point for an already opened workbook; it closes the workbook before returning either
     * null or the grid.
     */
    public CellTable parseWorkbook(Workbook workbookFile) {
        if (workbookFile == null) return null;
        // A workbook with no sheets is closed through close() before returning null, so the file is
        // not left open.
        if (workbookFile.getSheets().length == 0) {
            workbookFile.close();
            return null;
        }
        CellTable grid = buildSheet(workbookFile.getSheet(0));

        //输入规则
        ArrayList<RelateRule> rules = new ArrayList<>();
        // Rules are attached only when sheet 1 exists, with input rules ahead of relation rules in
        // the combined list.
        if (workbookFile.getSheets().length >= 2) {
            ArrayList<RelateRule> inputRules = parseInputRules(workbookFile.getSheet(1));
            rules.addAll(inputRules);
            //关联关系
            if (workbookFile.getSheets().length >= 3) {
                ArrayList<RelateRule> relations = parseRelations(workbookFile.getSheet(2));
                rules.addAll(relations);
            }
            grid.addRules(rules);
        }

        // 字段定义
        if (workbookFile.getSheets().length >= 4) {
            ArrayList<RuleSet> exps = parseFieldDefs(workbookFile.getSheet(3));
            grid.addExpressions(exps);
        }
        workbookFile.close();
        return grid;
    }

    /**
     * 计算某个单元格的合并情况（宽，高）
     * @param book
     * @param cell
     * @return
     */
    private ArrayList<Integer> mergeSpan(Sheet book, jxl.Cell cell) {
        // The first merged range containing the cell is used, and the bounds left from that
        // iteration give the span.
        Range[] sm = book.getMergedCells();
        ArrayList<Integer> wh = new ArrayList<>();
        int firstColumn = 0, firstRow = 0;
        int lastColumn = 0, lastRow = 0;
        Range _sm = null;
        for (Range m : sm) {
            firstColumn = m.getTopLeft().getColumn();
            firstRow = m.getTopLeft().getRow();
            lastColumn = m.getBottomRight().getColumn();
            lastRow = m.getBottomRight().getRow();
            if (cell.getRow() >= firstRow && cell.getRow() <= lastRow && cell.getColumn() >= firstColumn && cell.getColumn() <= lastColumn) {
                _sm = m;
                break;
            }
        }
        // Cells outside any merge and merge followers both get null, so callers must pass only
        // merge anchors.
        if (_sm != null) {
            if (_sm.getTopLeft().equals(cell)) {
                wh.add(lastColumn - firstColumn + 1);
                wh.add(lastRow - firstRow + 1);
            } else {
                wh = null;
            }
        } else {
            wh = null;
        }
        return wh;
    }

    /**
     * 修正表间关联关系标记，补充缺失的"-"标记，便于识别关联关系类型，便于后续处理
     */

    private String ensureSuffix(jxl.Cell cell) {
        // Tags with fewer than three dash parts get a zero index: "#T-F" becomes "#T-F-0", while
        // "#T-F-2" is returned unchanged.
        String tag = cell.getContents().trim();
        String[] texts = tag.split("-");
        if (texts.length >= 3) {
            return tag;
        } else {
            return cell.getContents().trim() + "-0";
        }
    }


    /**
     * 检测表格中单元格的标签文本内容格式是否完整合理
     */
    public boolean isValidTag(String tag) {
        // A valid tag starts with "#" and has at least two dash-separated parts, such as "#T-F".
        return hasTagWithParts(tag, 2);
    }

    /**
     * 检测Excel文档表格中的单元格标签文本内容格式是否完整合理
     */
    public boolean isValidCell(jxl.Cell sheetCell) {
        String tagText = sheetCell.getContents().trim();
        return isValidTag(tagText);
    }

    /**
     * Null or empty text fails, and the text is trimmed before the "#" check; String.split drops
     * trailing empty parts, so "#T-F-" counts as two parts.
     */
    public boolean hasTagWithParts(String text, int minParts) {
        if (TextUtils.isEmpty(text)) return false;
        text = text.trim();
        if (!text.startsWith("#") || text.split("-").length < minParts) return false;
        return true;
    }

    private String joinWithOffset(jxl.Cell current, jxl.Cell reference) {
        // Appends the column distance from the anchor: anchor "#T-F" at column 3 and a blank cell
        // at column 5 give "#T-F-2".
        int columnOffset = current.getColumn() - reference.getColumn();
        String tag = reference.getContents().trim() + "-" + columnOffset;
        return tag;
    }


    private boolean isBlank(jxl.Cell cell) {
        String text = cell.getContents().trim();
        return text.isEmpty();
    }

    private jxl.Cell findMergeAnchor(Sheet sheet, jxl.Cell start) {

        // Walks leftward along the same row and returns the nearest non-blank cell with a valid
        // tag, or null if none is found.
        int columnIndex = start.getColumn();

        int row = start.getRow();
        jxl.Cell candidate;
        // 向前逐个查找第一个非空且带有有效标签的单元格
        for (int col = columnIndex - 1; col > 0; col--) {
            // The argument order here is (column, row), as used elsewhere in this class.
            candidate = sheet.getCell(col, row);
            if (!isBlank(candidate)&&isValidCell(candidate)) {
                return candidate;
            }
        }
        return null;
    }

    /**
     * Kinds: the top-left cell of a merged range, any other cell inside one, or a cell outside
     * every merge.
     */
    private enum CellKind {
        CellMerged_First, CellMerged_Sub, CellUnMerged,
    }

    private CellKind getCellKind(Sheet book, jxl.Cell cell) {
        // The first range containing the cell decides; the cell is the anchor only when it equals
        // the cell the range reports as its top-left.
        Range[] sm = book.getMergedCells();
        int firstColumn = 0, firstRow = 0;
        int lastColumn = 0, lastRow = 0;
        Range _sm = null;
        for (Range m : sm) {
            firstColumn = m.getTopLeft().getColumn();
            firstRow = m.getTopLeft().getRow();
            lastColumn = m.getBottomRight().getColumn();
            lastRow = m.getBottomRight().getRow();
            if (cell.getRow() >= firstRow && cell.getRow() <= lastRow && cell.getColumn() >= firstColumn && cell.getColumn() <= lastColumn) {
                _sm = m;
                break;
            }
        }

        if (_sm == null) return CellKind.CellUnMerged;
        else if (_sm.getTopLeft().equals(cell)) return CellKind.CellMerged_First;
        else return CellKind.CellMerged_Sub;
    }

    /**
     * Blank cells take the nearest tag to their left with a column offset; other text that is not
     * a "#" tag with at least two parts is returned as written; valid tags are normalised to three
     * parts.
     */
    private String getCellLabel(Sheet book, jxl.Cell cell) {

        String tag = cell.getContents().trim();

        // Blank cells are handled before the tag check, since blank text never passes it.
        if (isBlank(cell)) {
            // 空单元格，寻找前面的起始标签
            jxl.Cell reference = findMergeAnchor(book, cell);
            // With no tagged cell to the left the label is empty, which buildSheet turns into a
            // layout cell.
            return reference==null ? "" : joinWithOffset(cell, reference);

        }

        if (!isValidTag(tag)) {
            // 非内置标签，直接返回原文
            return tag;
        }

        return ensureSuffix(cell);
    }

    /**
     * 打开Excel文件
     *
     * @param filePath
     * @return
     */

    private Workbook openWorkbook(String filePath) {
        // Returns null when the file does not exist or jxl cannot read it; read errors are
        // printed, not rethrown.
        Workbook workbookFile = null;
        try {
            File file = new File(filePath);
            if (file.exists()) {
                workbookFile = Workbook.getWorkbook(file);
            }
        } catch (BiffException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }

        return workbookFile;
    }

    /**
     * 解析表间关联关系
     *
     * @param book
     * @return
     */
    private ArrayList<RelateRule> parseRelations(Sheet book) {

        ArrayList<RelateRule> rules = new ArrayList<>();
        String relateType;
        String theme;
        String fddm;
        String leftExpr;
        String rightExpr;
        int rowCount, columnCount;
        RelateType type = RelateType.UniRelateDictioarySubset;
        rowCount = book.getRows();
        columnCount = book.getColumns();
        if (rowCount < 1 || columnCount < 1) {
            rules.clear();
            return rules;
        }
        for (int index = 1; index < rowCount; index++) {     //第0行为标题行
            // Each row reads column 1 as theme, 2 as relation type, 3 as left expression, 4 as
            // fddm and 5 as right expression.
            relateType = book.getCell(2, index).getContents().trim();
            theme = book.getCell(1, index).getContents().trim();
            fddm = book.getCell(4, index).getContents().trim();
            leftExpr = book.getCell(3, index).getContents().trim();
            rightExpr = book.getCell(5, index).getContents().trim();
            // Only "字典过滤" and "字段计算" make rules; any other type text, blank included, skips the
            // row.
            switch (relateType) {
                case "字典过滤":
                    type = RelateType.UniRelateDictioarySubset;
                    break;
                case "字段计算":
                    type = RelateType.UniRelateCalcValue;
                    break;
                default:
                    continue;   //跳过不识别的行
            }
            RelateRule rule = new RelateRule(type, theme, fddm, leftExpr, rightExpr);
            rules.add(rule);

        }
        return rules;
    }

    /**
     * 解析字段定义
     *
     * @param book
     */
    private ArrayList<RuleSet> parseFieldDefs(Sheet book) {
        String fieldAlias;
        String fieldDatatype;
        String fieldWidthOrLen;
        String fieldDot;
        String fieldExpress;
        String dictName;
        String formatText;

        ArrayList<RuleSet> rules = new ArrayList<>();
        int rowCount = book.getRows();
        int columnCount = book.getColumns();
        if (rowCount < 1 || columnCount < 1) {
            return rules;
        }
        // Every row, row 0 included, becomes one RuleSet built from columns 0, 2, 1 and 3 in that
        // argument order.
        for (int index = 0; index < rowCount; index++) {
            fieldAlias = book.getCell(0, index).getContents().trim();
            fieldDatatype = book.getCell(1, index).getContents().trim();
            fieldWidthOrLen = book.getCell(2, index).getContents().trim();
            fieldDot = book.getCell(3, index).getContents().trim();
            fieldExpress = book.getCell(4, index).getContents().trim();
            dictName = book.getCell(5, index).getContents().trim();
            formatText = book.getCell(6, index).getContents().trim();

            RuleSet rule = new RuleSet(fieldAlias, fieldWidthOrLen, fieldDatatype, fieldDot);
            rules.add(rule);
        }
        return rules;
    }

    /**
     * 解析输入规则
     *
     * @param book
     * @return
     */
    private ArrayList<RelateRule> parseInputRules(Sheet book) {
        ArrayList<RelateRule> rules = new ArrayList<>();
        int rowCount = book.getRows();
        int columnCount = book.getColumns();
        if (rowCount < 2 || columnCount < 2) return rules;
        String fieldName;    //第1行为字段名
        String inputKey;     //第0行为键
        String inputDefaultValue; //第2行起为各行对应的取值
        // Each column from 2 on yields one rule, pairing the accept value in column 1 of each data
        // row with this column's value in the same row.
        for (int col = 2; col < columnCount; col++) {     //从第2列开始
            fieldName = book.getCell(col, 1).getContents().trim();
            inputKey = book.getCell(col, 0).getContents().trim();
            // A column is skipped only when both key and field name are blank.
            if (TextUtils.isEmpty(fieldName) && TextUtils.isEmpty(inputKey)) {
                continue;
            }
            StringBuilder accept = new StringBuilder();
            String accept1;
            for (int row = 2; row < rowCount; row++) {
                accept1 = book.getCell(1, row).getContents().trim();
                inputDefaultValue = book.getCell(col,row).getContents().trim();
                if (TextUtils.isEmpty(accept1)&&TextUtils.isEmpty(inputDefaultValue)) continue;

                // Pairs are joined as "value-default" with commas: column 1 holding a and b and
                // this column x and y in rows 2 and 3 give "a-x,b-y"; a row drops out only when
                // both sides are blank, so one blank side leaves e.g. "a-".
                String separator=accept.length()>0?",":"";
                accept.append(separator+accept1+"-"+inputDefaultValue);
            }
            // Arguments follow the order used in parseRelations: field name as theme, key as fddm,
            // the accept list as left expression and an empty right expression.
            RelateRule rule = new RelateRule(RelateType.UniRelateInputYN, fieldName, inputKey, accept.toString(),"");
            rules.add(rule);
        }
        return rules;
    }
}
