package main.java.com.mz_map_adjunct;

import java.util.ArrayList;

public interface AdjunctCallback {
    /**
     * 记录读取回调
     *
     * @param records 读取的记录
     * @param data 用户数据
     */
    void onQueried(ArrayList<AdjunctRecord> records, Object data);

    /**
     * 记录写出回调
     *
     * @param count 写出记录的数量
     */
    void onWritten(int count);
}
