/*
 * Creates native replica and data manager objects and wraps each one as an owned Java object,
 * returning null when native creation yields a zero handle.
 */
package com.lorvetec.api.replica;

public class mzReplicaFactory
{
	public static mzReplica createReplica()
	{
		long handle = mzReplicaFactory_CreateReplica();
		if (0 == handle)
		{
			return null;
		}

		return new mzReplica(handle, true);
	}

	public static mzMCDBDataManager createMCDBDataManager()
	{
		long handle = mzReplicaFactory_CreateMCDBDataManager();
		if (0 == handle)
		{
			return null;
		}
		return new mzMCDBDataManager(handle, true);
	}

	private static native long mzReplicaFactory_CreateReplica();

	private static native long mzReplicaFactory_CreateMCDBDataManager();
}
