/*
 * Wraps a native feature that is either passed in by handle or created fresh by the no-argument
 * constructor. It forwards id, geometry and string field values to that feature.
 */
package com.lorvetec.api.spatialdatabase;

import com.lorvetec.api.geometry.mzGeometry;

public class mzFeature
{
	protected long handle = 0;

	public mzFeature(long lh, boolean bOwner)
	{
		this.handle = lh;
	}

	@Override
	protected void finalize() throws Throwable
	{
	}

	public final long getHandle()
	{
		return handle;
	}

	public int getId()
	{
		return mzFeature_GetID(handle);
	}

	public void setId(int id)
	{
		mzFeature_SetID(handle, id);
	}

	/**
	 * The geometry is wrapped with owner false, unlike mzFeatureCursor.getGeometry, which wraps
	 * its result as owned; a zero handle gives null.
	 */
	public mzGeometry getGeometry()
	{
		long lh = mzFeature_GetGeometry(handle);
		if (0 == lh)
			return null;

		return mzGeometry.fromHandle(lh, false);
	}

	public mzFeature()
	{
		handle = mzFeature_Create();
	}

	/**
	 * pGeo must be non-null, since its handle is read without a check.
	 */
	public void setGeometry(mzGeometry pGeo)
	{
		mzFeature_SetGeometry(handle, pGeo.getHandle());
	}
	
	/**
	 * Only a native result of 1 counts as success.
	 */
	public boolean setValueString(String strFieldName, String strValue)
	{
		return 1 == mzFeature_SetValueString(handle, strFieldName, strValue);
	}

	private native int mzFeature_GetID(long handle);

	private native long mzFeature_Create();

	private native void mzFeature_SetID(long handle, int id);

	private native long mzFeature_GetGeometry(long handle);

	private native void mzFeature_SetGeometry(long handle, long hGeo);
	
	private native int mzFeature_SetValueString(long handle, String fieldName, String value);

}
