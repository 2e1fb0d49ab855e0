/*
 * Wraps a native mzMultiPoint with a spatial reference; type, extent, encoding, point count and
 * cloning are delegated to the native object. Single points come back wrapped as PointGeometry,
 * and setPointXY writes new coordinates onto a point fetched from the native collection.
 */
package app.dataset.geometry;

import com.lorvetec.api.geometry.mzMultiPoint;
import com.lorvetec.api.geometry.mzPoint;

import app.geo.projection.SpatialReference;
import app.map.geometry.GeometryUtils;

public class MultiPointGeometry implements SpatialGeometry {
	private mzMultiPoint multiPoint;
	private SpatialReference spatialReference;

	public MultiPointGeometry(SpatialReference spatialReference2, mzMultiPoint multiPoint2) {
		this.spatialReference = spatialReference2;
		this.multiPoint = multiPoint2;
	}

	public GeometryType getGeometryType() {
		return GeometryType.GeometryTypeMultiPoint;
	}

	public SpatialReference getSpatialReference() {
		return spatialReference;
	}

	public Envelope toGeometryData() {
		return GeometryUtils.extentOf(multiPoint);
	}

	@Override
	public Object getGeometry() {
		return this.multiPoint;
	}

	@Override
	public boolean isEmpty() {
		return true;
	}

	@Override
	public byte[] toBytes() {
		return GeometryCodec.encode(multiPoint);
	}

	@Override
	public SpatialGeometry copy() {
		mzMultiPoint mp = (mzMultiPoint) this.multiPoint.clone();
		return new MultiPointGeometry(this.spatialReference, mp);
	}

	public int getPointCount() {
		return multiPoint.getPointCount();
	}

	@Override
	public void setSpatialReference(SpatialReference spatialReference2) {
		this.spatialReference = spatialReference2;
	}

	/**
	 * Uses the PointGeometry constructor that keeps the native point as is, without stamping an
	 * srid.
	 */
	public PointGeometry getPoint(int tag) {
		mzPoint point2 = this.multiPoint.getPoint(tag);
		return new PointGeometry(spatialReference, point2);
	}

	/**
	 * Returns false when index is at or past the point count or when the native lookup yields
	 * null; otherwise sets x and y on that point and returns true. With 3 points, index 3 returns
	 * false without touching anything.
	 */
	public boolean setPointXY(int index, double x, double y) {
		if (index >= this.multiPoint.getPointCount()) {
			return false;
		}
		mzPoint point = this.multiPoint.getPoint(index);
		if (point != null) {
			point.setX(x);
			point.setY(y);
			return true;
		} else {
			return false;
		}
	}

	public void swapPoints(int from, int to) {
		this.multiPoint.removePoints(from, to);
	}
}
