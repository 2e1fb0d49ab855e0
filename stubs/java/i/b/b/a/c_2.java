package i.b.b.a;

import org.apache.tools.zip.ZipEntry;

/**
 * Stand-in for the Ant zip class that the code names by its obfuscated name: org.apache.tools.zip.ZipEntry (ant 1.10.15). Keeps the real entry, which Ant's ZipFile needs to open the entry's data.
 */
public class c_2 extends java.util.zip.ZipEntry {
    final ZipEntry entry;

    c_2(ZipEntry entry) {
        super(entry);
        this.entry = entry;
    }
}
