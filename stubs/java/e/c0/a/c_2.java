package e.c0.a;

/**
 * Stand-in for the JExcelAPI class that the code names by its obfuscated name: jxl.read.biff.BiffException (jxl 2.6.12), rethrown with the real exception as its cause.
 */
public class c_2 extends Exception {
    public c_2(Throwable cause) {
        super(cause.getMessage(), cause);
    }
}
