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

import e.c_2;
import e.t;
import e.u;
import e.x;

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
    private CellTable buildSheet(u sheet) {
        // Column widths are read once up front so merged cells can sum the widths of every column
        // they span.
        int rowCount = sheet.a();
        int columnCount = sheet.b();
        CellTable grid = new CellTable(rowCount, columnCount);

        int[] colWidth = new int[columnCount];
        for (int col = 0; col < columnCount; col++) {
            colWidth[col] = sheet.b(col);
        }

        int rHeight = 0;
        int maxRowHeight = 0;
        for (int row = 0; row < rowCount; row++) {
            // 单元格
            rHeight = 0;
            for (int columnIdx = 0; columnIdx < columnCount; columnIdx++) {
                c_2 sheetCell = sheet.a(columnIdx, row);  //得到当前单元格
                CellKind cellKind = getCellKind(sheet, sheetCell);
                // Every covered position of a merged range still gets a spacer cell, so each row
                // keeps exactly columnCount entries.
                if (cellKind == CellKind.CellMerged_Sub) {
                    //被合并的单元格，以占位单元格填充
                    grid.addCell(row,columnIdx,new SpacerCell(grid, "N_" + String.valueOf(row) + "_" + String.valueOf(columnIdx)));
                } else {
                    String tag = getCellLabel(sheet, sheetCell);
                    Cell cell;
                    // A tag with at least three "-" parts starting with "#" becomes an indexed
                    // cell; getCellLabel appends "-0" or a column offset, so valid two-part tags
                    // reach this point with three parts.
                    if (hasTagWithParts(tag,3)) {
                        //带索引项的标签
                        cell = new IndexedCell(grid, tag);
                    } else {
                        //不带索引项的标签
                        cell = new LayoutCell(grid, tag);
                    }

                    cell.setKey(tag);

                    //先初步设定起始行列位置
                    cell.row = sheetCell.e();
                    cell.column = sheetCell.c();

                    float cellWidth = 0;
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
                        cell.width = wh.get(0);
                        cell.height = wh.get(1);
                        //宽度为合并范围内各列宽之和
                        cellWidth = 0;
                        // Sums the widths of the columns from columnIdx onward for cell.width
                        // columns, for example widths 100, 80 and 60 give 240 for a width of 3.
                        for (int col = columnIdx; col < columnIdx + cell.width; col++) {
                            cellWidth = cellWidth + colWidth[col];
                        }
                    }

                    float lineSpace = sheet.a(sheetCell.c());
                    cell.applyStyle(sheetCell.b(),sheetCell.a(),cellWidth,lineSpace);

                    // Accumulates the style heights of the cells in one row; the largest row sum
                    // is later passed to setRowCount.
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
        x wbFile = openWorkbook(sheetName);
        return parseWorkbook(wbFile);

    }

    public CellTable parseWorkbook(x workbookFile) {
        if (workbookFile == null) return null;
        // A workbook with no sheets is closed through b() before returning null, so the file is
        // not left open.
        if (workbookFile.c().length == 0) {
            workbookFile.b();
            return null;
        }
        CellTable grid = buildSheet(workbookFile.b(0));

        //输入规则
        ArrayList<RelateRule> rules = new ArrayList<>();
        // Sheet 2 holds input rules and sheet 3 holds relations; sheet 3 is read only when sheet 2
        // exists, and rules are attached only in that case.
        if (workbookFile.c().length >= 2) {
            ArrayList<RelateRule> inputRules = parseInputRules(workbookFile.b(1));
            rules.addAll(inputRules);
            //关联关系
            if (workbookFile.c().length >= 3) {
                ArrayList<RelateRule> relations = parseRelations(workbookFile.b(2));
                rules.addAll(relations);
            }
            grid.addRules(rules);
        }

        // 字段定义
        if (workbookFile.c().length >= 4) {
            ArrayList<RuleSet> exps = parseFieldDefs(workbookFile.b(3));
            grid.addExpressions(exps);
        }
        // Closes the workbook after all sheets are read; sheets must not be used after this call.
        workbookFile.b();
        return grid;
    }

    /**
     * 计算某个单元格的合并情况（宽，高）
     * @param book
     * @param cell
     * @return
     */
    private ArrayList<Integer> mergeSpan(u book, c_2 cell) {
        t[] sm = book.c();
        ArrayList<Integer> wh = new ArrayList<>();
        int firstColumn = 0, firstRow = 0;
        int lastColumn = 0, lastRow = 0;
        t _sm = null;
        // The first range that contains the cell wins, and the spans come from the bounds of that
        // range.
        for (t m : sm) {
            firstColumn = m.a().c();
            firstRow = m.a().e();
            lastColumn = m.b().c();
            lastRow = m.b().e();
            if (cell.e() >= firstRow && cell.e() <= lastRow && cell.c() >= firstColumn && cell.c() <= lastColumn) {
                _sm = m;
                break;
            }
        }
        if (_sm != null) {
            if (_sm.a().equals(cell)) {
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

    private String ensureSuffix(c_2 cell) {
        String tag = cell.d().trim();
        String[] texts = tag.split("-");
        if (texts.length >= 3) {
            return tag;
        } else {
            return cell.d().trim() + "-0";
        }
    }


    /**
     * 检测表格中单元格的标签文本内容格式是否完整合理
     */
    public boolean isValidTag(String tag) {
        return hasTagWithParts(tag, 2);
    }

    /**
     * 检测Excel文档表格中的单元格标签文本内容格式是否完整合理
     */
    public boolean isValidCell(c_2 sheetCell) {
        String tagText = sheetCell.d().trim();
        return isValidTag(tagText);
    }

    /**
     * True only for non-blank text starting with "#" and having at least minParts "-"-separated
     * parts.
     */
    public boolean hasTagWithParts(String text, int minParts) {
        if (TextUtils.isEmpty(text)) return false;
        text = text.trim();
        if (!text.startsWith("#") || text.split("-").length < minParts) return false;
        return true;
    }

    /**
     * Appends the column distance from the reference tag, for example reference "#T-F" in column 2
     * and current cell in column 5 give "#T-F-3".
     */
    private String joinWithOffset(c_2 current, c_2 reference) {
        int columnOffset = current.c() - reference.c();
        String tag = reference.d().trim() + "-" + columnOffset;
        return tag;
    }


    private boolean isBlank(c_2 cell) {
        String text = cell.d().trim();
        return text.isEmpty();
    }

    /**
     * Scans leftward along the same row for the nearest non-blank cell with a valid tag; column 0
     * is never examined, and null means none was found.
     */
    private c_2 findMergeAnchor(u sheet, c_2 start) {

        int columnIndex = start.c();

        int row = start.e();
        c_2 candidate;
        // 向前逐个查找第一个非空且带有有效标签的单元格
        for (int col = columnIndex - 1; col > 0; col--) {
            // The argument order here is (column, row), as used elsewhere in this class.
            candidate = sheet.a(col, row);
            if (!isBlank(candidate)&&isValidCell(candidate)) {
                return candidate;
            }
        }
        return null;
    }

    private enum CellKind {
        CellMerged_First, CellMerged_Sub, CellUnMerged,
    }

    /**
     * Classifies a cell by the first merge range containing it: outside all ranges, top-left
     * anchor, or covered position.
     */
    private CellKind getCellKind(u book, c_2 cell) {
        t[] sm = book.c();
        int firstColumn = 0, firstRow = 0;
        int lastColumn = 0, lastRow = 0;
        t _sm = null;
        for (t m : sm) {
            firstColumn = m.a().c();
            firstRow = m.a().e();
            lastColumn = m.b().c();
            lastRow = m.b().e();
            if (cell.e() >= firstRow && cell.e() <= lastRow && cell.c() >= firstColumn && cell.c() <= lastColumn) {
                _sm = m;
                break;
            }
        }

        if (_sm == null) return CellKind.CellUnMerged;
        else if (_sm.a().equals(cell)) return CellKind.CellMerged_First;
        else return CellKind.CellMerged_Sub;
    }

    /**
     * Blank cells take the nearest tag to their left with a column offset; other text that is not
     * a "#" tag with at least two parts is returned as written; valid tags are normalised to three
     * parts.
     */
    private String getCellLabel(u book, c_2 cell) {

        String tag = cell.d().trim();

        // Blank cells are handled before the tag check, since blank text never passes it.
        if (isBlank(cell)) {
            // 空单元格，寻找前面的起始标签
            c_2 reference = findMergeAnchor(book, cell);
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

    private x openWorkbook(String filePath) {
        x workbookFile = null;
        try {
            File file = new File(filePath);
            if (file.exists()) {
                workbookFile = x.a(file);
            }
        } catch (e.c0.a.c_2 e) {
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
    private ArrayList<RelateRule> parseRelations(u book) {

        ArrayList<RelateRule> rules = new ArrayList<>();
        String relateType;
        String theme;
        String fddm;
        String leftExpr;
        String rightExpr;
        int rowCount, columnCount;
        RelateType type = RelateType.UniRelateDictioarySubset;
        rowCount = book.a();
        columnCount = book.b();
        if (rowCount < 1 || columnCount < 1) {
            rules.clear();
            return rules;
        }
        // Row 0 is a header. Column 2 holds the relation type, 1 the theme, 4 the code, 3 the left
        // expression and 5 the right expression.
        for (int index = 1; index < rowCount; index++) {     //第0行为标题行
            relateType = book.a(2, index).d().trim();
            theme = book.a(1, index).d().trim();
            fddm = book.a(4, index).d().trim();
            leftExpr = book.a(3, index).d().trim();
            rightExpr = book.a(5, index).d().trim();
            switch (relateType) {
                case "字典过滤":
                    type = RelateType.UniRelateDictioarySubset;
                    break;
                case "字段计算":
                    type = RelateType.UniRelateCalcValue;
                    break;
                // Rows whose type matches neither known label are skipped, so no rule is created
                // for them.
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
    private ArrayList<RuleSet> parseFieldDefs(u book) {
        String fieldAlias;
        String fieldDatatype;
        String fieldWidthOrLen;
        String fieldDot;
        String fieldExpress;
        String dictName;
        String formatText;

        ArrayList<RuleSet> rules = new ArrayList<>();
        int rowCount = book.a();
        int columnCount = book.b();
        if (rowCount < 1 || columnCount < 1) {
            return rules;
        }
        // Every row including row 0 becomes a RuleSet; only the alias, length, datatype and
        // decimals columns are used.
        for (int index = 0; index < rowCount; index++) {
            fieldAlias = book.a(0, index).d().trim();
            fieldDatatype = book.a(1, index).d().trim();
            fieldWidthOrLen = book.a(2, index).d().trim();
            fieldDot = book.a(3, index).d().trim();
            fieldExpress = book.a(4, index).d().trim();
            dictName = book.a(5, index).d().trim();
            formatText = book.a(6, index).d().trim();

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
    private ArrayList<RelateRule> parseInputRules(u book) {
        ArrayList<RelateRule> rules = new ArrayList<>();
        int rowCount = book.a();
        int columnCount = book.b();
        if (rowCount < 2 || columnCount < 2) return rules;
        String fieldName;    //第1行为字段名
        String inputKey;     //第0行为键
        String inputDefaultValue; //第2行起为各行对应的取值
        for (int col = 2; col < columnCount; col++) {     //从第2列开始
            fieldName = book.a(col, 1).d().trim();
            inputKey = book.a(col, 0).d().trim();
            // Columns where both the key and the field name are empty are skipped.
            if (TextUtils.isEmpty(fieldName) && TextUtils.isEmpty(inputKey)) {
                continue;
            }
            StringBuilder accept = new StringBuilder();
            String accept1;
            for (int row = 2; row < rowCount; row++) {
                accept1 = book.a(1, row).d().trim();
                inputDefaultValue = book.a(col,row).d().trim();
                if (TextUtils.isEmpty(accept1)&&TextUtils.isEmpty(inputDefaultValue)) continue;

                // Comma-joins the pairs, for example "Y-1,N-0". Rows where both parts are empty
                // are left out.
                String separator=accept.length()>0?",":"";
                accept.append(separator+accept1+"-"+inputDefaultValue);
            }
            RelateRule rule = new RelateRule(RelateType.UniRelateInputYN, fieldName, inputKey, accept.toString(),"");
            rules.add(rule);
        }
        return rules;
    }
}
