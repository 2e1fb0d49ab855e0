/*
 * Layer definition that adds a geometry type and a spatial reference to the base name, alias and
 * fields. getLayerKind reports the reference's code, so a null reference fails there with
 * NullPointerException.
 */
package app.template;

import app.dataset.geometry.GeometryType;
import app.geo.projection.SpatialReference;

public class LayerDef extends BaseLayer {


    private SpatialReference layerFields;
    private GeometryType geometryType;

    public LayerDef(String name, String alias, SpatialReference layerKind, GeometryType geometryType) {
        super(name, alias);

        this.layerFields = layerKind;
        this.geometryType = geometryType;
    }

    public void setLayerKind(SpatialReference layerKind) {
        this.layerFields = layerKind;
    }

    public GeometryType getGeometryType() {
        return geometryType;
    }

    public int getLayerKind() {
        return layerFields.getCode();
    }

}
