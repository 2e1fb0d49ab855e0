/*
 * Common contract for geometries that carry a SpatialReference and report their kind, extent,
 * underlying object, encoded bytes and a copy.
 */
package app.dataset.geometry;

import app.geo.projection.SpatialReference;

public interface SpatialGeometry {
    GeometryType getGeometryType();
    void setSpatialReference(SpatialReference spatialReference);
    SpatialReference getSpatialReference();
    Envelope toGeometryData();
    Object getGeometry();
    boolean isEmpty();
    byte[] toBytes();
    SpatialGeometry copy();

    /**
     * @return 图形非空时有效
     */
    default boolean isValid() {
        return !isEmpty();
    }

    /**
     * Returns the same value as toGeometryData, so implementations supply the extent once.
     */
    default Envelope getEnvelope() {
        return toGeometryData();
    }
}
