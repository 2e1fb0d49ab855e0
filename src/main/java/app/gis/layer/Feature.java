/*
 * A map feature reduced to its geometry and a textual id.
 */
package app.gis.layer;

import app.dataset.geometry.SpatialGeometry;

public interface Feature {

    /**
     * 取得几何对象
     */
    SpatialGeometry getGeometry();

    String getId();

}
