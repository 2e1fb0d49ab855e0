package com.calvira.dradavo.common;

import android.view.View;

/**
 * 视图回调类接口
 */
public interface ViewCallback<T> {
    /**
     * 事件回调
     * @param view 传入的视图类
     * @param eventType 事件类型，可以提前约定类型号
     * @param customData 可以是任意类型的数据
     */
    void onEvent(View view, int eventType, T customData);
}
