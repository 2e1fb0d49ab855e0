/*
 * Wraps one native transform handle. setTransform configures the source and target SRIDs and
 * optional parameters, and after that either transform overload converts in place. Every native
 * int result becomes a boolean by comparison with 1.
 */
package com.lorvetec.api.spatialreference;

import com.lorvetec.api.geometry.mzGeometry;

/**
 * 坐标转换：两个空间参考编号之间，可带 3 或 7 个转换参数（平移 X/Y/Z，旋转 X/Y/Z 秒，尺度 ppm）。
 * Nothing here frees the native handle.
 */
public class mzCoordinateTransform
{
	protected long handle = 0;

	public mzCoordinateTransform()
	{
		handle = mzCoordinateTransform_Create();
	}

	/**
	 * 设置源、目标空间参考和转换参数（可为 null）。
	 */
	public boolean setTransform(int fromSrid, int toSrid, double[] params)
	{
		// Only a native return of exactly 1 counts as success; 0 or any other code gives false.
		return 1 == mzCoordinateTransform_Set(handle, fromSrid, toSrid, params);
	}

	/**
	 * 原地转换图形，并设置为目标空间参考。
	 */
	public boolean transform(mzGeometry geometry)
	{
		// geometry must not be null, since its handle is read before the call.
		return 1 == mzCoordinateTransform_TransformGeometry(handle, geometry.getHandle());
	}

	/**
	 * 原地转换坐标数组 x0,y0,x1,y1...
	 */
	public boolean transform(double[] xy)
	{
		// The caller's array receives the results, so copy it first if the original coordinates
		// are still needed.
		return 1 == mzCoordinateTransform_TransformXY(handle, xy);
	}

	private native long mzCoordinateTransform_Create();

	private native int mzCoordinateTransform_Set(long handle, int fromSrid, int toSrid, double[] params);

	private native int mzCoordinateTransform_TransformGeometry(long handle, long geometryHandle);

	private native int mzCoordinateTransform_TransformXY(long handle, double[] xy);
}
