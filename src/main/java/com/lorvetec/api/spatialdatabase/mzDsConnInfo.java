/*
 * Creates a native connection-info object in its constructor and forwards type and server settings
 * to it; getHandle exposes that object to code that needs it.
 */
package com.lorvetec.api.spatialdatabase;

public class mzDsConnInfo
{
	protected long handle = 0;

	public mzDsConnInfo()
	{
		handle = mzDsConnInfo_Create();
	}

	@Override
	protected void finalize() throws Throwable
	{
	}

	public final long getHandle()
	{
		return handle;
	}

	public void setType(int type)
	{
		mzDsConnInfo_SetType(handle, type);
	}

	public void setServer(String strServer)
	{
		mzDsConnInfo_SetServer(handle, strServer);
	}

	private native long mzDsConnInfo_Create();

	private native void mzDsConnInfo_SetType(long handle, int type);

	private native void mzDsConnInfo_SetServer(long handle, String strServer);

}
