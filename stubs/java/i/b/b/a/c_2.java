package i.b.b.a;

import org.apache.tools.zip.ZipEntry;

/**
 * Stand-in for the Ant zip class that the code names by its obfuscated name: org.apache.tools.zip.ZipEntry (ant 1.10.15). Keeps the real entry, which Ant's ZipFile needs to open the entry's data, and answers from it.
 */
public class c_2 extends java.util.zip.ZipEntry {
    final ZipEntry entry;

    c_2(ZipEntry entry) {
        super(entry.getName());
        this.entry = entry;
    }

    @Override
    public String getName() {
        return entry.getName();
    }

    @Override
    public long getSize() {
        return entry.getSize();
    }

    @Override
    public boolean isDirectory() {
        return entry.isDirectory();
    }
}
