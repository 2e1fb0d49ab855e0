package app.dataset.geometry;

/**
 * Kinds of geometry a SpatialGeometry reports; GeometryTypeUnknown is the fallback kind.
 */
public enum GeometryType {

    GeometryTypeUnknown,

    GeometryTypePoint,

    GeometryTypeMultiPoint,

    GeometryTypePolyline,

    GeometryTypeMultiPolyline,

    GeometryTypePolygon,

    GeometryTypeMultiPolygon,

    GeometryTypeCollection,
}
