package b.b.c;

import com.drew.metadata.Metadata;
import com.drew.metadata.exif.ExifSubIFDDirectory;
import com.drew.metadata.exif.GpsDirectory;
import com.drew.metadata.jpeg.JpegDirectory;
import com.drew.metadata.xmp.XmpDirectory;

import b.b.c.f0.b_2;
import b.b.c.o.k_2;
import b.b.c.o.p;
import b.b.c.w.i_2;

/**
 * Stand-in for the metadata-extractor class that the code names by its obfuscated name: com.drew.metadata.Metadata (metadata-extractor 2.11.0). Forwards to the real library; each directory comes back wrapped in its stand-in class.
 */
public class e_2 {
    private final Metadata metadata;

    public e_2(Metadata metadata) {
        this.metadata = metadata;
    }

    /** getFirstDirectoryOfType(Class): null when the image has no such directory */
    public <T> T b(Class<T> type) {
        Object result = null;
        if (type == i_2.class) {
            JpegDirectory d = metadata.getFirstDirectoryOfType(JpegDirectory.class);
            result = d == null ? null : new i_2(d);
        } else if (type == b_2.class) {
            XmpDirectory d = metadata.getFirstDirectoryOfType(XmpDirectory.class);
            result = d == null ? null : new b_2(d);
        } else if (type == p.class) {
            GpsDirectory d = metadata.getFirstDirectoryOfType(GpsDirectory.class);
            result = d == null ? null : new p(d);
        } else if (type == k_2.class) {
            ExifSubIFDDirectory d = metadata.getFirstDirectoryOfType(ExifSubIFDDirectory.class);
            result = d == null ? null : new k_2(d);
        }
        return type.cast(result);
    }
}
