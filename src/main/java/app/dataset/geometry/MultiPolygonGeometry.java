/*
 * Wraps a native mzMultiPolygon with a spatial reference, delegating extent, encoding, emptiness,
 * part access and measurement. Area and length come in two forms: getArea() and getLength() call
 * the native methods without a zone, while the UtmZone overloads pass the zone number to getAreaAt
 * or getLengthAt.
 */
package app.dataset.geometry;

import com.lorvetec.api.geometry.mzMultiPolygon;
import com.lorvetec.api.geometry.mzPolygon;

import app.geo.projection.SpatialReference;
import app.geo.projection.UtmZone;
import app.map.geometry.GeometryUtils;

public class MultiPolygonGeometry implements SpatialGeometry {
	private SpatialReference spatialReference;
	private mzMultiPolygon multiPolygon;

	public MultiPolygonGeometry(SpatialReference spatialReference2, mzMultiPolygon multiPolygon2) {
		this.spatialReference = spatialReference2;
		this.multiPolygon = multiPolygon2;
	}

	@Override
	public GeometryType getGeometryType() {
		return GeometryType.GeometryTypeMultiPolygon;
	}

	public SpatialReference getSpatialReference() {
		return spatialReference;
	}

	@Override
	public Envelope toGeometryData() {
		return GeometryUtils.extentOf(this.multiPolygon);
	}

	@Override
	public Object getGeometry() {
		return this.multiPolygon;
	}

	@Override
	public boolean isEmpty() {
		return this.multiPolygon.isEmpty();
	}

	@Override
	public byte[] toBytes() {
		return GeometryCodec.encode(multiPolygon);
	}

	@Override
	public SpatialGeometry copy() {
		// Clones the native multipolygon rather than sharing it, and keeps the same spatial
		// reference object.
		mzMultiPolygon mp = (mzMultiPolygon) this.multiPolygon.clone();
		return new MultiPolygonGeometry(this.spatialReference, mp);
	}

	public double getArea() {
		return this.multiPolygon.getArea();
	}

	public double getLength() {
		return this.multiPolygon.getLength();
	}

	/**
	 * @return 按指定分带投影计算的面积（平方米）
	 */
	public double getArea(UtmZone zone) {
		return this.multiPolygon.getAreaAt(zone.getZone());
	}

	public int getPolygonCount() {
		return this.multiPolygon.getPolygonCount();
	}

	@Override
	public void setSpatialReference(SpatialReference spatialReference2) {
		this.spatialReference = spatialReference2;

	}

	public double measureLength(UtmZone utmZone) {
		return this.multiPolygon.getLengthAt(utmZone.getZone());
	}

	/**
	 * measureArea and getArea(UtmZone) make the same call, as do measureLength and
	 * getLength(UtmZone).
	 */
	public double measureArea(UtmZone utmZone) {
		return this.multiPolygon.getAreaAt(utmZone.getZone());
	}

	/**
	 * Each call builds a new PolygonGeometry wrapper around part i with this reference.
	 */
	public PolygonGeometry getPolygon(int i) {
		mzPolygon polygon = this.multiPolygon.getPolygon(i);
		return new PolygonGeometry(this.spatialReference, polygon);
	}

	public void removePolygon(int j) {
		
	}

	/**
	 * @return 按指定分带投影计算的长度（米）
	 */
	public double getLength(UtmZone zone) {
		return this.multiPolygon.getLengthAt(zone.getZone());
	}
}
