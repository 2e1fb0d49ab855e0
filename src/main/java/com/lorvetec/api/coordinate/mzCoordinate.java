package com.lorvetec.api.coordinate;

public class mzCoordinate
{
    /**
     * 设置密码
     *
     * @param lPassword1 密码1
     * @param lPassword2 密码2
     */
    public void setPassword(long lPassword1, long lPassword2)
    {
        // Sets process-wide state through a static native call, so it affects every mzCoordinate
        // instance.
        CoorPassword(lPassword1, lPassword2);
    }

    /**
     * 参数转换 P5坐标系与标准坐标系间的相互转换
     *
     * @param dcurrentCoordinateX 当前坐标x值数组
     * @param dcurrentCoordinateY 当前坐标y值数组
     * @param numberTruncated 四舍五入的位数
     * @param centralMeridian 中央子午线经度
     * @param scale 比例尺
     * @param falseEasting 常数
     * @param falseNorthing 常数
     * @param convertMethAndCoordinateSysType 从高字节向低字节分为如下几个部分：转换方法 2 bit, 坐标系统类型 2 bit
     *            低 2 位 取值范围 0~3 ，其中 0:精确转换，即二分法 1：近似转换，即迭代法 2：普通解析法 高 2 位 取值范围 0~3 ，其中
     *            0:标准坐标转隐彩坐标 1：隐彩坐标转标准坐标
     * @return X， Y， 大地高（第3项不使用）
     */
    public double[] calculate(double[] dcurrentCoordinateX, double[] dcurrentCoordinateY, int numberTruncated, double centralMeridian, double scale, double falseEasting, double falseNorthing, int convertMethAndCoordinateSysType, int u)
    {
        // Passes straight through to native code; the X and Y arrays are expected to line up index
        // by index, and u is forwarded without being read here.
        return P5CALC_CalculateByXY(dcurrentCoordinateX, dcurrentCoordinateY, numberTruncated, centralMeridian, scale, falseEasting, falseNorthing, convertMethAndCoordinateSysType, u);
    }

    private static native void CoorPassword(long lPassword1, long lPassword2);


    /**
     * Static native methods need only the library loaded, not any per-instance native state.
     */
    private static native double[] P5CALC_CalculateByXY(double[] dcurrentCoordinateX, double[] dcurrentCoordinateY, int numberTruncated, double centralMeridian, double scale, double falseEasting, double falseNorthing, int convertMethAndCoordinateSysType, int u);
}
