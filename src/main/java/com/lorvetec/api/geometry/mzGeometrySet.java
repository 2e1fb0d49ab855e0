/*
 * Wraps a native collection of geometries held by handle. Geometries are added by their handles
 * and read back by index. Items read back are wrapped with ownership false, so calling dispose()
 * on them leaves the native objects in the set.
 */
package com.lorvetec.api.geometry;

/**
 * MapZone集合对象类。
 */
public class mzGeometrySet
{
    protected long handle = 0;

    /**
     * 构造函数。
     *
     * @param isDestroy
     *            该集合对象是否需要被销毁。
     */
    public mzGeometrySet(boolean isDestroy)
    {
        // The ownership flag goes to native code as 1 or 0, and the Java side keeps no copy of it.
        this.handle = mzGeometrySet_Create(isDestroy ? 1 : 0);
    }

    /**
     * Only the given handle is stored; isDestroy is not kept.
     */
    public mzGeometrySet(long handle, boolean isDestroy)
    {
        this.handle = handle;
    }


    @Override
    protected void finalize() throws Throwable
    {
    }

    /**
     * 向集合中添加图形对象。
     *
     * @param geometry
     *            要添加的图形对象。
     * @return 如果添加成功，则返回true；否则返回false。
     */
    public final boolean add(mzGeometry geometry)
    {
        // A null geometry is refused in Java. Native add returns 1 on success, and any other int
        // gives false.
        if (geometry == null)
            return false;
        return mzGeometrySet_AddGeometry(handle, geometry.getHandle()) == 1;
    }

    /**
     * 获取集合对象对应的原生句柄。
     *
     * @return 传回句柄。
     */
    public final long getHandle()
    {
        return handle;
    }

    /**
     * 获取集合对象中图形对象的数量。
     *
     * @return 传回图形对象的数量。
     */
    public final int getCount()
    {
        return mzGeometrySet_GetGeometryCount(handle);
    }

    /**
     * 根据位置获取集合中的图形对象。
     *
     * @param index
     *            要查询的图形对象的位置。
     * @return 如果查询成功，则返回相应的图形对象；否则返回null。
     */
    public final mzGeometry getGeometry(int index)
    {
        // A negative index returns null before any native call. Indexes at or past getCount are
        // left to native code, where a 0 handle also gives null.
        if (index < 0)
            return null;

        mzGeometry geometry = null;
        // A nonzero handle is wrapped with ownership false through fromHandle, so the set keeps
        // its native item even after dispose() on the wrapper.
        long geometryHandle = mzGeometrySet_GetGeometry(handle, index);
        if (geometryHandle != 0)
            geometry = mzGeometry.fromHandle(geometryHandle, false);

        return geometry;
    }



    private static native int mzGeometrySet_AddGeometry(long handle, long geometry);

    private static native long mzGeometrySet_Create(int isDestroy);

    private static native long mzGeometrySet_GetGeometry(long handle, int index);

    private static native int mzGeometrySet_GetGeometryCount(long handle);
}
