/*
 * Converts between mzGeometry objects and two external forms, WKT text and a byte blob. Parsing in
 * native code returns a handle, where 0 means failure. fromHandle then wraps the handle in the
 * subclass that matches its native type code, and that wrapper owns the handle.
 */
package com.lorvetec.api.geometry;

//几何数据转换类。
public final class mzConverter
{
    /**
     * 从Wkt构造几何对象。
     *
     * @param wkt 要计算的Wkt的字符。
     * @return 如果转化成功，返回得到的几何对象，否则返回null。
     */
    public static mzGeometry fromWkt(String wkt)
    {
        long handle = mzConverter_WKT2mzGeom(wkt);
        // A nonzero handle is wrapped with ownership true, so calling dispose() on the result
        // frees the native geometry; an unknown type code also gives null.
        return (handle == 0) ? null : mzGeometry.fromHandle(handle, true);
    }

    /**
     * 从存放空间数据的字节数组构造几何对象。
     *
     * @param bytes 一字节的数组。
     * @return 如果转化成功，返回得到的几何对象，否则返回null。
     */
    public static mzGeometry fromBlob(byte[] bytes)
    {
        // bytes.length is read for the size, so a null array throws NullPointerException before
        // any native call.
        long handle = mzConverter_Blob2mzGeom(bytes, bytes.length);
        return (handle == 0) ? null : mzGeometry.fromHandle(handle, true);
    }

    /**
     * 将几何对象转换成空间字节流。
     *
     * @param geometry 要计算的几何对象。
     * @param tolerance 要计算的存储的容差。
     * @return 几何对象的空间字节流，如果错误返回null。
     */
    public static byte[] toBlob(mzGeometry geometry, int tolerance)
    {
        // Only the handle reaches native code; after dispose() on an owned geometry that handle is
        // 0.
        return mzConverter_mzGeom2Blob(geometry.getHandle(), tolerance);
    }

    private static native long mzConverter_Blob2mzGeom(byte[] wKB, int size);

    private static native long mzConverter_WKT2mzGeom(String wkt);

    private static native byte[] mzConverter_mzGeom2Blob(long handle, int tolerance);
}
