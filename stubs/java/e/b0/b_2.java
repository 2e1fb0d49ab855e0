package e.b0;

/**
 * Stand-in for the JExcelAPI class that the code names by its obfuscated name: jxl.format.Border (jxl 2.6.12). Holds the real constant.
 */
public class b_2 {
    /** Border.LEFT */
    public static final b_2 e = new b_2(jxl.format.Border.LEFT);

    final jxl.format.Border border;

    private b_2(jxl.format.Border border) {
        this.border = border;
    }
}
