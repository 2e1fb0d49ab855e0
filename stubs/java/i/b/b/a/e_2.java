package i.b.b.a;

import org.apache.tools.zip.ZipEntry;
import org.apache.tools.zip.ZipFile;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;

/**
 * Stand-in for the Ant zip class that the code names by its obfuscated name: org.apache.tools.zip.ZipFile (ant 1.10.15). Forwards to the real library; entries come back as c_2 wrappers.
 */
public class e_2 {
    private final ZipFile zipFile;

    public e_2(File file, String encoding) throws IOException {
        zipFile = new ZipFile(file, encoding);
    }

    /** getEntries() */
    public Enumeration<c_2> b() {
        final Enumeration<ZipEntry> entries = zipFile.getEntries();
        return new Enumeration<c_2>() {
            @Override
            public boolean hasMoreElements() {
                return entries.hasMoreElements();
            }

            @Override
            public c_2 nextElement() {
                return new c_2(entries.nextElement());
            }
        };
    }

    /** getInputStream(ZipEntry) */
    public InputStream a(c_2 entry) throws IOException {
        return zipFile.getInputStream(entry.entry);
    }

    /** close() */
    public void a() throws IOException {
        zipFile.close();
    }
}
