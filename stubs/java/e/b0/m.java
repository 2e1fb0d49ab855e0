package e.b0;

/**
 * Stand-in for the JExcelAPI class that the code names by its obfuscated name: jxl.format.RGB (jxl 2.6.12). Forwards to the real library.
 */
public class m {
    private final jxl.format.RGB rgb;

    m(jxl.format.RGB rgb) {
        this.rgb = rgb;
    }

    /** getRed() */
    public int c() {
        return rgb.getRed();
    }

    /** getGreen() */
    public int b() {
        return rgb.getGreen();
    }

    /** getBlue() */
    public int a() {
        return rgb.getBlue();
    }
}
