package app.dataset.geometry;

import com.lorvetec.api.geometry.mzConverter;
import com.lorvetec.api.geometry.mzGeometry;

import app.map.geometry.GeometryUtils;

/**
 * Converts native geometries to and from blobs; decoding wraps the result in the matching
 * SpatialGeometry type.
 */
public class GeometryCodec {
	public static mzConverter converter = new mzConverter();

	public static SpatialGeometry decode(byte[] blob) {
		mzGeometry geometry = mzConverter.fromBlob(blob);
		return GeometryUtils.wrap(geometry);
	}

	public static byte[] encode(mzGeometry geometry) {
		// The -1 is passed to the converter unchanged.
		return mzConverter.toBlob(geometry, -1);
	}
}
