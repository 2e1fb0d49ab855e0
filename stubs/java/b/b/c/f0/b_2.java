package b.b.c.f0;

import com.adobe.xmp.XMPException;
import com.adobe.xmp.XMPIterator;
import com.adobe.xmp.XMPMeta;
import com.adobe.xmp.properties.XMPPropertyInfo;
import com.drew.metadata.xmp.XmpDirectory;

import java.util.Iterator;

import b.a.a.d_2;
import b.a.a.l.c_2;

/**
 * Stand-in for the metadata-extractor class that the code names by its obfuscated name: com.drew.metadata.xmp.XmpDirectory (metadata-extractor 2.11.0). Forwards to the real library.
 */
public class b_2 {
    private final XmpDirectory directory;

    public b_2(XmpDirectory directory) {
        this.directory = directory;
    }

    /** getXMPMeta() */
    public Meta e() {
        return new Meta(directory.getXMPMeta());
    }

    /**
     * Stand-in for com.adobe.xmp.XMPMeta (xmpcore 5.1.3), which the code uses without naming it.
     */
    public static class Meta {
        private final XMPMeta meta;

        Meta(XMPMeta meta) {
            this.meta = meta;
        }

        /** iterator(): yields c_2 wrappers of the property infos */
        public Iterator<c_2> iterator() throws d_2 {
            final XMPIterator it;
            try {
                it = meta.iterator();
            } catch (XMPException e) {
                throw new d_2(e);
            }
            return new Iterator<c_2>() {
                @Override
                public boolean hasNext() {
                    return it.hasNext();
                }

                @Override
                public c_2 next() {
                    return new c_2((XMPPropertyInfo) it.next());
                }
            };
        }
    }
}
