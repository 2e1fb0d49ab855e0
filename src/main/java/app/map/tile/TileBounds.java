/*
 * A map-coordinate rectangle for one tile. The constructor order is minX, maxX, minY, maxY, not
 * x/y pairs.
 */
package app.map.tile;

/**
 * 一个瓦片的地图坐标范围
 */
public class TileBounds {

    public final double minX;
    public final double maxX;
    public final double minY;
    public final double maxY;

    public TileBounds(double minX, double maxX, double minY, double maxY) {
        this.minX = minX;
        this.maxX = maxX;
        this.minY = minY;
        this.maxY = maxY;
    }
}
