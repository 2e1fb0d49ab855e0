/*
 * Wraps a native data source handle and hands out dataset wrappers. Datasets fetched by index are
 * wrapped as not owned. Those made by createDatasetVector are wrapped as owned and get the given
 * name as their alias. close() destroys the native data source once, and only when this wrapper
 * owns it.
 */
package com.lorvetec.api.spatialdatabase;

public class mzDataSource
{
	protected long handle = 0;
	protected boolean disposed = false;
	/**
	 * Decides whether release destroys the native object; set from the constructor's bOwner.
	 */
	protected boolean owned = true;

	public mzDataSource(long lh, boolean bOwner)
	{
		this.handle = lh;
		this.owned = bOwner;
	}

	@Override
	protected void finalize() throws Throwable
	{
	}

	/**
	 * Later calls return at once, so the native destroy runs at most once.
	 */
	protected void release(boolean disposing)
	{
		if (disposed)
			return;

		if (owned)
		{
			mzDataSource_Destory(this.handle);
			handle = 0;
		}

		disposed = true;
	}

	public long getInnerPointer()
	{
		return mzDataSource_GetDataSourceInnerPtr(handle);
	}

	public int getDatasetCount()
	{
		return mzDataSource_GetDatasetCount(handle);
	}

	public boolean open()
	{
		return 1 == mzDataSource_Open(handle);
	}

	public void reloadDatasets()
	{
		mzDataSource_ReloadDatasets(handle);
	}

	public void rollbackTransactions()
	{
		mzDataSource_RollbackTrans(handle);
	}

	public void close()
	{
		release(true);
	}

	public boolean create()
	{
		return (1 == mzDataSource_Create(handle));
	}

	/**
	 * The index is passed unchecked; a zero native handle gives null, and a found dataset is
	 * wrapped with owner false.
	 */
	public mzDatasetVector getDatasetByIndex(int index)
	{
		long lh = mzDataSource_GetDatasetByIndex(handle, index);
		if (0 == lh)
			return null;

		return new mzDatasetVector(lh, false);
	}

	public boolean initDatasetVector(mzDatasetVector pDataset)
	{
		if (null == pDataset)
			return false;

		// A null dataset gives false without a native call; only a native 1 counts as success.
		return 1 == mzDataSource_InitialDatasetVector(handle, pDataset.getHandle());
	}

	public mzDatasetVector createDatasetVector(mzFieldInfos pFieldInfos, String strTableName, String strDatasetName, int type, int srid, int dim, int dsOpenMode)
	{
		if (null == pFieldInfos)
			return null;

		// strDatasetName is not passed to native creation; it is applied afterwards as the alias
		// on the new dataset.
		long lh = mzDataSource_CreateDatasetVector(handle, pFieldInfos.getHandle(), strTableName, type, srid, dim, dsOpenMode);
		if (0 == lh)
			return null;

		mzDatasetVector ds = new mzDatasetVector(lh, true);
		ds.setAlias(strDatasetName);
		return ds;
	}

	private native void mzDataSource_Destory(long hNative);

	private native long mzDataSource_GetDatasetByIndex(long hNative, int index);

	private native int mzDataSource_InitialDatasetVector(long hNative, long pDatasetHandel);

	private native long mzDataSource_CreateDatasetVector(long hNative, long pFieldInfosHandel, String strTableName, int type, int srid, int dim, int dsOpenMode);

	private native long mzDataSource_GetDataSourceInnerPtr(long hNative);

	private native int mzDataSource_GetDatasetCount(long hNative);

	private native int mzDataSource_Open(long hNative);

	private native void mzDataSource_ReloadDatasets(long hNative);

	private native void mzDataSource_RollbackTrans(long hNative);

	private native int mzDataSource_Create(long hNative);
}
