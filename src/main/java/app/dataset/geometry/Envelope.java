/*
 * Axis-aligned bounding box tied to a spatial reference. A box built with only a reference starts
 * empty and grows point by point through include, while the five-value constructor sets fixed
 * bounds and clamps them through the reference. intersects reprojects the other box into this
 * reference first and treats any still-empty box as disjoint.
 */
package app.dataset.geometry;

import app.geo.projection.SpatialReference;

public class Envelope {
	/**
	 * True means no point has been included yet; include resets the bounds on its first call and
	 * clears the flag, and intersects treats a true flag as empty.
	 */
	private boolean initialized = true;
	private double minX;
	private double maxX;
	private double minY;
	private double maxY;
	private SpatialReference spatialReference;

	public Envelope(SpatialReference spatialReference) {
		this.spatialReference = spatialReference;
		this.initialized = true;
	}

	public void setXMax(double v) {
		this.maxX = v;
	}

	public void setXMin(double v) {
		this.minX = v;
	}

	public double getXMax() {
		return maxX;
	}

	public double getXMin() {
		return minX;
	}

	public double getYMax() {
		return maxY;
	}

	public double getYMin() {
		return minY;
	}

	@Override
	public String toString() {
		return "[" + minX + "," + maxX + "],[" + minY + "," + maxY + "]";
	}

	public PointGeometry getCenter() {
		double cx = (minX + maxX) / 2.0;
		double cy = (minY + maxY) / 2.0;
		return new PointGeometry(spatialReference, cx, cy);
	}

	public SpatialReference getSpatialReference() {
		return spatialReference;
	}

	public void setYMax(double v) {
		this.maxY = v;
	}

	public void setYMin(double v) {
		this.minY = v;
	}

	/**
	 * Only grows the bounds; if they are still at their default 0, expandTo(5, 5) gives
	 * [0,5],[0,5], so use include for the first point.
	 */
	public void expandTo(double x, double y) {
		this.minX = x < this.minX ? x : this.minX;
		this.maxX = x > this.maxX ? x : this.maxX;

		this.minY = y < this.minY ? y : this.minY;
		this.maxY = y > this.maxY ? y : this.maxY;
	}

	/**
	 * The first call seeds min and max with the point so the default zeros are not kept; e.g.
	 * include(2,3) then include(-1,7) gives [-1,2],[3,7].
	 */
	public void include(double x, double y) {
		if (this.initialized) {
			this.minX = maxX = x;
			this.minY = maxY = y;
			this.initialized = false;
		}

		expandTo(x, y);
	}

	public Envelope(SpatialReference sr, double minX, double maxX, double minY, double maxY) {
		this.spatialReference = sr;
		this.minX = minX;
		this.maxX = maxX;
		this.minY = minY;
		this.maxY = maxY;

		// Clamping runs after all four bounds are set and needs a non-null reference.
		spatialReference.clampEnvelope(this);
		this.initialized = false;
	}

	public void setSpatialReference(SpatialReference spatialReference) {
		this.spatialReference = spatialReference;

	}

	public boolean intersects(Envelope geoExtent) {
		if (spatialReference.equals(geoExtent.getSpatialReference()) == false) {
			geoExtent = SpatialReference.transformEnvelope(geoExtent.getSpatialReference(), spatialReference,
					geoExtent);
		}

		if (this.initialized || geoExtent.initialized) {
			return false;
		}

		// Comparisons are strict, so boxes that only share an edge, like x ranges [0,1] and [1,2],
		// count as intersecting.
		if (geoExtent.minX > maxX) {
			return false;
		}
		if (geoExtent.maxX < minX) {
			return false;
		}
		if (geoExtent.minY > maxY) {
			return false;
		}
		if (geoExtent.maxY < minY) {
			return false;
		}

		return true;
	}

	public boolean contains(double x, double y) {
		return x >= minX && x <= maxX && y >= minY && y <= maxY;
	}

	/**
	 * @return 另一范围完全在本范围之内（同一坐标系）
	 */
	public boolean contains(Envelope other) {
		return other != null && contains(other.minX, other.minY) && contains(other.maxX, other.maxY);
	}
}
