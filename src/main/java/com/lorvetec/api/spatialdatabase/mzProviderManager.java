/*
 * Two static factories call native code for a data-source handle and wrap any non-zero handle in
 * mzDataSource with the owning flag set to true.
 */
package com.lorvetec.api.spatialdatabase;

/**
 * 数据源提供者。providerType 12 为 SQLite 文件数据源；返回的数据源拥有其原生句柄。
 */
public class mzProviderManager
{
	/**
	 * 按连接信息打开数据源；失败返回 null。
	 */
	public static mzDataSource createDataSource(int providerType, mzDsConnInfo connInfo)
	{
		// connInfo must not be null, because its handle is read before the native call.
		long lh = mzProviderManager_CreateDataSource(providerType, connInfo.getHandle());
		// Zero from native code signals failure and becomes null, so callers never receive a
		// zero-handle wrapper.
		if (0 == lh)
			return null;

		return new mzDataSource(lh, true);
	}

	/**
	 * 打开或新建 SQLite 文件数据源，文件随即存在于磁盘上；失败返回 null。
	 */
	public static mzDataSource createSqliteDataSource(int providerType, String path)
	{
		long lh = mzProviderManager_CreateSqliteDataSource(providerType, path);
		if (0 == lh)
			return null;

		return new mzDataSource(lh, true);
	}

	private static native long mzProviderManager_CreateDataSource(int providerType, long connInfoHandle);

	private static native long mzProviderManager_CreateSqliteDataSource(int providerType, String path);
}
