package e;

/**
 * Stand-in for the JExcelAPI class that the code names by its obfuscated name: jxl.Sheet (jxl 2.6.12). Forwards to the real library.
 */
public class u {
    private final jxl.Sheet sheet;

    u(jxl.Sheet sheet) {
        this.sheet = sheet;
    }

    /** getRows() */
    public int a() {
        return sheet.getRows();
    }

    /** getColumns() */
    public int b() {
        return sheet.getColumns();
    }

    /** getCell(column, row) */
    public c_2 a(int column, int row) {
        return c_2.wrap(sheet.getCell(column, row));
    }

    /** getColumnWidth(int) */
    public int b(int column) {
        return sheet.getColumnWidth(column);
    }

    /** getRowHeight(int) */
    public int a(int row) {
        return sheet.getRowHeight(row);
    }

    /** getMergedCells() */
    public t[] c() {
        jxl.Range[] ranges = sheet.getMergedCells();
        t[] result = new t[ranges.length];
        for (int i = 0; i < ranges.length; i++) {
            result[i] = new t(ranges[i]);
        }
        return result;
    }
}
