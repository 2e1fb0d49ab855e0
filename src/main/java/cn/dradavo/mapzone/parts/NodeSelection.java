/*
 * One node of a geometry part: a fixed sequence number, editable x and y values, and a point
 * geometry. The coordinates and the point are stored separately, so setX or setY does not update
 * the point. getSeq, getIndex and getLabel all return the sequence number.
 */
package cn.dradavo.mapzone.parts;

import app.dataset.geometry.PointGeometry;

/**
 * 图形部分中的一个节点：序号、坐标和节点的点图形
 */
public class NodeSelection {

    private final int seq;
    private double x;
    private double y;
    private PointGeometry point;

    public NodeSelection(int seq, double x, double y, PointGeometry point) {
        this.seq = seq;
        this.x = x;
        this.y = y;
        this.point = point;
    }

    public double getX() {
        return x;
    }

    public double getY() {
        return y;
    }

    public void setX(double x) {
        this.x = x;
    }

    public void setY(double y) {
        this.y = y;
    }

    public PointGeometry getPoint() {
        return point;
    }

    public void setPoint(PointGeometry point) {
        this.point = point;
    }

    public int getSeq() {
        return seq;
    }

    public int getIndex() {
        return seq;
    }

    public int getLabel() {
        return seq;
    }
}
