/*
 * Static forwards to native run-log routines: init names the file the log goes to, and debug
 * appends a text entry.
 */
package com.lorvetec.api.foundation;

//记录运行日志
public class mzRunLog
{

    /**
     * 初始化运行日志
     *
     * @param logFile 保存运行日志的文件路径
     */
    public static void init(String logFile)
    {
        mzRunLog_Init(logFile);
    }

    /**
     * 记录内容到运行日志。
     *
     * @param text 要记录的内容。
     */
    public static void debug(String text)
    {
        // The text reaches native code as it is; Java adds no level, time or formatting.
        mzRunLog_RunlogDebug(text);
    }


    private static native void mzRunLog_Init(String logFile);

    private static native void mzRunLog_RunlogDebug(String text);
}
