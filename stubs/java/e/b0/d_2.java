package e.b0;

/**
 * Stand-in for the JExcelAPI class that the code names by its obfuscated name: jxl.format.CellFormat (jxl 2.6.12). Forwards to the real library.
 */
public class d_2 {
    private final jxl.format.CellFormat format;

    private d_2(jxl.format.CellFormat format) {
        this.format = format;
    }

    public static d_2 wrap(jxl.format.CellFormat format) {
        return format == null ? null : new d_2(format);
    }

    /** getFont() */
    public f_2 i() {
        return new f_2(format.getFont());
    }

    /** getAlignment() */
    public a k() {
        return new a(format.getAlignment());
    }

    /** getBackgroundColour() */
    public e_2 n() {
        return e_2.wrap(format.getBackgroundColour());
    }

    /** getBorderColour(Border) */
    public e_2 a(b_2 border) {
        return e_2.wrap(format.getBorderColour(border.border));
    }
}
