/*
 * Creates and owns a native connection object in its constructor. connect and closeConnection act
 * on that object, while close() destroys it once and zeroes the handle. Native results count as
 * success only when exactly 1.
 */
package com.lorvetec.api.replica;

public class mzReplicaConnection
{
	protected long handle = 0;
	protected boolean disposed = false;
	protected boolean owned = true;

	public mzReplicaConnection()
	{
		handle = mzReplicaConnection_Create();
		owned = true;
	}

	@Override
	protected void finalize() throws Throwable
	{
	}

	protected void release(boolean disposing)
	{
		if (disposed)
			return;

		if (owned)
		{
			mzReplicaConnection_Delete(this.handle);
			handle = 0;
		}

		disposed = true;
	}

	public final long getHandle()
	{
		return this.handle;
	}

	public void close()
	{
		release(true);
	}
	
	/**
	 * Calls the native close on the handle but, unlike close(), does not delete the native object
	 * or change disposed.
	 */
	public boolean closeConnection()
	{
		return 1 == mzReplicaConnection_Close(handle);
	}

	/**
	 * lSessionOptions is passed to native code unchanged.
	 */
	public boolean connect(String strConn, long lSessionOptions)
	{
		return 1 == mzReplicaConnection_ConnectEx(handle, strConn, lSessionOptions);
	}

	private native long mzReplicaConnection_Create();

	private native void mzReplicaConnection_Delete(long handle);

	private native int mzReplicaConnection_ConnectEx(long handle, String server, long connOpt);

	private native int mzReplicaConnection_Close(long handle);

}
