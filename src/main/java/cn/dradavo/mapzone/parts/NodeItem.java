/*
 * One part of a geometry, such as an outer boundary, an inner ring or a line, with a title, an
 * index string and its spatial reference. getNodes and getSelections return the same live node
 * list, so adding to it changes this item. getTitle and getName return the same value.
 */
package cn.dradavo.mapzone.parts;

import java.util.ArrayList;
import java.util.List;

import app.geo.projection.SpatialReference;

/**
 * 图形的一个部分（外边界、内环、线段）及其节点列表
 */
public class NodeItem {

    private String title;
    private String index;
    private final SpatialReference spatialReference;
    private final List<NodeSelection> nodes = new ArrayList<>();

    public NodeItem(String title, SpatialReference spatialReference) {
        this.title = title;
        this.spatialReference = spatialReference;
    }

    public String getTitle() {
        return title;
    }

    public String getName() {
        return title;
    }

    public void setIndex(String index) {
        this.index = index;
    }

    public String getIndex() {
        return index;
    }

    public List<NodeSelection> getNodes() {
        return nodes;
    }

    public List<NodeSelection> getSelections() {
        return nodes;
    }

    /**
     * Throws IndexOutOfBoundsException for a position outside the node list.
     */
    public NodeSelection getNode(int position) {
        return nodes.get(position);
    }

    public SpatialReference getSpatialReference() {
        return spatialReference;
    }
}
