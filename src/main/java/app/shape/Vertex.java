/*
 * Holds an immutable 2D coordinate whose x and y are fixed at construction and only read
 * afterwards.
 */
package app.shape;

/**
 * 轮廓上的一个顶点
 */
public class Vertex {

    private final double x;
    private final double y;

    public Vertex(double x, double y) {
        this.x = x;
        this.y = y;
    }

    public double getX() {
        return x;
    }

    public double getY() {
        return y;
    }
}
