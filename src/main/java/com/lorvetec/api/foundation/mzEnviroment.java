/*
 * Forwards to native calls that report the native library's version and set two paths, the spatial
 * reference configuration file and the data backup directory. The class holds no fields, so every
 * instance forwards to the same native calls.
 */
package com.lorvetec.api.foundation;

//运行环境
public class mzEnviroment
{
    /**
     * 获取版本号
     *
     * @return 版本号
     */
    public String getVersion()
    {
        return mzEnviroment_GetVersion();
    }

    /**
     * 设置空间参考配置文件的路径。
     *
     * @param spatialReferenceConfigFilePath 空间参考配置文件的路径。
     */
    public void setSpatialReferenceConfigFilePath(String spatialReferenceConfigFilePath)
    {
        mzEnviroment_SetSpatialReferenceConfigFilePath(spatialReferenceConfigFilePath);
    }

    /**
     * 设置数据备份的存放目录。
     *
     * @param dataBackupPath 备份的存放目录。
     */
    public void setDataBackupPath(String dataBackupPath)
    {
        mzEnviroment_SetDataBackupPath(dataBackupPath);
    }

    /**
     * These natives are declared non-static, so JNI passes the calling object to native code
     * rather than the class.
     */
    private native String mzEnviroment_GetVersion();

    private native void mzEnviroment_SetDataBackupPath(String path);

    private native void mzEnviroment_SetSpatialReferenceConfigFilePath(String path);
}
