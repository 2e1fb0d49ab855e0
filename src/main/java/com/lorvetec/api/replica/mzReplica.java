/*
 * Holds a native replica handle and exposes it through getHandle for other wrappers such as
 * mzMCDBDataManager.
 */
package com.lorvetec.api.replica;

public class mzReplica
{
	protected long handle = 0;
	
	public mzReplica(long hNative, boolean owner)
	{
		handle = hNative;
	}
	
	@Override
	protected void finalize() throws Throwable
	{
	}
	
	public final long getHandle()
	{
		return this.handle;
	}
}
