package com.lorvetec.api.geometry;

//几何简单裁剪类。
public class mzGeoClip
{
    /**
     * 用裁剪几何对象裁剪输入几何对象。
     *
     * @param pInputGeo 输入的几何图形对象。
     * @param pClipGeo 用于裁剪的几何图形对象。
     * @return 如果裁剪成功，返回裁剪后的几何对象；否则返回null。
     */
    public static mzGeometry clip(mzGeometry pInputGeo, mzGeometry pClipGeo)
    {
        // Neither input is freed or consumed; a 0 handle means the clip failed and yields null.
        long handle = mzGeoClip_GeoClip(pInputGeo.getHandle(), pClipGeo.getHandle());
        return (handle == 0) ? null : mzGeometry.fromHandle(handle, true);
    }

    private static native long mzGeoClip_GeoClip(long pInputGeo, long pClipGeo);

}
