/*
 * Wraps a native polyline held by handle. Vertices are appended, removed, replaced or updated
 * through native calls that report success as 1. Single points are copied out into new owned
 * mzPoint objects, while getPoints returns all coordinates as one double array. mzRing extends
 * this class and overrides the point-editing methods with ring-specific natives.
 */
package com.lorvetec.api.geometry;

//线图形对象类。
public class mzPath extends mzGeometry
{
    /**
     * 向线图形对象中添加一个点。
     *
     * @param x 要添加的点的X坐标。
     * @param y 要添加的点的Y坐标。
     * @return 如果添加成功，则返回true；否则返回false。
     */
    public boolean addPoint(double x, double y)
    {
        // Only a native result of 1 counts as success.
        return mzPath_AddPoint_ByXY(handle, x, y) == 1;
    }

    /**
     * 返回线图形中指定位置的点。
     *
     * @param index 要返回的点对应的索引。
     * @return 线图形中指定位置的点。
     */
    public mzPoint getPoint(int index)
    {
        // Each call creates a new owned native point, which native code fills and which is then
        // returned. The int from the native read is not passed on, so a failed read still returns
        // the point, and dispose() frees it.
        mzPoint point = new mzPoint();
        mzPath_GetPoint(handle, index, point.getHandle());
        return point;
    }

    /**
     * 从指定位置删除一个点。
     *
     * @param index 要删除的点的索引。
     * @return 如果删除成功，则返回true；否则返回false。
     */
    public boolean removePoint(int index)
    {
        return mzPath_RemovePoint(handle, index) == 1;
    }

    /**
     * 返回线图形中指定索引的线长。
     *
     * @param index 点的索引。
     * @return 线图形中指定索引的线长。
     */
    public double getLengthAt(int index)
    {
        // The index reaches native code unchecked.
        return mzPath_GetLengthEx(handle, index);
    }

    /**
     * 返回线图形中点数组。
     *
     * @return 线图形中点数组。
     */
    public double[] getPoints()
    {
        // The array comes straight from native code, which sets its layout. replaceAllPoints takes
        // such an array back together with an explicit point count.
        return mzPath_GetPoints(handle);
    }

    /**
     * 指示线图形是否闭合。
     *
     * @return 是则返回true；否则返回false。
     */
    public boolean isClosed()
    {
        // The path counts as closed only when native code returns 1.
        return mzPath_IsClosed(handle) == 1;
    }

    /**
     * 返回线图形的线长。
     *
     * @return 线图形的线长。
     */
    public double getLength()
    {
        return mzPath_GetLength(handle);
    }

    /**
     * 返回线图形中点的个数。
     *
     * @return 线图形中点的个数。
     */
    public int getPointCount()
    {
        return mzPath_GetPointCount(handle);
    }

    /**
     * 构造函数。
     */
    public mzPath()
    {
        // super only stores its arguments, so the native path is created here and ownership is
        // switched on afterwards.
        super(0, false);
        this.handle = mzPath_Create();
        this.owned = true;
    }

    /**
     * fromHandle uses this constructor for type code 3, and container getters such as getPath use
     * it with ownership false.
     */
    public mzPath(long handle, boolean isDestroy)
    {
        super(handle, isDestroy);
    }

    /**
     * A null point gives false. Otherwise native code reads the point by its handle, and the point
     * keeps its own ownership.
     */
    public boolean updatePoint(int index, mzPoint point)
    {
        if (point == null)
            return false;

        return mzPath_UpdatePoint(handle, index, point.getHandle()) == 1;
    }

    /**
     * 替换所有顶点。
     *
     * @param number 要替换的顶点个数。
     * @param pPoints 顶点坐标数组。
     * @return 成功返回true；否则返回false。
     */
    public boolean replaceAllPoints(int number, double[] pPoints)
    {
        // Here the native returns a boolean directly rather than a 1/0 int, and number is passed
        // alongside the array.
        return mzPath_ReplaceAllPoints(handle, number, pPoints);
    }


    private static native int mzPath_AddPoint_ByXY(long handle, double x, double y);

    private static native long mzPath_Create();

    private static native double mzPath_GetLength(long handle);

    private static native double mzPath_GetLengthEx(long handle, int index);

    private static native int mzPath_GetPoint(long handle, int index, long pPointHandle);

    private static native int mzPath_GetPointCount(long handle);

    private static native double[] mzPath_GetPoints(long handle);

    private static native int mzPath_IsClosed(long handle);

    private static native int mzPath_RemovePoint(long handle, int index);

    /**
     * This native is declared non-static, unlike the other natives in this class, so JNI passes
     * this object instead of the class.
     */
    private native boolean mzPath_ReplaceAllPoints(long handle, int iNumber, double[] pPoints);

    private static native int mzPath_UpdatePoint(long handle, int index, long pPoint);
}
