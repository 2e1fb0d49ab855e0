/*
 * Holds a native query-definition handle created in the constructor. Each setter passes that
 * handle to the matching native call, so the settings live only on the native side and none can be
 * read back here.
 */
package com.lorvetec.api.spatialdatabase;

import com.lorvetec.api.geometry.mzEnvelope;

/**
 * 查询条件：范围、过滤条件和字段。Nothing here frees the native handle.
 */
public class mzQueryDef
{
	/**
	 * Set by the constructor and passed unchanged to every native call here, and returned by
	 * getHandle.
	 */
	protected long handle = 0;

	public mzQueryDef()
	{
		handle = mzQueryDef_Create();
	}

	public final long getHandle()
	{
		return handle;
	}

	/**
	 * 1 查询全部字段。
	 */
	public void setAllFields(int allFields)
	{
		mzQueryDef_SetAllFields(handle, allFields);
	}

	/**
	 * 1 使用范围过滤。
	 */
	public void setSpatialFilter(int spatialFilter)
	{
		mzQueryDef_SetSpatialFilter(handle, spatialFilter);
	}

	/**
	 * 属性过滤条件（SQL where 子句，不含 where）。
	 */
	public void setWhereClause(String whereClause)
	{
		mzQueryDef_SetWhereClause(handle, whereClause);
	}

	/**
	 * 查询范围，复制到原生对象。
	 */
	public void setBounds(mzEnvelope bounds)
	{
		// bounds must not be null, since its handle is read here.
		mzQueryDef_SetBounds(handle, bounds.getHandle());
	}

	/**
	 * 添加一个查询字段。
	 */
	public void addField(String field)
	{
		// Each call adds one more field; this class offers no way to remove fields.
		mzQueryDef_AddField(handle, field);
	}

	private native long mzQueryDef_Create();

	private native void mzQueryDef_SetAllFields(long handle, int allFields);

	private native void mzQueryDef_SetSpatialFilter(long handle, int spatialFilter);

	private native void mzQueryDef_SetWhereClause(long handle, String whereClause);

	private native void mzQueryDef_SetBounds(long handle, long envelopeHandle);

	private native void mzQueryDef_AddField(long handle, String field);
}
