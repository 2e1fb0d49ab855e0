package e.b0;

/**
 * Stand-in for the JExcelAPI class that the code names by its obfuscated name: jxl.format.Alignment (jxl 2.6.12). Forwards to the real library.
 */
public class a {
    private final jxl.format.Alignment alignment;

    a(jxl.format.Alignment alignment) {
        this.alignment = alignment;
    }

    /** getValue() */
    public int a() {
        return alignment.getValue();
    }
}
