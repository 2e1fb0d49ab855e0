package main.java.com.mz_map_adjunct;

import java.util.ArrayList;

/**
 * 照片记录事件监听器
 *
 */
public interface AdjunctListener {
    /** 写入记录事件 */
     void onSaved(ArrayList<AdjunctRecord> adjuncts);

    /** 结束事件 */
    void onFinished();
}
