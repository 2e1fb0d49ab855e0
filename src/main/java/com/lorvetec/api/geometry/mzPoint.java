/*
 * Wraps a native point whose X and Y are read and written one at a time through its handle. The
 * constructors either create a new owned native point, empty or at given coordinates, or wrap an
 * existing handle.
 */
package com.lorvetec.api.geometry;

//点图形对象类。
public class mzPoint extends mzGeometry
{
    /**
     * 设置X坐标值。
     *
     * @param x X坐标值。
     */
    public final void setX(double x)
    {
        mzPoint_SetX(handle, x);
    }

    /**
     * 设置Y坐标值。
     *
     * @param y Y坐标值。
     */
    public final void setY(double y)
    {
        mzPoint_SetY(handle, y);
    }

    /**
     * 返回X坐标值。
     *
     * @return X坐标值。
     */
    public final double getX()
    {
        // Each getter reads the native value on every call; nothing is cached in Java.
        return mzPoint_GetX(handle);
    }

    /**
     * 返回Y坐标值。
     *
     * @return Y坐标值。
     */
    public final double getY()
    {
        return mzPoint_GetY(handle);
    }

    /**
     * 构造函数。
     */
    public mzPoint()
    {
        // mzPath.getPoint and mzMultiPoint.getPoint use this as an owned target that the native
        // read fills.
        super(0, false);
        this.handle = mzPoint_Create();
        this.owned = true;
    }

    /**
     * 构造函数。
     *
     * @param x X坐标值。
     * @param y Y坐标值。
     */
    public mzPoint(double x, double y)
    {
        // For example, mzPoint(3.0, 4.0) creates the native point with x 3.0 and y 4.0 in one
        // call, instead of a create followed by setX and setY.
        super(0, false);
        this.handle = mzPoint_CreateI(x, y);
        this.owned = true;
    }

    /**
     * fromHandle uses this constructor for code 1, and mzLabelPosition uses it with ownership
     * true. The two assignments below repeat what super already set.
     */
    public mzPoint(long handle, boolean isDestroy)
    {
        super(handle, isDestroy);
        this.handle = handle;
        this.owned = isDestroy;
    }

    private static native long mzPoint_Create();

    private static native long mzPoint_CreateI(double x, double y);

    private static native double mzPoint_GetX(long handle);

    private static native double mzPoint_GetY(long handle);

    private static native void mzPoint_SetX(long handle, double x);

    private static native void mzPoint_SetY(long handle, double y);
}
