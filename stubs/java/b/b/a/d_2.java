package b.b.a;

/**
 * Stand-in for the metadata-extractor class that the code names by its obfuscated name: com.drew.imaging.ImageProcessingException (metadata-extractor 2.11.0), rethrown with the real exception as its cause.
 */
public class d_2 extends Exception {
    public d_2(Throwable cause) {
        super(cause.getMessage(), cause);
    }
}
