package app.layer.render;

import app.dataset.geometry.PointGeometry;

/**
 * 选择要素
 */
public class HitResult {
    private PointGeometry point;
    private Selectable layer;
    private String id;
    /**
     * Holds the part number: the path or polygon index inside a multi-part shape, and 0 for
     * single-part shapes.
     */
    private int index = -1;

    public HitResult(Selectable selectable, String oid, PointGeometry start2, int i) {
        layer = selectable;
        id = oid;
        point = start2;
        index = i;
    }

    public String getId() {
        return id;
    }

    public Selectable getLayer() {
        return layer;
    }

    public int getIndex() {
        return index;
    }

    public PointGeometry getPoint() {
        return point;
    }

    /**
     * Two results match when they have the same layer instance and equal ids. The point and index
     * are ignored. Throws if this result's id is null.
     */
    public boolean matches(HitResult res) {
        return layer == res.layer && id.equals(res.id);
    }

    /**
     * Uses Chebyshev distance, the larger of the x and y gaps. It must be strictly under 0.006 in
     * projected units, or under 1e-9 for geographic coordinates.
     */
    public static boolean isNear(boolean isGeographic, double x, double y, double px, double py) {
        double offset = 0.006;
        if (isGeographic) {
            offset = 0.000000001;
        }
        return (Math.max(Math.abs(x - px), Math.abs(y - py)) < offset);
    }

}
