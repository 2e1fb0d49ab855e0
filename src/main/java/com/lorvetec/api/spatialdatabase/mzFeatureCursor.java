/*
 * Wraps a native feature cursor such as the one mzDatasetVector.query returns. It reads the
 * cursor's feature, geometry and id, reports end of data, and moves through native code. Features
 * and geometries it returns are wrapped as owned. closeCursor calls the native close but keeps the
 * object, while close() destroys the object once when owned.
 */
package com.lorvetec.api.spatialdatabase;

import com.lorvetec.api.geometry.mzGeometry;

public class mzFeatureCursor
{

	protected long handle = 0;
	protected boolean disposed = false;
	protected boolean owned = true;

	public mzFeatureCursor(long hNative, boolean bOwner)
	{
		handle = hNative;
		owned = bOwner;
	}

	@Override
	protected void finalize() throws Throwable
	{
	}

	/**
	 * The first call destroys the native cursor if owned and zeroes the handle; later calls return
	 * at once.
	 */
	protected void release(boolean disposing)
	{
		if (disposed)
			return;

		if (owned)
		{
			mzFeatureCursor_Destroy(this.handle);
			handle = 0;
		}

		disposed = true;
	}

	/**
	 * Each call wraps the returned handle in a new owned mzFeature; a zero handle gives null.
	 */
	public final mzFeature getFeature()
	{
		long lh = mzFeatureCursor_GetFeature(handle);
		if (0 == lh)
			return null;

		return new mzFeature(lh, true);
	}

	public final mzGeometry getGeometry()
	{
		long lh = mzFeatureCursor_GetGeometry(handle);
		if (0 == lh)
			return null;

		return mzGeometry.fromHandle(lh, true);
	}

	public int getId()
	{
		return mzFeatureCursor_GetID(handle);
	}

	public boolean isEof()
	{
		return 1 == mzFeatureCursor_IsEOF(handle);
	}

	/**
	 * Passes offset 0 and origin 1 to the native move; only a native 1 counts as success.
	 */
	public boolean moveFirst()
	{
		return 1 == mzFeatureCursor_Move(handle, 0, 1);
	}

	public void close()
	{
		release(true);
	}

	/**
	 * Keeps the native object and the disposed flag as they are; close() is still needed to
	 * destroy an owned cursor.
	 */
	public final void closeCursor()
	{
		mzFeatureCursor_Close(handle);
	}

	private native void mzFeatureCursor_Destroy(long hNative);

	private native long mzFeatureCursor_GetFeature(long hNative);

	private native long mzFeatureCursor_GetGeometry(long hNative);

	private native int mzFeatureCursor_GetID(long hNative);

	private native int mzFeatureCursor_IsEOF(long hNative);

	private native int mzFeatureCursor_Move(long hNative, int offset, int origin);

	private native void mzFeatureCursor_Close(long hNative);

}
