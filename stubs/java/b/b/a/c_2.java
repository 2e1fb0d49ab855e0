package b.b.a;

import com.drew.imaging.ImageMetadataReader;
import com.drew.imaging.ImageProcessingException;

import java.io.File;
import java.io.IOException;

import b.b.c.e_2;

/**
 * Stand-in for the metadata-extractor class that the code names by its obfuscated name: com.drew.imaging.ImageMetadataReader (metadata-extractor 2.11.0). Forwards to the real library.
 */
public class c_2 {

    /** readMetadata(File) */
    public static e_2 a(File file) throws d_2, IOException {
        try {
            return new e_2(ImageMetadataReader.readMetadata(file));
        } catch (ImageProcessingException e) {
            throw new d_2(e);
        }
    }
}
