/*
 * Wraps a positional string array of license module fields and exposes each slot through a getter.
 * Numeric slots are parsed on every call, so a non-numeric value throws NumberFormatException only
 * when that getter is used.
 */
package com.lorvetec.api.superauthority;

/**
 * 授权模块信息，按顺序为：模块名、子模块名、模块编号、子模块编号、设备码、授权类型、
 * 开始日期、结束日期(yyyyMMdd)、使用次数、保留。
 */
public class mzModuleInfo
{
	private final String[] values;

	/**
	 * Keeps the caller's array itself; an array with fewer than ten entries fails only in the
	 * getter for a missing index.
	 */
	mzModuleInfo(String[] values)
	{
		this.values = values;
	}

	public String getModuleName()
	{
		return values[0];
	}

	public String getSubModuleName()
	{
		return values[1];
	}

	public String getModuleId()
	{
		return values[2];
	}

	public int getSubModuleId()
	{
		return Integer.parseInt(values[3]);
	}

	public String getDeviceCode()
	{
		return values[4];
	}

	public int getLicenseType()
	{
		return Integer.parseInt(values[5]);
	}

	public int getStartTime()
	{
		return Integer.parseInt(values[6]);
	}

	public String getStopTime()
	{
		return values[7];
	}

	public int getUseTimes()
	{
		return Integer.parseInt(values[8]);
	}

	public String getReserved()
	{
		return values[9];
	}
}
