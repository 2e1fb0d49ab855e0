/*
 * Wraps a native mzPoint with a spatial reference and lazily caches a zero-size envelope at its
 * location. setX, setY and setXY write through to the native point and drop the cache so the next
 * toGeometryData rebuilds it. copy clones the native point, whereas clone builds a fresh point
 * from x and y.
 */
package app.dataset.geometry;

import com.lorvetec.api.geometry.mzPoint;

import app.geo.projection.SpatialReference;

public class PointGeometry implements SpatialGeometry {
	private mzPoint point;
	private SpatialReference spatialReference;
	private Envelope envelopeCache;

	/**
	 * The srid is stamped only when a reference is given, so with a null reference the native srid
	 * is left untouched.
	 */
	public PointGeometry(SpatialReference spatialReference, double x, double y) {
		this.spatialReference = spatialReference;
		this.point = new mzPoint(x, y);

		if (spatialReference != null) {
			this.point.setSrid(spatialReference.getCode());
		}
	}

	@Override
	public void setSpatialReference(SpatialReference spatialReference2) {
		this.spatialReference = spatialReference2;
	}

	public SpatialReference getSpatialReference() {
		return spatialReference;
	}

	/**
	 * Keeps the given native point as is, without stamping an srid.
	 */
	public PointGeometry(SpatialReference spatialReference2, mzPoint v) {
		this.spatialReference = spatialReference2;
		this.point = v;
	}

	public GeometryType getGeometryType() {
		return GeometryType.GeometryTypePoint;
	}

	/**
	 * For a point at (3,4) the envelope is [3,3],[4,4], clamped through the reference, which must
	 * therefore be non-null; callers receive the cached instance itself.
	 */
	public Envelope toGeometryData() {
		// The cache is cleared by setX, setY and setXY, so it follows the current location.
		if (this.envelopeCache == null) {
			double x = this.getX();
			double y = this.getY();
			this.envelopeCache = new Envelope(this.spatialReference, x, x, y, y);
		}
		return this.envelopeCache;
	}

	@Override
	public Object getGeometry() {
		return this.point;
	}

	public boolean isEmpty() {
		return true;
	}

	@Override
	public byte[] toBytes() {
		return GeometryCodec.encode(point);
	}

	@Override
	public SpatialGeometry copy() {
		return new PointGeometry(this.spatialReference, (mzPoint) this.point.clone());
	}

	public double getX() {
		return this.point.getX();
	}

	public double getY() {
		return this.point.getY();
	}

	public void setXY(double x, double y) {
		this.point.setX(x);
		this.point.setY(y);
		this.envelopeCache = null;
	}

	public void setY(double y) {
		this.point.setY(y);
		this.envelopeCache = null;
	}

	@Override
	public PointGeometry clone() {
		return new PointGeometry(this.spatialReference, this.getX(), this.getY());
	}

	public void setX(double x) {
		this.point.setX(x);
		this.envelopeCache = null;
	}
}
