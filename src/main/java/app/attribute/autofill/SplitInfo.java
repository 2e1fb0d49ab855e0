/*
 * Serializable holder whose constructor keeps only the name argument, exposed through getName.
 */
package app.attribute.autofill;

import java.io.Serializable;

public class SplitInfo implements Serializable {
    private String name;

    public SplitInfo(String ellipsoid, String name, String unit, String meridan) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
