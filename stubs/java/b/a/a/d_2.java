package b.a.a;

/**
 * Stand-in for the XMPCore class that the code names by its obfuscated name: com.adobe.xmp.XMPException (xmpcore 5.1.3), rethrown with the real exception as its cause.
 */
public class d_2 extends Exception {
    public d_2(Throwable cause) {
        super(cause.getMessage(), cause);
    }
}
