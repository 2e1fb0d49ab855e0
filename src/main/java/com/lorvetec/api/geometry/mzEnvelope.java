/*
 * Wraps a native bounding box as an mzGeometry subclass. Its four edges are read and written one
 * at a time through the inherited handle. The no-arg and coordinate constructors each create a new
 * native envelope that this wrapper owns, while the handle constructor wraps an existing envelope.
 */
package com.lorvetec.api.geometry;

//MapZone包围盒图形对象类。
public class mzEnvelope extends mzGeometry
{
    /**
     * 设置右边界。
     *
     * @param right 右边界值。
     */
    public final void setRight(double right)
    {
        // Each setter writes straight into the native object; nothing is held on the Java side.
        mzEnvelope_SetRight(handle, right);
    }

    /**
     * 设置左边界。
     *
     * @param left 左边界值。
     */
    public final void setLeft(double left)
    {
        mzEnvelope_SetLeft(handle, left);
    }

    /**
     * 设置上边界。
     *
     * @param top 上边界值。
     */
    public final void setTop(double top)
    {
        mzEnvelope_SetTop(handle, top);
    }

    /**
     * 设置底边界。
     *
     * @param bottom 底边界值。
     */
    public final void setBottom(double bottom)
    {
        mzEnvelope_SetBottom(handle, bottom);
    }

    /**
     * 获取右边界。
     *
     * @return 右边界值。
     */
    public final double getRight()
    {
        // Each getter asks native code for the edge on every call; no value is cached in Java.
        return mzEnvelope_GetRight(handle);
    }

    /**
     * 获取左边界。
     *
     * @return 左边界值。
     */
    public final double getLeft()
    {
        return mzEnvelope_GetLeft(handle);
    }

    /**
     * 获取上边界。
     *
     * @return 上边界值。
     */
    public final double getTop()
    {
        return mzEnvelope_GetTop(handle);
    }

    /**
     * 获取底边界。
     *
     * @return 底边界值。
     */
    public final double getBottom()
    {
        return mzEnvelope_GetBottom(handle);
    }

    /**
     * 构造函数。
     */
    public mzEnvelope()
    {
        // The base constructor only stores its arguments, so the native envelope is created
        // afterwards and owned is then set to true, which makes dispose() free it.
        super(0, false);
        this.handle = mzEnvelope_Create();
        this.owned = true;
    }

    /**
     * 构造函数。
     *
     * @param xmin Xmin值。
     * @param ymin Ymin值。
     * @param xmax Xmax值。
     * @param ymax Ymax值。
     */
    public mzEnvelope(double xmin, double ymin, double xmax, double ymax)
    {
        super(0, false);
        // The four values reach native code in xmin, ymin, xmax, ymax order and are not reordered
        // or checked in Java, so xmin 10 with xmax 5 arrives as given.
        this.handle = mzEnvelope_CreateI(xmin, ymin, xmax, ymax);
        this.owned = true;
    }

    /**
     * Wraps an existing native envelope, and isDestroy decides whether dispose() frees it.
     * mzGeometry.fromHandle uses this constructor for type code 8.
     */
    public mzEnvelope(long handle, boolean isDestroy)
    {
        super(handle, isDestroy);
    }
    
    private static native long mzEnvelope_Create();

    private static native long mzEnvelope_CreateI(double xmin, double ymin, double xmax, double ymax);

    private static native double mzEnvelope_GetBottom(long handle);

    private static native double mzEnvelope_GetLeft(long handle);

    private static native double mzEnvelope_GetRight(long handle);

    private static native double mzEnvelope_GetTop(long handle);

    private static native void mzEnvelope_SetBottom(long handle, double bottom);

    private static native void mzEnvelope_SetLeft(long handle, double left);

    private static native void mzEnvelope_SetRight(long handle, double right);

    private static native void mzEnvelope_SetTop(long handle, double top);

}
