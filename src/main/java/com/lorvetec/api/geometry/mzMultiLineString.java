/*
 * Wraps a native multi-line made of paths. Paths are added by handle and read back by index as
 * mzPath wrappers that are not owned. Native code computes the length of a single path or the
 * total length. The no-arg constructor creates and owns a new native object, while the handle
 * constructor wraps an existing one, as fromHandle does for type code 5.
 */
package com.lorvetec.api.geometry;

//复杂线图形对象类。
public class mzMultiLineString extends mzGeometry
{
    /**
     * 向复杂线图形对象中添加一路径。
     *
     * @param value 要添加到的路径。
     * @return 如果添加成功，则返回true；否则返回false。
     */
    public final boolean addPath(mzPath value)
    {
        // Null is refused without any native call; only a native result of 1 counts as success.
        if (value == null)
            return false;

        return mzMultiLineString_AddPath(handle, value.getHandle()) == 1;
    }

    /**
     * 返回复杂线图形对象中的对应位置的路径。
     *
     * @param index 路径源值对应的索引。
     * @return 返回复杂线图形对象中的对应位置的路径。
     */
    public final mzPath getPath(int index)
    {
        long r = mzMultiLineString_GetPath(handle, index);
        // A 0 handle gives null. The path wrapper is not owned, because the path belongs to this
        // multi-line, so calling dispose() on it leaves the native path in place.
        return r == 0 ? null : new mzPath(r, false);
    }

    /**
     * 返回复杂线图形对象中的对应位置的路径的长度。
     *
     * @param index 路径源值对应的索引。
     * @return 长度。
     */
    public final double getLengthAt(int index)
    {
        // The index reaches native code unchecked, and native code decides what an out-of-range
        // index returns.
        return mzMultiLineString_GetLengthEx(handle, index);

    }

    /**
     * 返回复杂线的总长。
     *
     * @return 复杂线的总长度。
     */
    public final double getLength()
    {
        return mzMultiLineString_GetLength(handle);
    }

    /**
     * 返回复杂线中路径的条数。
     *
     * @return 复杂线中路径的条数。
     */
    public final int getPathCount()
    {
        return mzMultiLineString_GetPathCount(handle);
    }

    /**
     * 构造函数。
     */
    public mzMultiLineString()
    {
        // super only stores its arguments, so it receives 0 and false. The native create then
        // supplies the real handle, and ownership is switched on.
        super(0, false);
        this.handle = mzMultiLineString_Create();
        this.owned = true;
    }

    /**
     * Wraps an existing handle, and isDestroy decides whether dispose() frees it.
     */
    public mzMultiLineString(long handle, boolean isDestroy)
    {
        super(handle, isDestroy);
    }

    private static native int mzMultiLineString_AddPath(long handle, long pathHandle);

    private static native long mzMultiLineString_Create();

    private static native double mzMultiLineString_GetLength(long handle);

    private static native double mzMultiLineString_GetLengthEx(long handle, int index);

    private static native long mzMultiLineString_GetPath(long handle, int index);

    private static native int mzMultiLineString_GetPathCount(long handle);

}
