package b.b.c.o;

import com.drew.metadata.MetadataException;
import com.drew.metadata.exif.ExifSubIFDDirectory;

import b.b.c.f_2;

/**
 * Stand-in for the metadata-extractor class that the code names by its obfuscated name: com.drew.metadata.exif.ExifSubIFDDirectory (metadata-extractor 2.11.0). Forwards to the real library.
 */
public class k_2 {
    private final ExifSubIFDDirectory directory;

    public k_2(ExifSubIFDDirectory directory) {
        this.directory = directory;
    }

    /** getDouble(int tag) */
    public double f(int tag) throws f_2 {
        try {
            return directory.getDouble(tag);
        } catch (MetadataException e) {
            throw new f_2(e);
        }
    }
}
