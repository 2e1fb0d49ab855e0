/*
 * Looks up an SRID for a PROJ.4 string through native code; the method needs an instance even
 * though the object keeps no state.
 */
package com.lorvetec.api.spatialreference;

/**
 * 空间参考工厂。
 */
public class mzSpatialReferenceFactory
{
	/**
	 * 由 PROJ.4 字符串查找空间参考编号，找不到返回 0。
	 */
	public int getSridByProj4String(String proj4)
	{
		return mzSpatialReferenceFactory_GetSridByProj4String(proj4);
	}

	private native int mzSpatialReferenceFactory_GetSridByProj4String(String proj4);
}
