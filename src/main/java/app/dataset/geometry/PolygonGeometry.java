package app.dataset.geometry;

import app.map.geometry.GeometryUtils;
import app.geo.projection.SpatialReference;
import app.geo.projection.UtmZone;
import com.lorvetec.api.geometry.mzPolygon;
import com.lorvetec.api.geometry.mzRing;

/**
 * Wraps an mzPolygon together with the spatial reference it is expressed in; the wrapped polygon
 * is held by reference, not copied, so outside changes to it show through here.
 */
public class PolygonGeometry implements Geometry2 {
    private mzPolygon polygon;
    private SpatialReference spatialReference;

    public PolygonGeometry(SpatialReference spatialReference, mzPolygon polygon) {
        this.polygon = polygon;
        this.spatialReference = spatialReference;
        // The constructor pushes the reference code into the polygon, so a null spatialReference
        // fails here.
        this.polygon.a(spatialReference.getCode());
    }

    @Override
    public GeometryType getGeometryType() {
        return GeometryType.GeometryTypePolygon;
    }

    @Override
    public SpatialReference getSpatialReference() {
        return spatialReference;
    }

    @Override
    public Envelope toGeometryData() {
        return GeometryUtils.extentOf(polygon);
    }

    @Override
    public Object getGeometry() {
        return polygon;
    }

    @Override
    public boolean isEmpty() {
        return polygon.c();
    }

    @Override
    public byte[] toBytes() {
        return  GeometryCodec.encode(polygon);
    }

    /**
     * The copy shares the same SpatialReference object; only the polygon is cloned.
     */
    @Override
    public Geometry2 copy() {
        mzPolygon copy = (mzPolygon) polygon.clone();
        return new PolygonGeometry(spatialReference, copy);
    }

    public mzRing getExteriorRing() {
        return polygon.i();
    }

    public double getArea() {
        return polygon.j();
    }

    public int getPartCount() {
        return polygon.k();
    }

    public double getLength() {
        return polygon.l();
    }

    /**
     * Only the field changes; unlike the constructor, nothing is passed on to the wrapped polygon.
     */
    @Override
    public void setSpatialReference(SpatialReference spatialReference) {
        this.spatialReference = spatialReference;
    }

    public double distanceTo(UtmZone zone) {
        return polygon.d(zone.getZone());
    }

    public double nearestDistance(UtmZone zone) {
        return polygon.b(zone.getZone());
    }

    public mzRing getRing(int index) {
        return polygon.c(index);
    }

    /**
     * Does nothing for any index.
     */
    public void clearPart(int index) {
    }
}
