/*
 * Wraps an mzPolygon with a SpatialReference so it can be handled as a SpatialGeometry that
 * reports the polygon kind. Extent, emptiness and bytes come from GeometryUtils, the polygon
 * itself and GeometryCodec. The zone-taking measures pass the zone's number to the polygon's own
 * area and length calls.
 */
package app.dataset.geometry;

import app.map.geometry.GeometryUtils;
import app.geo.projection.SpatialReference;
import app.geo.projection.UtmZone;
import com.lorvetec.api.geometry.mzPolygon;
import com.lorvetec.api.geometry.mzRing;

public class PolygonGeometry implements SpatialGeometry {
    private mzPolygon polygon;
    private SpatialReference spatialReference;

    /**
     * Keeps the given polygon itself rather than a copy and stamps the reference's code on it as
     * its SRID, so the caller's polygon changes too; a null reference fails here with a
     * NullPointerException.
     */
    public PolygonGeometry(SpatialReference spatialReference, mzPolygon polygon) {
        this.polygon = polygon;
        this.spatialReference = spatialReference;
        this.polygon.setSrid(spatialReference.getCode());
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
        return polygon.isEmpty();
    }

    @Override
    public byte[] toBytes() {
        return  GeometryCodec.encode(polygon);
    }

    @Override
    public SpatialGeometry copy() {
        // Only the polygon is cloned; the SpatialReference object is shared with the copy, and the
        // constructor stamps its code onto the clone as SRID.
        mzPolygon copy = (mzPolygon) polygon.clone();
        return new PolygonGeometry(spatialReference, copy);
    }

    public mzRing getExteriorRing() {
        return polygon.getExteriorRing();
    }

    public double getArea() {
        return polygon.getArea();
    }

    /**
     * @return 按指定分带投影计算的面积（平方米）
     */
    public double getArea(UtmZone zone) {
        return polygon.getAreaAt(zone.getZone());
    }

    /**
     * Counts inner rings only, so a polygon without holes gives zero.
     */
    public int getPartCount() {
        return polygon.getInnerRingCount();
    }

    public double getLength() {
        return polygon.getLength();
    }

    /**
     * @return 按指定分带投影计算的周长（米）
     */
    public double getLength(UtmZone zone) {
        return polygon.getLengthAt(zone.getZone());
    }

    /**
     * Only the field changes; the polygon's SRID keeps the code stamped in the constructor.
     */
    @Override
    public void setSpatialReference(SpatialReference spatialReference) {
        this.spatialReference = spatialReference;
    }

    public double distanceTo(UtmZone zone) {
        return polygon.getLengthAt(zone.getZone());
    }

    public double nearestDistance(UtmZone zone) {
        return polygon.getAreaAt(zone.getZone());
    }

    public mzRing getRing(int index) {
        return polygon.getInnerRing(index);
    }

    public void clearPart(int index) {
    }
}
