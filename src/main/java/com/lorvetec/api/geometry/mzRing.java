/*
 * A closed path that inherits reading and length methods from mzPath but overrides adding,
 * removing and updating points with ring-specific native calls.
 */
package com.lorvetec.api.geometry;

//环图形对象类。
public class mzRing extends mzPath
{
    /**
     * 向环图形中添加一个点
     *
     * @param x X坐标值
     * @param y Y坐标值
     * @return 如果操作成功，则返回true；否则返回false。
     */
    @Override
    public final boolean addPoint(double x, double y)
    {
        // The ring native is used instead of the path native; only a result of 1 counts as
        // success.
        return mzRing_AddPoint_ByXY(handle, x, y) == 1;
    }

    /**
     * 从指定位置删除环中的一个点。
     *
     * @param index 要删除点的索引。
     * @return 如果删除成功，则返回true；否则返回false。
     */
    @Override
    public final boolean removePoint(int index)
    {
        return mzRing_RemovePoint(handle, index) == 1;

    }

    /**
     * 更新给定位置的点的坐标。
     *
     * @param index 要更新的点的位置。
     * @param newPoint 用于更新的点的坐标。
     * @return 如果更新成功，则返回true；否则返回false。
     */
    @Override
    public final boolean updatePoint(int index, mzPoint newPoint)
    {
        // A null point is refused without any native call; only a native result of 1 counts as
        // success.
        if (newPoint == null)
            return false;

        return mzRing_UpdatePoint(handle, index, newPoint.getHandle()) == 1;
    }

    /**
     * 构造函数。
     */
    public mzRing()
    {
        // super(0, false) reaches mzPath's handle constructor rather than its no-arg one, so no
        // native path is created, and only the ring create runs here.
        super(0, false);
        this.handle = mzRing_Create();
        this.owned = true;
    }

    public mzRing(long handle, boolean isDestroy)
    {
        // fromHandle uses this constructor for code 4, and mzPolygon's ring getters use it with
        // ownership false. The two assignments repeat what super already set.
        super(handle, isDestroy);
        this.handle = handle;
        this.owned = isDestroy;
    }
    
    private static native int mzRing_AddPoint_ByXY(long handle, double x, double y);

    private static native long mzRing_Create();

    private static native int mzRing_RemovePoint(long handle, int index);

    private static native int mzRing_UpdatePoint(long handle, int index, long pPoint);
}
