/*
 * Editable polyline over a native mzPath whose srid is set from the spatial reference's code at
 * construction. Points can be appended from PointGeometry values, each first transformed into a
 * reusable scratch point, or replaced, updated and removed by index through native calls. Length
 * is measured either directly or in a given UTM zone.
 */
package app.dataset.geometry;

import com.lorvetec.api.geometry.mzPath;
import com.lorvetec.api.geometry.mzPoint;

import app.geo.projection.SpatialReference;
import app.geo.projection.UtmZone;
import app.map.geometry.GeometryUtils;

import java.util.List;

public class PathGeometry implements SpatialGeometry {
	private mzPath path;
	private SpatialReference spatialReference;
	/**
	 * Scratch point reused by appendPoints for each transformed coordinate; both constructors
	 * create it with this path's reference.
	 */
	private PointGeometry tempPoint;

	/**
	 * Starts an empty native path; the reference must not be null because its getCode is called.
	 */
	public PathGeometry(SpatialReference spatialReference2) {
		this.spatialReference = spatialReference2;
		this.path = new mzPath();
		this.path.setSrid(spatialReference.getCode());

		this.tempPoint = new PointGeometry(spatialReference, 0, 0);
	}

	public GeometryType getGeometryType() {
		return GeometryType.GeometryTypePolyline;
	}

	public SpatialReference getSpatialReference() {
		return spatialReference;
	}

	public Envelope toGeometryData() {
		return GeometryUtils.extentOf(path);
	}

	@Override
	public Object getGeometry() {
		return this.path;
	}

	@Override
	public boolean isEmpty() {
		return this.path.isEmpty();
	}

	@Override
	public byte[] toBytes() {
		return GeometryCodec.encode(this.path);
	}

	@Override
	public SpatialGeometry copy() {
		mzPath path2 = (mzPath) this.path.clone();
		return new PathGeometry(this.spatialReference, path2);
	}

	public double getLength() {
		return this.path.getLength();
	}

	public int getPointCount() {
		return path.getPointCount();
	}

	public double[] getPoints() {
		return path.getPoints();
	}

	/**
	 * Points are appended in list order and the method always returns true; an empty list leaves
	 * the path unchanged. Because tempPoint is shared, after a call it holds the last transformed
	 * point.
	 */
	public boolean appendPoints(List<PointGeometry> points) {
		for (int i = 0; i < points.size(); i++) {
			PointGeometry item = points.get(i);
			SpatialReference.transformPoint(item, this.tempPoint);
			double x = this.tempPoint.getX();
			double y = this.tempPoint.getY();
			this.path.addPoint(x, y);
		}

		return true;
	}

	public void removePart(int part) {
		this.path.removePoint(part);
	}

	/**
	 * Adopts the given native path rather than copying it, and overwrites its srid with this
	 * reference's code.
	 */
	public PathGeometry(SpatialReference spatialReference2, mzPath path2) {
		this.spatialReference = spatialReference2;
		this.path = path2;
		this.path.setSrid(spatialReference.getCode());
		this.tempPoint = new PointGeometry(spatialReference, 0, 0);
	}

	// 更改空间参考是不改变内容的
	@Override
	public void setSpatialReference(SpatialReference spatialReference) {
		this.spatialReference = spatialReference;

	}

	public boolean setPointCoords(int pos, double[] xys) {
		return this.path.replaceAllPoints(pos, xys);
	}

	public double measureLength(UtmZone utmZone) {
		return this.path.getLengthAt(utmZone.getZone());
	}

	public PointGeometry getPoint(int index) {
		mzPoint point = this.path.getPoint(index);
		return new PointGeometry(this.spatialReference, point);
	}

	public void setPoint(int tag, mzPoint point) {
		this.path.updatePoint(tag, point);
	}

	/**
	 * @return 按指定分带投影计算的长度（米）
	 */
	public double getLength(UtmZone zone) {
		return this.path.getLengthAt(zone.getZone());
	}
}
