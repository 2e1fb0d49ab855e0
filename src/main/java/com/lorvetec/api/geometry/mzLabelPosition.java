/*
 * Holds a native label-placement object created in the constructor. setScanMethod configures that
 * object, and getLabelPoint asks it for a point at which to label a given geometry.
 */
package com.lorvetec.api.geometry;

//与标注定位有关的函数类。
public class mzLabelPosition
{
	protected long handle = 0;
	
	public mzLabelPosition()
	{
		handle = mzLabelPosition_Create();
	}

	/**
	 * 设置扫描方法
	 */
	public void setScanMethod(short method, double beginX, double beginY) {
		mzLabelPosition_SetScanMethod(handle, method, beginX, beginY);
	}
	
	/**
	 * 根据给出的图形对象确定一个标注点。
	 * @param Geometry 要计算的图形对象。
	 * @return 如果标注点计算成功，返回得到的点；否则返回null。
	 */
	public mzPoint getLabelPoint(mzGeometry Geometry) {
		// A null geometry returns null without any native call.
		if (Geometry == null)
			return null;
		
		mzPoint mzPoint = null;		
		// A nonzero result is wrapped as an owned mzPoint directly rather than through fromHandle,
		// so dispose() on the returned point frees it.
		long r = mzLabelPosition_GetLabelPoint(handle, Geometry.getHandle());
		if (r != 0)
			mzPoint = new mzPoint(r, true);
		
		return mzPoint;
	}
    	    
	/**
	 * The natives here are instance methods, so JNI passes this object to native code along with
	 * the handle.
	 */
	private native long mzLabelPosition_Create();
	
	private native long mzLabelPosition_GetLabelPoint(long handle, long Geometry);
	
	private native void mzLabelPosition_SetScanMethod(long handle, short method, double beginX, double beginY);

	@Override
	protected void finalize() throws Throwable
	{
	}
}
