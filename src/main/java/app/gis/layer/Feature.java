package app.gis.layer;

import app.dataset.geometry.Geometry2;

/**
 * Feature on a map layer, exposing its geometry and its identifier as text.
 */
public interface Feature {

    /**
     * 取得几何对象
     */
    Geometry2 getGeometry();

    String getId();

}
