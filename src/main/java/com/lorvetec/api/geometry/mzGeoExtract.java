package com.lorvetec.api.geometry;

//几何简化类
public class mzGeoExtract
{
	/**
	 * 抽稀功能
	 *
	 * @param pInputGeo 需要简化的几何对象
	 * @param fDisCrood 简化的几何对象最小的长度距离
	 * @param fAngCrood 简化的几何对象最小的容许角
	 */
	public static void extract(mzGeometry pInputGeo, double fDisCrood, double fAngCrood)
	{
		// Modifies pInputGeo in place and returns nothing.
		mzGeoExtract_GeoExtract(pInputGeo.getHandle(), fDisCrood, fAngCrood);
	}
	
	private static native void mzGeoExtract_GeoExtract(long handle, double fDisCrood, double fAngCrood);
}
