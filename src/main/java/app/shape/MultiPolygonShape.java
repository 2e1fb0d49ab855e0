/*
 * Holds a mutable list of polygon groups that callers fill directly through the getter.
 */
package app.shape;

import java.util.ArrayList;
import java.util.List;

/**
 * 由若干多边形组成的多多边形
 */
public class MultiPolygonShape {

    private final List<PolygonGroup> groups = new ArrayList<>();

    public List<PolygonGroup> getGroups() {
        return groups;
    }
}
