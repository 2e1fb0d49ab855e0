package e;

/**
 * Stand-in for the JExcelAPI class that the code names by its obfuscated name: jxl.CellFeatures (jxl 2.6.12). Holds the real object.
 */
public class d_2 {
    final jxl.CellFeatures features;

    d_2(jxl.CellFeatures features) {
        this.features = features;
    }
}
