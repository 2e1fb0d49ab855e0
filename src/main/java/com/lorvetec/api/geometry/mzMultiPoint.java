/*
 * Wraps a native multipoint whose points are counted, removed by index range, and copied out one
 * at a time into new mzPoint objects.
 */
package com.lorvetec.api.geometry;

//多点图形对象类。
public class mzMultiPoint extends mzGeometry
{
    /**
     * 删除指定范围内的点。
     *
     * @param fromIndex
     *            要删除范围的起始位置。
     * @param toIndex
     *            要删除范围的终止位置。
     * @return 如果删除成功，则返回true；否则，返回false。
     */
    public final boolean removePoints(int fromIndex, int toIndex)
    {
        // Both indexes reach native code as given, and native code decides whether toIndex is
        // included; only a result of 1 counts as success.
        return mzMultiPoint_RemovePoints(handle, fromIndex, toIndex) == 1;
    }

    /**
     * 返回多点图形对象对应位置的点。
     *
     * @param index
     *            点对应的索引。
     * @return 多点图形对象对应位置的点。
     */
    public final mzPoint getPoint(int index)
    {
        // A new owned point is created first, and native code then writes the coordinates into it.
        // Because the native read returns nothing, a point is returned for any index, and each
        // call allocates a native point that dispose() frees.
        mzPoint point = new mzPoint();
        mzMultiPoint_GetPoint(handle, index, point.getHandle());
        return point;
    }

    /**
     * 返回多点集的个数。
     *
     * @return 多点集的个数。
     */
    public final int getPointCount()
    {
        return mzMultiPoint_GetPointCount(handle);
    }

    /**
     * 构造函数。
     */
    public mzMultiPoint()
    {
        super(0, false);
        this.handle = mzMultiPoint_Create();
        this.owned = true;
    }

    public mzMultiPoint(long handle, boolean isDestroy)
    {
        // These two assignments repeat what super already set.
        super(handle, isDestroy);
        this.handle = handle;
        this.owned = isDestroy;
    }
    
    private static native long mzMultiPoint_Create();

    private static native void mzMultiPoint_GetPoint(long handle, int index, long mzPointHandle);

    private static native int mzMultiPoint_GetPointCount(long handle);

    private static native int mzMultiPoint_RemovePoints(long handle, int startIndex, int endIndex);
}
