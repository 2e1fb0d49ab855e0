package e.b0;

/**
 * Stand-in for the JExcelAPI class that the code names by its obfuscated name: jxl.format.Font (jxl 2.6.12). Forwards to the real library.
 */
public class f_2 {
    private final jxl.format.Font font;

    f_2(jxl.format.Font font) {
        this.font = font;
    }

    /** getBoldWeight() */
    public int j() {
        return font.getBoldWeight();
    }

    /** getPointSize() */
    public int l() {
        return font.getPointSize();
    }

    /** getColour() */
    public e_2 m() {
        return e_2.wrap(font.getColour());
    }
}
