/*
 * Holds a native field list, either created empty by the no-argument constructor or wrapped from a
 * handle. mzFieldInfo entries are added to it, and mzDataSource.createDatasetVector takes it by
 * handle.
 */
package com.lorvetec.api.spatialdatabase;

public class mzFieldInfos
{
	protected long handle = 0;

	public mzFieldInfos(long lh, boolean bOwner)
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

	/**
	 * pFieldInfo must be non-null, since its handle is read without a check; only a native 1
	 * counts as added.
	 */
	public boolean addFieldInfo(mzFieldInfo pFieldInfo)
	{
		return 1 == mzFieldInfos_AddFieldInfo(handle, pFieldInfo.getHandle());
	}

	public mzFieldInfos()
	{
		handle = mzFieldInfos_Create();
	}

	private native long mzFieldInfos_Create();

	private native int mzFieldInfos_AddFieldInfo(long handle, long hFieldInfo);
}
