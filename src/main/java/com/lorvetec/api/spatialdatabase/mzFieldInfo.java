/*
 * Builds one native field description. The constructor creates the native object, and the setters
 * pass name, alias, type, size, precision and editability to it, so it can then go to
 * mzFieldInfos.addFieldInfo.
 */
package com.lorvetec.api.spatialdatabase;

public class mzFieldInfo
{
	protected long handle = 0;

	public mzFieldInfo()
	{
		handle = mzFieldInfo_Create();
	}

	@Override
	protected void finalize() throws Throwable
	{
	}

	public final long getHandle()
	{
		return handle;
	}

	public void setFieldName(String name)
	{
		mzFieldInfo_SetFieldName(handle, name);
	}

	public void setPrecision(int precision)
	{
		mzFieldInfo_SetPrecision(handle, precision);
	}

	public void setFieldAliasName(String aliasName)
	{
		mzFieldInfo_SetFieldAliasName(handle, aliasName);
	}

	/**
	 * type is an int code passed through unchecked.
	 */
	public void setFieldType(int type)
	{
		mzFieldInfo_SetFieldType(handle, type);
	}

	public void setFieldSize(int size)
	{
		mzFieldInfo_SetFieldSize(handle, size);
	}
	
	/**
	 * Native code takes an int, so the boolean becomes 1 for true and 0 for false.
	 */
	public void setEditable(boolean bEditable)
	{
		if(bEditable)
			mzFieldInfo_SetIsEditable(handle, 1);
		else
			mzFieldInfo_SetIsEditable(handle, 0);
	}

	private native long mzFieldInfo_Create();

	private native void mzFieldInfo_SetFieldName(long handle, String name);

	private native void mzFieldInfo_SetPrecision(long handle, int precision);

	private native void mzFieldInfo_SetFieldAliasName(long handle, String aliasName);

	private native void mzFieldInfo_SetFieldType(long handle, int type);

	private native void mzFieldInfo_SetFieldSize(long handle, int size);
	
	private native void mzFieldInfo_SetIsEditable(long handle, int bEditable);
}
