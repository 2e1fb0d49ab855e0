/*
 * Wraps a native vector dataset handle. It reads the dataset's metadata, opens it, queries it into
 * a feature cursor, and adds, updates, fetches or deletes features by id. Boolean results count
 * only a native 1 as success. Bounds and field infos come back as non-owned wrappers, while query
 * cursors and fetched features are wrapped as owned.
 */
package com.lorvetec.api.spatialdatabase;

import com.lorvetec.api.geometry.mzEnvelope;

public class mzDatasetVector
{
	protected long handle = 0;

	public mzDatasetVector(long lh, boolean bOwner)
	{
		this.handle = lh;
	}

	@Override
	protected void finalize() throws Throwable
	{
	}

	public String getAlias()
	{
		return mzDatasetVector_GetAlias(handle);
	}

	/**
	 * A zero native handle gives null; a found envelope is wrapped with owner false.
	 */
	public mzEnvelope getBounds()
	{
		long lh = mzDatasetVector_GetBounds(handle);
		if (0 == lh)
			return null;

		return new mzEnvelope(lh, false);
	}

	public mzFieldInfos getFieldInfos()
	{
		long lh = mzDatasetVector_GetFieldInfos(handle);
		if (0 == lh)
			return null;

		return new mzFieldInfos(lh, false);
	}

	public String getGeometryFieldName()
	{
		return mzDatasetVector_GetGeometryFieldName(handle);
	}

	public final long getHandle()
	{
		return handle;
	}

	public String getName()
	{
		return mzDatasetVector_GetName(handle);
	}

	public int getSrid()
	{
		return mzDatasetVector_GetSrid(handle);
	}

	public int getType()
	{
		return mzDatasetVector_GetType(handle);
	}

	public boolean isOpen()
	{
		return 1 == mzDatasetVector_IsOpen(handle);
	}

	public boolean open()
	{
		return 1 == mzDatasetVector_Open(handle);
	}

	public void reCalcBounds()
	{
		mzDatasetVector_ReCalcBounds(handle);
	}

	public void setAlias(String alias)
	{
		mzDatasetVector_SetAlias(handle, alias);
	}

	/**
	 * queryDef must be non-null, since its handle is read without a check. The tolerance goes to
	 * the native display query, and a zero cursor handle gives null.
	 */
	public mzFeatureCursor query(mzQueryDef queryDef, double mapTol)
	{
		long hCursor = mzDatasetVector_DisplayQuery(handle, queryDef.getHandle(), mapTol);
		if (0 == hCursor)
			return null;

		return new mzFeatureCursor(hCursor, true);
	}

	/**
	 * Each call wraps the returned handle in a new owned mzFeature; a zero handle gives null.
	 */
	public mzFeature getFeature(int fid)
	{
		long lh = mzDatasetVector_GetFeature(handle, fid);
		if (0 == lh)
			return null;
		return new mzFeature(lh, true);
	}

	/**
	 * A null feature gives -1 without a native call; otherwise the native int is returned as is.
	 */
	public int addFeature(mzFeature feature)
	{
		if (null == feature)
			return -1;

		return mzDatasetVector_AddFeature(handle, feature.getHandle());
	}

	/**
	 * A null feature gives false without a native call.
	 */
	public boolean updateFeature(mzFeature feature)
	{
		if (null == feature)
			return false;

		return 1 == mzDatasetVector_UpdateFeature(handle, feature.getHandle());
	}

	/**
	 * Negative ids are rejected before any native call. For example, deleteFeature(-1) is false at
	 * once, while deleteFeature(0) reaches native code.
	 */
	public boolean deleteFeature(int fid)
	{
		if (fid < 0)
			return false;

		return 1 == mzDatasetVector_DeleteFeature(handle, fid);
	}

	private native String mzDatasetVector_GetAlias(long handle);

	private native long mzDatasetVector_GetBounds(long handle);

	private native long mzDatasetVector_GetFieldInfos(long handle);

	private native String mzDatasetVector_GetGeometryFieldName(long handle);

	private native String mzDatasetVector_GetName(long handle);

	private native int mzDatasetVector_GetSrid(long handle);

	private native int mzDatasetVector_GetType(long handle);

	private native int mzDatasetVector_IsOpen(long handle);

	private native int mzDatasetVector_Open(long handle);

	private native void mzDatasetVector_ReCalcBounds(long handle);

	private native void mzDatasetVector_SetAlias(long handle, String strName);

	private native long mzDatasetVector_DisplayQuery(long handle, long queryHandle, double mapTol);

	private native long mzDatasetVector_GetFeature(long handle, int fid);

	private native int mzDatasetVector_AddFeature(long handle, long featureHandle);

	private native int mzDatasetVector_UpdateFeature(long handle, long featureHandle);

	private native int mzDatasetVector_DeleteFeature(long handle, int fid);
}
