package e;

/**
 * Stand-in for the JExcelAPI class that the code names by its obfuscated name: jxl.Cell (jxl 2.6.12). Forwards to the real library.
 */
public class c_2 {
    private final jxl.Cell cell;

    private c_2(jxl.Cell cell) {
        this.cell = cell;
    }

    static c_2 wrap(jxl.Cell cell) {
        return cell == null ? null : new c_2(cell);
    }

    /** getCellFeatures() */
    public d_2 a() {
        jxl.CellFeatures features = cell.getCellFeatures();
        return features == null ? null : new d_2(features);
    }

    /** getCellFormat() */
    public e.b0.d_2 b() {
        return e.b0.d_2.wrap(cell.getCellFormat());
    }

    /** getColumn() */
    public int c() {
        return cell.getColumn();
    }

    /** getContents() */
    public String d() {
        return cell.getContents();
    }

    /** getRow() */
    public int e() {
        return cell.getRow();
    }

    @Override
    public boolean equals(Object o) {
        if (o instanceof c_2) {
            c_2 other = (c_2) o;
            return cell.equals(other.cell)
                    || (cell.getColumn() == other.cell.getColumn() && cell.getRow() == other.cell.getRow());
        }
        return false;
    }

    @Override
    public int hashCode() {
        return cell.getRow() * 31 + cell.getColumn();
    }
}
