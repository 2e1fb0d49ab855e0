/*
 * Wraps a native polygon made of one exterior ring plus any inner rings. Rings are added from
 * mzPath handles and read back as mzRing wrappers that are not owned. Native code computes area
 * and length, per ring or for the whole polygon.
 */
package com.lorvetec.api.geometry;

//面图形对象类。
public class mzPolygon extends mzGeometry
{
    /**
     * 向面图形对象中添加一个环。
     *
     * @param value 要添加的环。
     * @return 如果操作成功，则返回true；否则返回false。
     */
    public final boolean addRing(mzPath value)
    {
        // Any mzPath is accepted, an mzRing included; null is refused without any native call.
        if (value == null)
            return false;

        return mzPolygon_AddRing(handle, value.getHandle()) == 1;
    }

    /**
     * 返回面图形对象中的对应位置的环的面积。
     *
     * @param index 环源值对应的索引。
     * @return 搜索成功返回面积大小；否则便返回0。
     */
    public final double getAreaAt(int index)
    {
        // The index reaches native code unchecked, and native code decides which ring index 0
        // refers to.
        return mzPolygon_GetAreaEx(handle, index);
    }

    /**
     * 返回面图形对象中的对应位置的环。
     *
     * @param index 环源值对应的索引。
     * @return 搜索成功则返回对应的环；否则返回null。
     */
    public final mzRing getInnerRing(int index)
    {
        // The local handle shadows the field, so the polygon is passed as this.handle. The ring is
        // not owned because it belongs to the polygon, and a 0 handle gives null.
        long handle = mzPolygon_GetInnerRing(this.handle, index);
        return (handle == 0) ? null : new mzRing(handle, false);
    }

    /**
     * 返回面图形对象中的对应位置的环的线长。
     *
     * @param index 环源值对应的索引。
     * @return 搜索成功则返回线长大小；否则返回0。
     */
    public final double getLengthAt(int index)
    {
        return mzPolygon_GetLengthEx(handle, index);
    }

    /**
     * 返回面图形对象中的外环。
     *
     * @return 搜索成功则返回外环对象；否则返回null。
     */
    public final mzRing getExteriorRing()
    {
        long handle = mzPolygon_GetExteriorRing(this.handle);
        // The exterior ring is wrapped with ownership false, so calling dispose() on it leaves the
        // polygon intact.
        return (handle == 0) ? null : new mzRing(handle, false);
    }

    /**
     * 返回面图形对象的面积。
     *
     * @return 搜索成功则返回面积大小；否则返回0。
     */
    public final double getArea()
    {
        return mzPolygon_GetArea(handle);
    }

    /**
     * 返回面图形对象中内环的数量（环总数减去外环）。
     *
     * @return 内环的数量。
     */
    public final int getInnerRingCount()
    {
        // Subtracts the exterior ring from the native ring count. For example, 3 rings give 2
        // inner rings, while a polygon with 0 rings gives -1.
        return mzPolygon_GetRingCount(handle) - 1;
    }

    /**
     * 返回面图形对象的线长大小
     *
     * @return 线长大小。
     */
    public final double getLength()
    {
        return mzPolygon_GetLength(handle);
    }

    /**
     * 构造函数。
     */
    public mzPolygon()
    {
        // super only stores its arguments, so the native polygon is created here and ownership is
        // then switched on.
        super(0, false);
        this.handle = mzPolygon_Create();
        this.owned = true;
    }

    

    /**
     * fromHandle uses this constructor for type code 6, and mzMultiPolygon.getPolygon uses it with
     * ownership false.
     */
    public mzPolygon(long handle, boolean isDestroy)
    {
        super(handle, isDestroy);
    }
    
    private static native int mzPolygon_AddRing(long polygon, long ring);

    private static native long mzPolygon_Create();

    private static native double mzPolygon_GetArea(long handle);

    private static native double mzPolygon_GetAreaEx(long handle, int index);

    private static native long mzPolygon_GetExteriorRing(long handle);

    private static native long mzPolygon_GetInnerRing(long polygon, int index);

    private static native double mzPolygon_GetLength(long handle);

    private static native double mzPolygon_GetLengthEx(long handle, int index);

    private static native int mzPolygon_GetRingCount(long handle);

}
