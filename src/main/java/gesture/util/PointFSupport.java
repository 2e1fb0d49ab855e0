/*
 * Interface whose constant ready is set once by checkReady, which builds a PointF and returns
 * true.
 */
package gesture.util;

import android.graphics.PointF;

public interface PointFSupport {

    boolean ready = checkReady();

    static boolean checkReady() {
        // 接口初始化时创建一个 PointF 实例
        new PointF(0.5f, 1.0f);
        return true;
    }
}
