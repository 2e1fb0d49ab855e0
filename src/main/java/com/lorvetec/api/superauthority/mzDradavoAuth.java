/*
 * Static pass-throughs to the native authorization code. They set the device id and data path,
 * count modules and read them by index, and check a module's validity by code, submodule and date.
 */
package com.lorvetec.api.superauthority;

/**
 * 模块授权。原生实现不读取任何授权文件：没有模块被授权，校验总是失败。
 */
public class mzDradavoAuth
{
	public static void setDeviceId(String deviceId)
	{
		mzDradavoAuth_SetDeviceId(deviceId);
	}

	public static void init(String dataPath)
	{
		mzDradavoAuth_Init(dataPath);
	}

	public static int getModuleCount()
	{
		return mzDradavoAuth_GetModuleCount();
	}

	/**
	 * 无此模块时返回 null。
	 */
	public static mzModuleInfo getModuleByIndex(int index)
	{
		String[] values = mzDradavoAuth_GetModuleByIndex(index);
		// The native string array is wrapped as given, and a null array, as for a missing module,
		// yields null.
		return values == null ? null : new mzModuleInfo(values);
	}

	/**
	 * 返回大于 0 表示有效，否则无效。
	 */
	public static int checkModuleValid(String code, int subModuleId, String date)
	{
		// The raw native code is returned rather than a boolean, so callers compare it with 0
		// themselves.
		return mzDradavoAuth_CheckModuleValid(code, subModuleId, date);
	}

	private static native void mzDradavoAuth_SetDeviceId(String deviceId);

	private static native void mzDradavoAuth_Init(String dataPath);

	private static native int mzDradavoAuth_GetModuleCount();

	private static native String[] mzDradavoAuth_GetModuleByIndex(int index);

	private static native int mzDradavoAuth_CheckModuleValid(String code, int subModuleId, String date);
}
