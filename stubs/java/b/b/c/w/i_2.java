package b.b.c.w;

import com.drew.metadata.MetadataException;
import com.drew.metadata.jpeg.JpegDirectory;

import b.b.c.f_2;

/**
 * Stand-in for the metadata-extractor class that the code names by its obfuscated name: com.drew.metadata.jpeg.JpegDirectory (metadata-extractor 2.11.0). Forwards to the real library.
 */
public class i_2 {
    private final JpegDirectory directory;

    public i_2(JpegDirectory directory) {
        this.directory = directory;
    }

    /** getImageWidth() */
    public int e() throws f_2 {
        try {
            return directory.getImageWidth();
        } catch (MetadataException e) {
            throw new f_2(e);
        }
    }

    /** getImageHeight() */
    public int f() throws f_2 {
        try {
            return directory.getImageHeight();
        } catch (MetadataException e) {
            throw new f_2(e);
        }
    }
}
