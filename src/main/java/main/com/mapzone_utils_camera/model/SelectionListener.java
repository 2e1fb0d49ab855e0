package main.com.mapzone_utils_camera.model;

/**
 * 选择项状态改变的监听器
 */

public interface SelectionListener {

    /**
     * 当某项的选择状态改变时
     * @param position 改变选择状态的项目下标
     * @param checked 是否选择了项
     */
    void onItemChecked(int position, boolean checked);
}
