/*
 * Base wrapper for a native geometry held as a long handle. Each query passes that handle to a
 * native function. fromHandle reads the native type code and builds the matching subclass, so
 * callers receive mzPoint, mzPath and so on instead of this class. Ownership is explicit: an owned
 * wrapper frees its native object only through dispose(), because finalize does nothing.
 */
package com.lorvetec.api.geometry;

/**
 * MapZone图形对象类。
 */
public class mzGeometry
{
    /**
     * Native object pointer; it becomes 0 once an owned geometry has been released.
     */
    protected long handle = 0;
    /**
     * Set by the first release call, so later dispose() calls do nothing.
     */
    protected boolean destroyed = false;
    /**
     * When true, release destroys the native object. Wrappers for parts read out of a container,
     * such as getPath or getPolygon, are built with false.
     */
    protected boolean owned = true;

    public mzGeometry(long handle, boolean isDestroy)
    {
        this.handle = handle;
        this.owned = isDestroy;
    }

    // 原生对象不在此释放，需调用 dispose()
    @Override
    protected void finalize() throws Throwable
    {
    }

    /**
     * Does its work at most once per wrapper. The first call destroys the native object if it is
     * owned and zeroes the handle. A wrapper that is not owned is only marked destroyed and keeps
     * its handle.
     */
    protected void release(boolean disposing)
    {
        if (!this.destroyed)
        {
            if (this.owned)
            {
                mzGeometry_Destory(handle);
                handle = 0;
            }
            destroyed = true;
        }
    }

    /**
     * 获取地理对象对应的原生句柄。
     *
     * @return 地理对象对应的原生句柄。
     */
    public final long getHandle()
    {
        return handle;
    }

    /**
     * 是否是一个有效的空间几何，如是否自相交。
     *
     * @return 是则返回true；否则返回false。
     */
    public boolean isSimple()
    {
        // The native call returns an int flag, and only 1 counts as true.
        return mzGeometry_IsSimple(handle) == 1;
    }

    /**
     * 重新计算边界，几何对象中发生改变的时候需要调用此函数。
     */
    public void recalculateBounds()
    {
        mzGeometry_ReCalBound(handle);
    }

    public void dispose()
    {
        // Passes true to release; a second call has no effect because release checks destroyed
        // first.
        this.release(true);
    }

    /**
     * 获取图形对象的类型。
     *
     * @return 返回图形对象的类型。
     */
    public int getGeometryType()
    {
        return mzGeometry_GetGeometryType(handle);
    }

    /**
     * 获取图形对象的空间参考编号。
     *
     * @return 返回图形对象的空间参考编号。
     */
    public int getSrid()
    {
        return mzGeometry_GetSRID(handle);
    }

    /**
     * 获取精度。
     *
     * @return 返回精度。
     */
    public double getTolerance()
    {
        return mzGeometry_GetTolerance(handle);
    }

    /**
     * 复制类。
     */
    @Override
    public mzGeometry clone()
    {
        // If the native clone returns 0, the result is null. Otherwise the copy is owned, whether
        // or not this wrapper owns its own handle.
        long newHandle = mzGeometry_Clone(handle);
        return newHandle == 0 ? null : fromHandle(newHandle, true);
    }

    /**
     * Maps native type codes to wrappers as follows: 1 point, 2 multipoint, 3 path, 4 ring, 5
     * multi-line, 6 polygon, 7 multipolygon and 8 envelope. Any other code returns null and leaves
     * the handle unwrapped.
     */
    public static mzGeometry fromHandle(long handle, boolean isDestroy)
    {
        mzGeometry geometry = null;
        int geometryType = mzGeometry_GetGeometryType(handle);

        switch (geometryType)
        {
            case 1:
                geometry = new mzPoint(handle, isDestroy);
                break;
            case 3:
                geometry = new mzPath(handle, isDestroy);
                break;
            case 4:
                geometry = new mzRing(handle, isDestroy);
                break;
            case 6:
                geometry = new mzPolygon(handle, isDestroy);
                break;
            case 8:
                geometry = new mzEnvelope(handle, isDestroy);
                break;
            case 2:
                geometry = new mzMultiPoint(handle, isDestroy);
                break;
            case 5:
                geometry = new mzMultiLineString(handle, isDestroy);
                break;
            case 7:
                geometry = new mzMultiPolygon(handle, isDestroy);
                break;
        }
        return geometry;
    }

    /**
     * 是否为空图形（没有坐标）。
     *
     * @return 是则返回true；否则返回false。
     */
    public boolean isEmpty()
    {
        return mzGeometry_IsEmpty(handle) == 1;
    }

    public void setSrid(int srid)
    {
        mzGeometry_SetSRID(handle, srid);
    }

    public mzEnvelope getEnvelope()
    {
        // Creates a new owned envelope and has native code fill it with this geometry's bounds, so
        // each call makes a native envelope that dispose() frees.
        mzEnvelope envelope = new mzEnvelope();
        mzGeometry_GetEnvelope(handle, envelope.getHandle());
        return envelope;
    }

    private static native int mzGeometry_IsSimple(long handle);

    private static native int mzGeometry_IsEmpty(long handle);

    /**
     * The spelling Destory has to match the native symbol, because JNI links native methods by
     * their exact name.
     */
    private static native void mzGeometry_Destory(long handle);

    private static native void mzGeometry_SetSRID(long handle, int srid);

    private static native int mzGeometry_GetSRID(long handle);

    private static native int mzGeometry_GetGeometryType(long handle);

    private static native double mzGeometry_GetTolerance(long handle);

    private static native long mzGeometry_Clone(long handle);

    private static native void mzGeometry_ReCalBound(long handle);

    private static native void mzGeometry_GetEnvelope(long handle, long pEnvelopeHandle);
}
