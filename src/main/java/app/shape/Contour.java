/*
 * Holds one closed ring as a mutable, ordered vertex list that callers fill through the getter.
 */
package app.shape;

import java.util.ArrayList;
import java.util.List;

/**
 * 多边形的一个闭合轮廓（外环或内环）
 */
public class Contour {

    private final List<Vertex> vertices = new ArrayList<>();

    public List<Vertex> getVertices() {
        return vertices;
    }
}
