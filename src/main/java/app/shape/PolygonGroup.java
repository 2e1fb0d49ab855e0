/*
 * Holds a mutable list of rings that callers fill directly through the getter.
 */
package app.shape;

import java.util.ArrayList;
import java.util.List;

/**
 * 由若干轮廓组成的多边形
 */
public class PolygonGroup {

    private final List<Contour> contours = new ArrayList<>();

    public List<Contour> getContours() {
        return contours;
    }
}
