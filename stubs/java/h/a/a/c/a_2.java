package h.a.a.c;

/**
 * Stand-in for the zip4j class that the code names by its obfuscated name: net.lingala.zip4j.exception.ZipException (zip4j 1.3.3), rethrown with the real exception as its cause.
 */
public class a_2 extends Exception {
    public a_2(Throwable cause) {
        super(cause.getMessage(), cause);
    }
}
