/*
 * Wraps a native multipolygon. Polygons are added by handle and read back by index as mzPolygon
 * wrappers that are not owned. Native code computes area and boundary length, either for one
 * polygon or over the whole multipolygon.
 */
package com.lorvetec.api.geometry;

//复杂面图形对象类。
public class mzMultiPolygon extends mzGeometry
{

    /**
     * 向复杂面图形对象中添加一个面要素。
     *
     * @param value 要添加的面要素。
     * @return 如果添加成功，则返回true；否则返回false。
     */
    public final boolean addPolygon(mzPolygon value)
    {
        // Null is refused without any native call; only a native result of 1 counts as success.
        if (value == null)
            return false;
        return mzMultiPolygon_AddPolygon(handle, value.getHandle()) == 1;
    }

    /**
     * 返回复杂面图形对象中的对应位置的面的面积。
     *
     * @param index 面源值对应的索引。
     * @return 复杂面图形对象中的对应位置的面的面积。
     */
    public final double getAreaAt(int index)
    {
        // The index reaches native code without a check in Java.
        return mzMultiPolygon_GetAreaEx(handle, index);

    }

    /**
     * 返回复杂面图形对象中的对应位置的面。
     *
     * @param index 面源值对应的索引。
     * @return 复杂面图形对象中的对应位置的面。
     */
    public final mzPolygon getPolygon(int index)
    {
        // The wrapper is built directly instead of through fromHandle, with ownership false,
        // because the polygon lives inside this multipolygon; a 0 handle gives null.
        long r = mzMultiPolygon_GetPolygon(handle, index);
        return r == 0 ? null : new mzPolygon(r, false);
    }

    /**
     * 返回复杂面图形对象中的线长。
     *
     * @param index 面源值对应的索引。
     * @return 复杂面图形对象中的线长。
     */
    public final double getLengthAt(int index)
    {
        // Returns the boundary length of the polygon at index, the counterpart of getAreaAt for
        // area.
        return mzMultiPolygon_GetLengthEx(handle, index);
    }

    /**
     * 返回复杂面的总面积。
     *
     * @return 复杂面的总面积。
     */
    public final double getArea()
    {
        // Returns the area summed over all member polygons, as computed in native code.
        return mzMultiPolygon_GetArea(handle);
    }

    /**
     * 返回复杂面的线总长。
     *
     * @return 复杂面的线总长。
     */
    public final double getLength()
    {
        return mzMultiPolygon_GetLength(handle);
    }

    /**
     * 返回复杂面中面的个数。
     *
     * @return 复杂面中面的个数。
     */
    public final int getPolygonCount()
    {
        return mzMultiPolygon_GetPolygonCount(handle);
    }

    /**
     * 构造函数。
     */
    public mzMultiPolygon()
    {
        // super only stores its arguments, so the native create supplies the handle here, and
        // ownership is then switched on.
        super(0, false);
        this.handle = mzMultiPolygon_Create();
        this.owned = true;
    }

    /**
     * mzGeometry.fromHandle uses this constructor for type code 7.
     */
    public mzMultiPolygon(long handle, boolean isDestroy)
    {
        super(handle, isDestroy);
    }
    
    private static native int mzMultiPolygon_AddPolygon(long handle, long polygonHandle);

    private static native long mzMultiPolygon_Create();

    private static native double mzMultiPolygon_GetArea(long handle);

    private static native double mzMultiPolygon_GetAreaEx(long handle, int index);

    private static native double mzMultiPolygon_GetLength(long handle);

    private static native double mzMultiPolygon_GetLengthEx(long handle, int index);

    private static native long mzMultiPolygon_GetPolygon(long handle, int index);

    private static native int mzMultiPolygon_GetPolygonCount(long handle);
    
}
