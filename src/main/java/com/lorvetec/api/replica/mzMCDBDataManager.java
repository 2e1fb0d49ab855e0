/*
 * Wraps a native data manager handle and runs table and transaction operations against a replica
 * connection's native handle. Every operation except getLastError first rejects a null connection,
 * giving false, or -1 for getOneTableClientInfo. Most then count only a native result of exactly 1
 * as success; getOneTableClientInfo returns the native short as is. mzReplicaFactory creates owned
 * instances. close() releases the native object once, and for an owned instance sets handle to 0,
 * so calls made after close() pass 0 to native code.
 */
package com.lorvetec.api.replica;

import android.util.Log;

public class mzMCDBDataManager
{
	/**
	 * Native object address; becomes 0 once an owned instance is released.
	 */
	protected long handle = 0;
	/**
	 * Set by release so a second close() does nothing and the native object is destroyed at most
	 * once.
	 */
	protected boolean disposed = false;
	/**
	 * When false, release only marks the wrapper disposed and leaves the native object alive.
	 */
	protected boolean owned = true;

	public mzMCDBDataManager(long hNative, boolean owner)
	{
		handle = hNative;
		owned = owner;
	}

	@Override
	protected void finalize() throws Throwable
	{
	}

	/**
	 * The first call destroys the native object if owned and zeroes the handle; later calls return
	 * at once.
	 */
	protected void release(boolean disposing)
	{
		if (disposed)
		{
			return;
		}
		if (owned)
		{
			IMZMCDBDataManager_Destory(this.handle);
			handle = 0;
		}
		disposed = true;
	}

	public void close()
	{
		release(true);
	}

	public boolean rollbackTransaction(mzReplicaConnection conn)
	{
		if (null == conn)
		{
			return false;
		}
		return 1 == IMZMCDBDataManager_RollbackTransaction(handle, conn.getHandle());
	}

	public boolean updateAllTablesToEdit(mzReplicaConnection conn)
	{
		if (null == conn)
		{
			return false;
		}
		return 1 == IMZMCDBDataManager_UpDateAllTableMtableStateToEditSimplify(handle, conn.getHandle());
	}

	public boolean commitTransaction(mzReplicaConnection conn)
	{
		if (null == conn)
		{
			return false;
		}
		return 1 == IMZMCDBDataManager_CommitTransaction(handle, conn.getHandle());
	}

	public boolean updateOneTableToEdit(mzReplicaConnection conn, String strDS)
	{
		if (null == conn)
		{
			return false;
		}
		return 1 == IMZMCDBDataManager_UpDateOneTableMtableStateToEditSimplify(handle, conn.getHandle(), strDS);
	}

	/**
	 * As with commit and rollback, only a native 1 counts as success, so every other code, error
	 * or not, gives false.
	 */
	public boolean beginTransaction(mzReplicaConnection conn)
	{
		if (null == conn)
		{
			return false;
		}
		return 1 == IMZMCDBDataManager_BeginTransaction(handle, conn.getHandle());
	}

	public boolean attachTables(mzReplicaConnection conn, String strDS, String strMasterID)
	{
		if (null == conn)
		{
			return false;
		}
		// The raw native code is logged at info level before being reduced to a boolean, so
		// results other than 1 can be told apart in the log.
		int res = IMZMCDBDataManager_AttachTables(handle, conn.getHandle(), strDS, strMasterID);
		Log.i("TAGG", "AttachTables: code =" + res);
		return 1 == res;
	}

	public boolean detachTables(mzReplicaConnection conn, String strDS)
	{
		if (null == conn)
		{
			return false;
		}
		// Logs the raw native code the same way as attachTables before reducing it to a boolean.
		int res = IMZMCDBDataManager_DetachTables(handle, conn.getHandle(), strDS);
		Log.i("TAGG", "DetachTables: code =" + res);
		return 1 == res;
	}

	/**
	 * clientReplica must be non-null, since its handle is read without a check; only the
	 * connection is tested.
	 */
	public boolean updateDbToClientDb(mzReplicaConnection hOraConn, mzReplica clientReplica)
	{
		if (null == hOraConn)
		{
			return false;
		}
		return 1 == IMZMCDBDataManager_UpDateDBToMCClientDBSimplify(handle, hOraConn.getHandle(), clientReplica.getHandle());
	}

	/**
	 * Returns the native short unchanged rather than a boolean. A null connection yields -1
	 * without a native call, and clientReplica must be non-null.
	 */
	public short getOneTableClientInfo(mzReplicaConnection hOraConn, String strDS, String strMasterName, mzReplica clientReplica)
	{
		if (null == hOraConn)
		{
			return -1;
		}
		return IMZMCDBDataManager_GetOneTableCurrentClientUInfoSimplify(handle, hOraConn.getHandle(), strDS, strMasterName, clientReplica.getHandle());
	}

	/**
	 * type is passed to the native parameter named nEditorUserID.
	 */
	public boolean deleteAllTableMtableState(mzReplicaConnection hOraConn, int type)
	{
		if (null == hOraConn)
		{
			return false;
		}
		return 1 == IMZMCDBDataManager_DeleteAllTableMtableStateSimplify(handle, hOraConn.getHandle(), type);
	}

	/**
	 * Reads from the manager's own handle, not from a connection, so there is nothing to
	 * null-check.
	 */
	public String getLastError()
	{
		return IMZMCDBDataManager_GetLastError(this.handle);
	}

	private native void IMZMCDBDataManager_Destory(long handle);

	private native int IMZMCDBDataManager_AttachTables(long handle, long lHDB, String strDatasets, String strMasterName);

	private native int IMZMCDBDataManager_BeginTransaction(long handle, long lHDB);

	private native int IMZMCDBDataManager_CommitTransaction(long handle, long lHDB);

	private native short IMZMCDBDataManager_GetOneTableCurrentClientUInfoSimplify(long handle, long lHDB, String strSDE_DS, String strMasterName, long lHDB_ClientRepl);

	private native int IMZMCDBDataManager_RollbackTransaction(long handle, long lHDB);

	private native int IMZMCDBDataManager_UpDateAllTableMtableStateToEditSimplify(long handle, long lHDB);

	private native int IMZMCDBDataManager_UpDateDBToMCClientDBSimplify(long handle, long lHDB, long lHDB_ClientRepl);

	private native int IMZMCDBDataManager_UpDateOneTableMtableStateToEditSimplify(long handle, long lHDB, String strSDE_DS);

	private native int IMZMCDBDataManager_DetachTables(long handle, long lHDB, String strSDE_DS);

	private native int IMZMCDBDataManager_DeleteAllTableMtableStateSimplify(long handle, long lHDB, int nEditorUserID);

	private native String IMZMCDBDataManager_GetLastError(long handle);
}
