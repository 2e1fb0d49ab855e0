package e;

/**
 * Stand-in for the JExcelAPI class that the code names by its obfuscated name: jxl.Range (jxl 2.6.12). Forwards to the real library.
 */
public class t {
    private final jxl.Range range;

    t(jxl.Range range) {
        this.range = range;
    }

    /** getTopLeft() */
    public c_2 a() {
        return c_2.wrap(range.getTopLeft());
    }

    /** getBottomRight() */
    public c_2 b() {
        return c_2.wrap(range.getBottomRight());
    }
}
