/*
 * Wraps a native mzMultiLineString together with a spatial reference, delegating type, extent,
 * emptiness, blob encoding and length measurement to the native object. copy clones the native
 * geometry, and getPath wraps one part as a PathGeometry that shares this reference.
 */
package app.dataset.geometry;

import com.lorvetec.api.geometry.mzMultiLineString;
import com.lorvetec.api.geometry.mzPath;

import app.geo.projection.SpatialReference;
import app.geo.projection.UtmZone;
import app.map.geometry.GeometryUtils;

public class MultiLinePathGeometry implements SpatialGeometry {

	private mzMultiLineString multiLine;
	private SpatialReference spatialReference;

	public MultiLinePathGeometry(SpatialReference spatialReference2, mzMultiLineString multiLineString) {
		this.spatialReference = spatialReference2;
		this.multiLine = multiLineString;

	}

	@Override
	public GeometryType getGeometryType() {
		return GeometryType.GeometryTypeMultiPolyline;
	}

	@Override
	public SpatialReference getSpatialReference() {
		return spatialReference;
	}

	@Override
	public Envelope toGeometryData() {
		return GeometryUtils.extentOf(this.multiLine);
	}

	@Override
	public Object getGeometry() {
		return this.multiLine;
	}

	@Override
	public boolean isEmpty() {
		return this.multiLine.isEmpty();
	}

	@Override
	public byte[] toBytes() {
		return GeometryCodec.encode(multiLine);
	}

	@Override
	public SpatialGeometry copy() {
		mzMultiLineString ml = (mzMultiLineString) this.multiLine.clone();
		return new MultiLinePathGeometry(this.spatialReference, ml);
	}

	public int getPartCount() {
		return this.multiLine.getPathCount();
	}

	public double getLength() {
		return this.multiLine.getLength();
	}

	@Override
	public void setSpatialReference(SpatialReference spatialReference2) {
		this.spatialReference = spatialReference2;
	}

	/**
	 * The PathGeometry constructor stamps this reference's code as the srid of the returned native
	 * part.
	 */
	public PathGeometry getPath(int i) {
		mzPath path2 = this.multiLine.getPath(i);
		return new PathGeometry(this.spatialReference, path2);
	}

	/**
	 * Same computation as getLength(UtmZone): native getLengthAt with the zone number, whereas
	 * getLength() passes no zone.
	 */
	public double measureLength(UtmZone utmZone) {
		return this.multiLine.getLengthAt(utmZone.getZone());
	}


	/**
	 * @return 按指定分带投影计算的长度（米）
	 */
	public double getLength(UtmZone zone) {
		return this.multiLine.getLengthAt(zone.getZone());
	}
}
