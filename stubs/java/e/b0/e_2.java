package e.b0;

/**
 * Stand-in for the JExcelAPI class that the code names by its obfuscated name: jxl.format.Colour (jxl 2.6.12). Forwards to the real library.
 */
public class e_2 {
    private final jxl.format.Colour colour;

    private e_2(jxl.format.Colour colour) {
        this.colour = colour;
    }

    static e_2 wrap(jxl.format.Colour colour) {
        return colour == null ? null : new e_2(colour);
    }

    /** getDefaultRGB() */
    public m c() {
        return new m(colour.getDefaultRGB());
    }

    /** getDefaultRed() */
    public int d() {
        return colour.getDefaultRed();
    }

    /** getDefaultGreen() */
    public int b() {
        return colour.getDefaultGreen();
    }

    /** getDefaultBlue() */
    public int a() {
        return colour.getDefaultBlue();
    }
}
