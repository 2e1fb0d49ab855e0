/*
 * Writes small XLS sheets with JExcelAPI into a temporary folder and parses them into a CellTable
 * with TableSheetParser. The first test checks that a title merged across two columns becomes a
 * LayoutCell followed by a SpacerCell, and that the cell "#XB-DL" is split into row key XB and
 * suffix DL. The second checks that a field merged down two rows in the last column gets width 1
 * and height 2.
 */
package com.draderio.sheet.parse;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.draderio.grid.cell.Cell;
import com.draderio.grid.cell.CellTable;
import com.draderio.grid.cell.IndexedCell;
import com.draderio.grid.cell.LayoutCell;
import com.draderio.grid.cell.SpacerCell;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

import jxl.Workbook;
import jxl.write.Label;
import jxl.write.WritableSheet;
import jxl.write.WritableWorkbook;

/** An XLS form template: labels, bound "#table-field" cells and a merged title row. */
@RunWith(RobolectricTestRunner.class)
public class TableSheetParserTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void formTemplateBecomesLabelAndFieldCells() throws Exception {
        // TemporaryFolder deletes these files after each test, and newFile throws if the name
        // already exists in the folder.
        File xls = tmp.newFile("XB.xls");
        WritableWorkbook wb = Workbook.createWorkbook(xls);
        WritableSheet sheet = wb.createSheet("表单", 0);
        sheet.addCell(new Label(0, 0, "小班调查表"));
        // jxl takes the column before the row, so this merges A1 with B1, the title row.
        sheet.mergeCells(0, 0, 1, 0);
        sheet.addCell(new Label(0, 1, "小班号"));
        sheet.addCell(new Label(1, 1, "#XB-XBH"));
        sheet.addCell(new Label(0, 2, "地类"));
        sheet.addCell(new Label(1, 2, "#XB-DL"));
        // The workbook must be written and closed before it is parsed, or the file on disk is not
        // complete.
        wb.write();
        wb.close();

        CellTable table = new TableSheetParser().parse(xls.getAbsolutePath());
        assertNotNull(table);
        // Layer 0 holds the title row: column A's cell at index 0 and the merged column B at index
        // 1.
        Cell title = table.getLayers().get(0).get(0);
        assertTrue(title instanceof LayoutCell);
        assertEquals("小班调查表", title.getName());
        // the merged neighbour only holds a place
        assertTrue(table.getLayers().get(0).get(1) instanceof SpacerCell);
        IndexedCell dl = table.findCell("#XB-DL", 0);
        assertNotNull(dl);
        assertEquals("XB", dl.getRowKey());
        // The text after '#' is split at '-': XB comes before it and DL after.
        assertEquals("DL", dl.getSuffix());
    }

    @Test
    public void fieldMergedDownTheLastColumnSpansItsRows() throws Exception {
        File xls = tmp.newFile("BZ.xls");
        WritableWorkbook wb = Workbook.createWorkbook(xls);
        WritableSheet sheet = wb.createSheet("表单", 0);
        sheet.addCell(new Label(0, 0, "备注"));
        sheet.addCell(new Label(1, 0, "#XB-BZ"));
        // Merges B1 down to B2; B is the last column used, and row 2 holds nothing else.
        sheet.mergeCells(1, 0, 1, 1);
        wb.write();
        wb.close();

        IndexedCell bz = new TableSheetParser().parse(xls.getAbsolutePath()).findCell("#XB-BZ", 0);
        assertEquals(1, bz.width);
        assertEquals(2, bz.height);
    }
}
