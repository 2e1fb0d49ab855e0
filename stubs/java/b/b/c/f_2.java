package b.b.c;

/**
 * Stand-in for the metadata-extractor class that the code names by its obfuscated name: com.drew.metadata.MetadataException (metadata-extractor 2.11.0), rethrown with the real exception as its cause.
 */
public class f_2 extends Exception {
    public f_2(Throwable cause) {
        super(cause.getMessage(), cause);
    }
}
