/*
 * Static wrappers over native spatial operations on geometries. Each public method returns early
 * on null arguments, then passes the native handles of its arguments, and usually a map tolerance,
 * to a native routine. Methods that return a geometry or a geometry set treat a zero handle from
 * native code as failure and return null. Otherwise they wrap the new handle with the owner flag
 * set to true. The two predicates count only a native result of exactly 1 as true, so any other
 * code reads as false.
 */
package com.lorvetec.api.geometry;

public class mzSpatialAnylize {

	private static native long mzSpatialAnylize_Cut(long geo1H, long geo2H, double mapTol);

	private static native long mzSpatialAnylize_Intersect(long geo1H, long geo2H, double mapTol);

	private static native int mzSpatialAnylize_IsContains(long geo1H, long geo2H, double mapTol);

	private static native long mzSpatialAnylize_Simplify(long geoH);

	private static native long mzSpatialAnylize_Union(long geo1H, long geo2H, double mapTol);

	private static native int mzSpatialAnylize_IsIntersect(long geo1H, long geo2H, double mapTol);

	private static native long mzSpatialAnylize_PolygonTopoUnion(long geoCollectionH, double mapTol);

	private static native long mzSpatialAnylize_PolygonTopoDifference(long geoCollectionH, long geo2H, double mapTol);

	private static native int[] mzSpatialAnylize_ConcatenatePolygon(long geoH, long polyGeoH, int[] selParts);

	/**
	 * Returns null when either input is null or the native cut gives a zero handle; otherwise the
	 * result comes back as a geometry set, not a single geometry.
	 */
	public static mzGeometrySet cutGeometries(mzGeometry first, mzGeometry cutter, double mapTol) {
		if (null == first || null == cutter)
			return null;
		long handle = mzSpatialAnylize_Cut(first.getHandle(), cutter.getHandle(), mapTol);
		if (0 == handle)
			return null;
		return new mzGeometrySet(handle, true);
	}

	public static mzGeometrySet intersectGeometries(mzGeometry first, mzGeometry second, double mapTol) {
		if (null == first || null == second)
			return null;
		long handle = mzSpatialAnylize_Intersect(first.getHandle(), second.getHandle(), mapTol);
		if (0 == handle)
			return null;
		return new mzGeometrySet(handle, true);
	}

	public static boolean containsGeometries(mzGeometry first, mzGeometry second, double mapTol) {
		if (null == first || null == second)
			return false;
		return (1 == mzSpatialAnylize_IsContains(first.getHandle(), second.getHandle(), mapTol));
	}

	public static boolean intersectsGeometries(mzGeometry first, mzGeometry second, double mapTol) {
		if (null == first || null == second)
			return false;
		return (1 == mzSpatialAnylize_IsIntersect(first.getHandle(), second.getHandle(), mapTol));
	}

	/**
	 * Unlike cut and intersect, union yields a single geometry, built through
	 * mzGeometry.fromHandle with the owner flag true.
	 */
	public static mzGeometry unionGeometries(mzGeometry first, mzGeometry second, double mapTol) {
		if (null == first || null == second)
			return null;
		long handle = mzSpatialAnylize_Union(first.getHandle(), second.getHandle(), mapTol);
		if (0 == handle)
			return null;
		return mzGeometry.fromHandle(handle, true);
	}

	/**
	 * The whole set's handle is passed to native code as one collection; a null set or a zero
	 * native handle gives null.
	 */
	public static mzGeometry polygonTopoUnion(mzGeometrySet pGeoSet, double mapTol) {
		if (null == pGeoSet)
			return null;
		long handle = mzSpatialAnylize_PolygonTopoUnion(pGeoSet.getHandle(), mapTol);
		if (0 == handle)
			return null;
		return mzGeometry.fromHandle(handle, true);
	}

	/**
	 * Both sets are passed by handle; null for either, or a zero native handle, gives null.
	 */
	public static mzGeometry polygonTopoDifference(mzGeometrySet pSubjectSet, mzGeometrySet pClipSet, double mapTol) {
		if (null == pSubjectSet || null == pClipSet)
			return null;
		long handle = mzSpatialAnylize_PolygonTopoDifference(pSubjectSet.getHandle(), pClipSet.getHandle(), mapTol);
		if (0 == handle)
			return null;
		return mzGeometry.fromHandle(handle, true);
	}

	/**
	 * polyIdxBiArray is handed to native code unchanged, even when null. Only a null geo or
	 * polyGeo short-circuits to null, and the int array native code returns is passed back as is.
	 */
	public static int[] concatenatePolygon(mzGeometry geo, mzGeometrySet polyGeo, int[] polyIdxBiArray) {
		if (null == geo || null == polyGeo)
			return null;
		return mzSpatialAnylize_ConcatenatePolygon(geo.getHandle(), polyGeo.getHandle(), polyIdxBiArray);
	}

	/**
	 * The only operation here without a tolerance argument; null input or a zero native handle
	 * gives null.
	 */
	public static mzGeometry simplifyGeometry(mzGeometry geo) {
		if (null == geo)
			return null;
		long handle = mzSpatialAnylize_Simplify(geo.getHandle());
		if (0 == handle)
			return null;
		return mzGeometry.fromHandle(handle, true);
	}
}
