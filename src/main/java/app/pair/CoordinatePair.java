/*
 * Holds one matched pair of points, the start before registration and the end after it.
 * getStart/getStartPoint and getEnd/getEndPoint return the same fields, which stay null until set.
 */
package app.pair;

import app.dataset.geometry.PointGeometry;

/**
 * 一对同名点：配准前的起点和配准后的终点
 */
public class CoordinatePair {

    private PointGeometry start;
    private PointGeometry end;

    public PointGeometry getStart() {
        return start;
    }

    public PointGeometry getStartPoint() {
        return start;
    }

    public void setStartPoint(PointGeometry start) {
        this.start = start;
    }

    public PointGeometry getEnd() {
        return end;
    }

    public PointGeometry getEndPoint() {
        return end;
    }

    public void setEndPoint(PointGeometry end) {
        this.end = end;
    }
}
