package b.a.a.l;

import com.adobe.xmp.properties.XMPPropertyInfo;

/**
 * Stand-in for the XMPCore class that the code names by its obfuscated name: com.adobe.xmp.properties.XMPPropertyInfo (xmpcore 5.1.3). Forwards to the real library.
 */
public class c_2 {
    private final XMPPropertyInfo info;

    public c_2(XMPPropertyInfo info) {
        this.info = info;
    }

    /** getPath() */
    public String a() {
        return info.getPath();
    }

    public String getValue() {
        return info.getValue();
    }
}
